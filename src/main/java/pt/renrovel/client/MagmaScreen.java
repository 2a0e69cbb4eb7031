/*
 * Client screen for the magma machine menu. It draws panels, bars, a lava gauge and slot frames
 * from the menu's synced values, labels them, and adds one toggle button. The button only sends
 * inventory button id 20 to the server. Every container tick, update re-reads data slot 11, so the
 * button's caption and selected look follow what the server reports back. Tooltips take the first
 * hovered region in a fixed order, falling back to the default slot tooltip.
 */
package pt.renrovel.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.material.Fluids;

import pt.renrovel.fluid.MagmaMenu;

public final class MagmaScreen extends LinkedMachineScreen<MagmaMenu> {
    private QuantumLinkButton toggle;
    private final CompactTooltips help = new CompactTooltips();

    public MagmaScreen(MagmaMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 300, 232);
    }

    /**
     * Every key sits under gui.renrovel.magma., so tr("matter") resolves
     * gui.renrovel.magma.matter.
     */
    private Component tr(String key, Object... arguments) { return Component.translatable("gui.renrovel.magma." + key, arguments); }

    @Override protected void init() {
        super.init();
        // The message starts empty because update fills it right after creation. A click only
        // forwards button id 20 and does nothing while there is no game mode.
        toggle = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 195, 106, 18, Component.empty(), () -> {
            if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 20);
        }));
        update();
    }

    private void update() {
        // The caption key embeds the raw value, so every value slot 11 can take needs its own
        // enabled.<n> translation. Selected is true for any non-zero value.
        toggle.setMessage(tr("enabled." + menu.value(11)));
        toggle.selected = menu.value(11) != 0;
    }

    @Override protected void containerTick() { super.containerTick(); update(); }

    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int originX = leftPos;
        int originY = topPos;
        MachinePanels.frame(graphics, "magma", originX, originY, 300, 232);

        MachinePanels.bar(graphics, originX + 8, originY + 24, 284, 5, menu.stored(), menu.capacity(), 0xFF62BCC4);
        graphics.fill(originX + 159, originY + 35, originX + 160, originY + 132, 0xFF546D79);
        graphics.fill(originX + 160, originY + 35, originX + 162, originY + 132, 0xFF14252F);
        graphics.fill(originX + 8, originY + 147, originX + 172, originY + 227, 0xFF11222C);
        graphics.outline(originX + 6, originY + 145, 167, 83, 0xFF4F707D);

        graphics.fill(originX + 176, originY + 146, originX + 290, originY + 171, 0xFF1A2A35);
        for (Slot slot : menu.slots) {
            int x = originX + slot.x;
            int y = originY + slot.y;
            // The first five slot indices are drawn as sockets, with indices 3 and 4 in a second
            // colour; every later slot gets a plain frame.
            if (slot.index < 5) MachinePanels.socket(graphics, x, y, slot.index >= 3 ? 0xFF9376A3 : 0xFF5D9BA7);
            else MachinePanels.slot(graphics, x, y, 0xFF537580);
        }

        MachinePanels.gauge(graphics, originX + 179, originY + 47, 26, 66, Fluids.LAVA, menu.lava(), menu.fluidCapacity());

        // Filled from data slot 8 against the maximum held in slot 9.
        MachinePanels.bar(graphics, originX + 8, originY + 105, 142, 5, menu.value(8), menu.value(9), 0xFFB98252);

        graphics.fill(originX + 178, originY + 174, originX + 289, originY + 188, 0xFF152832);
        graphics.outline(originX + 178, originY + 174, 111, 14, 0xFF435C69);
    }

    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ConsoleText.line(graphics, font, title, 8, 6, 236, 0xFFD8EEF0);
        ConsoleText.line(graphics, font, tr("matter"), 24, 44, 70, 0xFFB6CBD0);
        ConsoleText.line(graphics, font, tr("bucket"), 103, 44, 52, 0xFFB6CBD0);

        ConsoleText.line(graphics, font, tr("reserved", menu.value(13)), 8, 86, 144, 0xFFB799E5);

        ConsoleText.line(graphics, font, tr("lava"), 178, 35, 108, 0xFFFFB771);
        // Converts the stored amount to millibuckets at 81,000 units per 1,000 mB, using long math
        // and truncating. For example, 40,500 becomes 500 mB.
        ConsoleText.line(graphics, font, Component.literal(menu.lava() * 1_000L / 81_000L + " mB"), 212, 54, 78, 0xFFE6C2A2);
        ConsoleText.line(graphics, font, Component.literal("/ " + menu.fluidCapacity() * 1_000L / 81_000L + " mB"), 212, 68, 78, 0xFFBDA595);

        // While slot 8 is above zero the text uses pair 21, otherwise pair 18. Slot 9 is divided
        // by 20 and printed with two decimals under Locale.ROOT, so 50 shows as 2.50 with a dot
        // separator.
        ConsoleText.wrap(graphics, font, tr("recipe", menu.value(8) > 0 ? menu.pair(21) : menu.pair(18),
                String.format(Locale.ROOT, "%.2f", menu.value(9) / 20.0)), 8, 114, 144, 20, 0xFFC3B6A6);
        // The state key is state.<slot 10>, and the text is highlighted only when slot 10 equals
        // 1.
        ConsoleText.line(graphics, font, tr("state." + menu.value(10)), 170, 124, 122, menu.value(10) == 1 ? 0xFF6EDCCC : 0xFFC4B0A4);

        ConsoleText.line(graphics, font, tr("modules"), 184, 139, 108, 0xFFBA9CE4);
        graphics.text(font, playerInventoryTitle, 8, 139, 0xFFB2C7CF, false);
        ConsoleText.line(graphics, font, Component.literal(menu.stored() + " QF"), 184, 177, 102, 0xFF68DEDE);
    }

    @Override protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only the first matching region shows a tooltip, so the recipe area wins over the gauge
        // and the energy bar. With no match, help.reset runs before the default tooltip.
        if (isHovering(8, 102, 145, 31, mouseX, mouseY)) help.show("recipe", graphics, font, tr("hint_short"), tr("hint"), mouseX, mouseY);
        else if (isHovering(177, 44, 113, 70, mouseX, mouseY)) graphics.setTooltipForNextFrame(font, Component.literal(menu.lava() * 1_000L / 81_000L + " / " + menu.fluidCapacity() * 1_000L / 81_000L + " mB"), mouseX, mouseY);
        else if (isHovering(8, 22, 284, 9, mouseX, mouseY)) graphics.setTooltipForNextFrame(font, Component.literal(menu.stored() + " / " + menu.capacity() + " QF"), mouseX, mouseY);
        else { help.reset(); super.extractTooltip(graphics, mouseX, mouseY); }
    }
}
