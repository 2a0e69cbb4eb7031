/*
 * Client screen for the mining machine. Its three buttons send inventory button ids 0, 1 and 2 to
 * the server. Everything else drawn is read from the menu's synced values, energy and fluid
 * amounts. Update runs after the buttons are created and on every container tick, enabling
 * assemble and cancel and setting the power caption from those values. The background draws
 * panels, slot frames and four bars; labels and tooltips draw over it, and tooltips take the first
 * hovered region in a fixed order.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.mining.MiningBlockEntity;
import pt.renrovel.mining.MiningLayout;
import pt.renrovel.mining.MiningMenu;
import pt.renrovel.mining.OreProfile;

public final class MiningScreen extends LinkedMachineScreen<MiningMenu> {
    private static final int TEXT = 0xFFE0EEF5;
    private static final int MUTED = 0xFF9BB6C6;
    private static final int CYAN = 0xFF4CE3DF;
    private static final int PURPLE = 0xFFB78BFF;
    private static final int AMBER = 0xFFFFBD78;

    private QuantumLinkButton build;
    private QuantumLinkButton power;
    private QuantumLinkButton cancel;
    private final CompactTooltips help = new CompactTooltips();

    public MiningScreen(MiningMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 300, 232);
    }

    /**
     * Every key sits under gui.renrovel.mining., so tr("cold") resolves gui.renrovel.mining.cold.
     */
    private Component tr(String key, Object... arguments) { return Component.translatable("gui.renrovel.mining." + key, arguments); }

    /**
     * Clicks are only forwarded as ids, and nothing is sent while there is no game mode.
     */
    private void action(int id) {
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override protected void init() {
        super.init();
        build = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 59, 108, 16, tr("assemble"), () -> action(0)));
        power = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 81, 108, 16, tr("enabled"), () -> action(1)));
        cancel = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 210, 108, 14, tr("cancel"), () -> action(2)));
        update();
    }

    private void update() {
        // Assemble is clickable only when data slot 18 is non-zero, assembly in slot 5 is below
        // ASSEMBLY_TICKS, and stored energy covers ASSEMBLY_COST.
        build.active = menu.value(18) != 0 && menu.value(5) < MiningLayout.ASSEMBLY_TICKS && menu.energy() >= MiningLayout.ASSEMBLY_COST;
        // The power caption and the selected look both follow slot 7.
        power.setMessage(tr(menu.value(7) != 0 ? "enabled" : "disabled"));
        power.selected = menu.value(7) != 0;
        // Cancel is enabled by any non-zero value in slot 19.
        cancel.active = menu.value(19) != 0;
    }

    @Override protected void containerTick() { super.containerTick(); update(); }

    private void line(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
        ConsoleText.line(graphics, font, text, x, y, width, color);
    }

    /**
     * Draws a 108-wide track whose fill spans up to 106 pixels. The value is clamped to 0..maximum
     * and scaled with long math, and a maximum of zero or less counts as 1 so there is no division
     * by zero. For example, 50 of 200 fills 26 pixels.
     */
    private void bar(GuiGraphicsExtractor graphics, int x, int y, int value, int maximum, int color) {
        graphics.fill(x, y, x + 108, y + 5, 0xFF07121C);
        graphics.fill(x + 1, y + 1, x + 1 + (int)(Math.clamp(value, 0, Math.max(1, maximum)) * 106L / Math.max(1, maximum)), y + 4, color);
    }

    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int originX = leftPos;
        int originY = topPos;
        MachinePanels.frame(graphics, "mining", originX, originY, 300, 232);

        graphics.fill(originX + 5, originY + 23, originX + 173, originY + 136, 0xFF0A1B29);
        graphics.outline(originX + 5, originY + 23, 168, 113, 0xFF355C70);
        graphics.fill(originX + 177, originY + 24, originX + 178, originY + 226, 0xFF355C70);
        for (Slot slot : menu.slots) {
            int x = originX + slot.x;
            int y = originY + slot.y;
            // Slot 1 is framed purple and slot 11 amber; every other slot shares one colour.
            MachinePanels.slot(graphics, x, y, slot.index == 1 ? PURPLE : slot.index == 11 ? AMBER : 0xFF446C7D);
        }

        bar(graphics, originX + 182, originY + 27, menu.energy(), menu.capacity(), CYAN);
        // Tanks 15 and 16 are both scaled against the same fluidCapacity.
        bar(graphics, originX + 182, originY + 112, menu.fluidAmount(15), menu.fluidCapacity(), CYAN);
        bar(graphics, originX + 182, originY + 130, menu.fluidAmount(16), menu.fluidCapacity(), AMBER);
        // The progress bar shows slot 9 against slot 10.
        bar(graphics, originX + 182, originY + 183, menu.value(9), menu.value(10), PURPLE);
    }

    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        line(graphics, title, 8, 6, 284, TEXT);
        line(graphics, tr("feed"), 12, 27, 38, MUTED);
        line(graphics, tr("sample"), 52, 27, 40, PURPLE);
        line(graphics, tr("outputs"), 98, 16, 70, CYAN);
        line(graphics, tr("module"), 12, 85, 70, AMBER);

        line(graphics, Component.literal(menu.energy() + " QF"), 182, 38, 108, CYAN);
        // The assembly percentage uses integer division, so it truncates.
        line(graphics, tr("assembly", menu.value(5) * 100 / MiningLayout.ASSEMBLY_TICKS), 182, 48, 108, MUTED);
        line(graphics, tr("cold", menu.fluidAmount(15)), 182, 102, 108, CYAN);
        line(graphics, tr("hot", menu.fluidAmount(16)), 182, 120, 108, AMBER);

        // Slot 8 holds a profile id; an unknown id shows the select_sample prompt instead of a
        // result name.
        OreProfile recipe = OreProfile.byId(menu.value(8));
        line(graphics, recipe == null ? tr("select_sample") : recipe.result().getHoverName(), 52, 88, 116, PURPLE);
        line(graphics, tr("matter_cost", menu.value(14)), 52, 101, 116, MUTED);

        line(graphics, tr("state." + menu.value(4)), 8, 122, 158, menu.value(4) == MiningBlockEntity.WORKING ? CYAN : AMBER);
        line(graphics, tr("cost", menu.integer(11)), 182, 149, 108, PURPLE);
        // Rounds slot 10 up to whole multiples of 20: 21 gives 2, 40 gives 2 and 0 gives 0.
        line(graphics, tr("duration", (menu.value(10) + 19) / 20), 182, 161, 108, MUTED);
        // Guards against slot 10 being zero. Otherwise it shows slot 9 as a truncated percentage
        // of slot 10.
        line(graphics, tr("progress", menu.value(10) == 0 ? 0 : menu.value(9) * 100 / menu.value(10)), 182, 173, 108, MUTED);

        ConsoleText.wrap(graphics, font, tr("guide"), 182, 194, 108, 30, MUTED);
        line(graphics, playerInventoryTitle, 8, 140, 164, MUTED);
    }

    @Override protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Buttons are tested before the slot regions, so they win where they overlap. With no
        // match, help.reset runs and the default tooltip is drawn.
        if (build.isMouseOver(mouseX, mouseY)) help.show("build", graphics, font, tr("build_short"), tr("build_hint"), mouseX, mouseY);
        else if (cancel.isMouseOver(mouseX, mouseY)) help.show("cancel", graphics, font, tr("cancel_short"), tr("cancel_hint"), mouseX, mouseY);
        else if (isHovering(56, 43, 16, 16, mouseX, mouseY)) help.show("sample", graphics, font, tr("sample_short"), tr("sample_hint"), mouseX, mouseY);
        else if (isHovering(16, 43, 16, 16, mouseX, mouseY)) help.show("matter", graphics, font, tr("feed_short"), tr("feed_hint"), mouseX, mouseY);
        else if (isHovering(16, 100, 16, 16, mouseX, mouseY)) help.show("module", graphics, font, tr("module_short"), tr("module_hint"), mouseX, mouseY);
        else if (isHovering(182, 100, 108, 38, mouseX, mouseY)) help.show("cooling", graphics, font, tr("cool_short", menu.value(13)), tr("cool_hint"), mouseX, mouseY);
        else if (isHovering(8, 120, 158, 14, mouseX, mouseY)) {
            // Coordinates come from the integers at 20, 22 and 24. They are shown only for the
            // STRUCTURE and UNLOADED states; every other state shows the operation hint.
            MutableComponent position = Component.literal("X " + menu.integer(20) + " · Y " + menu.integer(22) + " · Z " + menu.integer(24));
            help.show("status", graphics, font, tr("state." + menu.value(4)), menu.value(4) == MiningBlockEntity.STRUCTURE || menu.value(4) == MiningBlockEntity.UNLOADED ? position : tr("operation_hint"), mouseX, mouseY);
        } else { help.reset(); super.extractTooltip(graphics, mouseX, mouseY); }
    }
}
