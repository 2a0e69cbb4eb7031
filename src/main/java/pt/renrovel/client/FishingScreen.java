/*
 * Shows the fishing machine's menu: a framed panel with slots, three bars, status text and three
 * buttons. Every figure is read each frame from the menu's synced value and integer slots by
 * index. The buttons only send ids 0, 1 and 2 to the server through the game mode. Their enabled
 * state and labels are recomputed in init and on every container tick. Tooltips come from a chain
 * of hover checks in which the first match wins.
 */
package pt.renrovel.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.fishing.FishingLayout;
import pt.renrovel.fishing.FishingMenu;
import pt.renrovel.fishing.FishingProfile;

public final class FishingScreen extends LinkedMachineScreen<FishingMenu> {
    /**
     * ARGB colours with full alpha, used for labels, slot borders and bar fills.
     */
    private static final int TEXT = 0xFFE0EEF5, MUTED = 0xFF9BB6C6, CYAN = 0xFF4CE3DF, PURPLE = 0xFFB78BFF,
            AMBER = 0xFFFFBD78;
    private QuantumLinkButton build, power, cancel;
    private final CompactTooltips help = new CompactTooltips();

    public FishingScreen(FishingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 300, 232);
    }

    private Component tr(String key, Object... args) {
        return Component.translatable("gui.renrovel.fishing." + key, args);
    }

    /**
     * Sends the button id to the open container on the server; with no game mode, the click is
     * dropped.
     */
    private void action(int id) {
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void init() {
        super.init();
        build = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 59, 108, 16,
                tr("assemble"), () -> action(0)));
        power = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 81, 108, 16,
                tr("enabled"), () -> action(1)));
        cancel = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 210, 108, 14,
                tr("cancel"), () -> action(2)));
        update();
    }

    /**
     * Build is enabled only when slot 18 is non-zero, assembly (slot 5) is short of ASSEMBLY_TICKS
     * and stored energy covers ASSEMBLY_COST. Power shows enabled or disabled from slot 7. Cancel
     * is enabled when slot 19 is non-zero.
     */
    private void update() {
        build.active = menu.value(18) != 0 && menu.value(5) < FishingLayout.ASSEMBLY_TICKS && menu.energy() >= FishingLayout.ASSEMBLY_COST;
        power.setMessage(tr(menu.value(7) != 0 ? "enabled" : "disabled"));
        power.selected = menu.value(7) != 0;
        cancel.active = menu.value(19) != 0;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Refreshes button state each tick, because the synced values can change while the screen
        // stays open.
        update();
    }

    private void line(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
        ConsoleText.line(g, font, text, x, y, width, color);
    }

    /**
     * Draws a 108 × 5 frame with a fill up to 106 px wide. For example, 4500 of 9000 gives 4500 ×
     * 106 / 9000 = 53 px. The long product avoids int overflow, and a max of zero or less counts
     * as 1.
     */
    private void bar(GuiGraphicsExtractor g, int x, int y, int value, int max, int color) {
        g.fill(x, y, x + 108, y + 5, 0xFF07121C);
        g.fill(x + 1, y + 1, x + 1 + (int) (Math.clamp(value, 0, Math.max(1, max)) * 106L / Math.max(1, max)),
                y + 4, color);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        int x = leftPos, y = topPos;
        MachinePanels.frame(g, "fishing", x, y, 300, 232);
        g.fill(x + 5, y + 23, x + 173, y + 136, 0xFF0A1B29);
        g.outline(x + 5, y + 23, 168, 113, 0xFF355C70);
        g.fill(x + 177, y + 24, x + 178, y + 226, 0xFF355C70);
        for (Slot slot : menu.slots)
            MachinePanels.slot(g, x + slot.x, y + slot.y,
                    slot.index == 1 ? PURPLE : slot.index == 11 ? AMBER : 0xFF446C7D);
        // Water bar scaled to 9000, the same full-tank value the renderer divides by.
        bar(g, x + 182, y + 142, menu.value(28), 9000, 0xFF5CAEF5);
        bar(g, x + 182, y + 27, menu.energy(), menu.capacity(), CYAN);
        // Progress bar: slot 9 against slot 10.
        bar(g, x + 182, y + 183, menu.value(9), menu.value(10), PURPLE);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        line(g, title, 8, 6, 284, TEXT);
        line(g, tr("feed"), 12, 27, 38, MUTED);
        line(g, tr("sample"), 52, 27, 40, PURPLE);
        line(g, tr("outputs"), 98, 27, 70, CYAN);
        line(g, tr("module"), 12, 85, 70, AMBER);
        line(g, Component.literal(menu.energy() + " QF"), 182, 38, 108, CYAN);
        // Assembly percentage in whole numbers; at half of ASSEMBLY_TICKS it shows 50.
        line(g, tr("assembly", menu.value(5) * 100 / FishingLayout.ASSEMBLY_TICKS), 182, 48, 108, MUTED);
        line(g, tr("last_yield", menu.value(14)), 182, 104, 108, CYAN);
        line(g, tr("cycles", menu.integer(15)), 182, 118, 108, MUTED);
        // Slot 28 divided by 1000 and shown to one decimal with a fixed locale, so 4500 appears as
        // 4.5.
        line(g, tr("water", String.format(Locale.ROOT, "%.1f", menu.value(28) / 1000.0)), 182, 131, 108, CYAN);
        var profile = FishingProfile.byId(menu.value(8));
        // An unknown profile id falls back to the select-sample prompt.
        line(g, profile == null ? tr("select_sample") : tr("profile." + profile.id()), 52, 100, 116, PURPLE);
        line(g, tr("matter_cost", menu.value(13)), 52, 113, 116, MUTED);
        // Status text comes from the key state.<n>; it is drawn cyan only for state 1 and amber
        // otherwise.
        line(g, tr("state." + menu.value(4)), 8, 122, 158, menu.value(4) == 1 ? CYAN : AMBER);
        line(g, tr("cost", menu.integer(11)), 182, 149, 108, PURPLE);
        // Rounds the tick count in slot 10 up to whole seconds, so 30 ticks shows 2.
        line(g, tr("duration", (menu.value(10) + 19) / 20), 182, 161, 108, MUTED);
        // When slot 10 is zero, the percentage shows 0 instead of dividing by zero.
        line(g, tr("progress",
                menu.value(10) == 0 ? 0 :
                        menu.value(9) * 100 / menu.value(10)), 182, 173, 108, MUTED);
        line(g, tr("guide"), 182, 194, 108, MUTED);
        line(g, playerInventoryTitle, 8, 140, 164, MUTED);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Order matters here. The water area (y 129 to 146) overlaps the loot area (y 100 to 137)
        // and is tested first, so water wins where they overlap.
        if (build.isMouseOver(mouseX, mouseY))
            help.show("build", g, font, tr("build_short"), tr("build_hint"), mouseX, mouseY);
        else if (cancel.isMouseOver(mouseX, mouseY))
            help.show("cancel", g, font, tr("cancel_short"), tr("cancel_hint"), mouseX, mouseY);
        else if (isHovering(56, 43, 16, 16, mouseX, mouseY))
            help.show("sample", g, font, tr("sample_short"), tr("sample_hint"), mouseX, mouseY);
        else if (isHovering(16, 43, 16, 16, mouseX, mouseY))
            help.show("matter", g, font, tr("feed_short"), tr("feed_hint"), mouseX, mouseY);
        else if (isHovering(16, 100, 16, 16, mouseX, mouseY))
            help.show("module", g, font, tr("module_short"), tr("module_hint"), mouseX, mouseY);
        else if (isHovering(182, 129, 108, 18, mouseX, mouseY))
            help.show("water", g, font, tr("water_short"), tr("water_hint"), mouseX, mouseY);
        else if (isHovering(182, 100, 108, 38, mouseX, mouseY))
            help.show("loot", g, font, tr("loot_short"), tr("loot_hint"), mouseX, mouseY);
        else if (isHovering(8, 120, 158, 14, mouseX, mouseY)) {
            // Block coordinates from integer slots 20, 22 and 24.
            var position = Component.literal(
                    "X " + menu.integer(20) + " \u00b7 Y " + menu.integer(22) + " \u00b7 Z "
                            + menu.integer(24));
            // States 6 and 7 point at a block position instead of the generic hint
            help.show("status", g, font, tr("state." + menu.value(4)),
                    menu.value(4) == 6 || menu.value(4) == 7 ? position : tr("operation_hint"),
                    mouseX, mouseY);
        } else {
            // Clears the custom tooltip, then falls back to the standard tooltip handling.
            help.reset();
            super.extractTooltip(g, mouseX, mouseY);
        }
    }
}
