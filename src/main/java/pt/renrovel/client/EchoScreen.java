/*
 * Draws the chamber's console screen. Three buttons send click ids 0, 1 and 2 to the menu through
 * the game mode, and every displayed number is read from numbered menu data slots. update sets the
 * buttons' enabled state and labels at init and again on every container tick. The background
 * draws the frame, slots coloured by role, dimmed unavailable sample channels, and the energy and
 * progress bars; labels print the values; tooltips come from the first hovered region in a fixed
 * order.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.echo.EchoBlockEntity;
import pt.renrovel.echo.EchoLayout;
import pt.renrovel.echo.EchoMenu;

/** Echo chamber console: matter feed, sample slots, module and outputs. */
public final class EchoScreen extends LinkedMachineScreen<EchoMenu> {
    /**
     * Opaque ARGB colours shared by labels, slot frames and bars.
     */
    private static final int TEXT = 0xFFE0EEF5, MUTED = 0xFF9BB6C6, CYAN = 0xFF4CE3DF;
    private static final int PURPLE = 0xFFB78BFF, AMBER = 0xFFFFBD78;
    /**
     * Created in init; update dereferences them, so it must run only after init.
     */
    private QuantumLinkButton build, power, cancel;
    private final CompactTooltips help = new CompactTooltips();

    public EchoScreen(EchoMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 300, 232);
    }

    private Component tr(String key, Object... args) {
        return Component.translatable("gui.renrovel.echo." + key, args);
    }

    /**
     * The menu receives the id; nothing is sent while there is no game mode.
     */
    private void action(int id) {
        if (minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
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
        // Runs once here so the buttons are correct on the first frame, before any container tick.
        update();
    }

    /**
     * Assemble is enabled only when slot 18 is set, assembly (slot 5) is below ASSEMBLY_TICKS and
     * energy covers ASSEMBLY_COST. Power shows and selects according to slot 7, and cancel follows
     * slot 19.
     */
    private void update() {
        build.active = menu.value(18) != 0 && menu.value(5) < EchoLayout.ASSEMBLY_TICKS
                && menu.energy() >= EchoLayout.ASSEMBLY_COST;
        power.setMessage(tr(menu.value(7) != 0 ? "enabled" : "disabled"));
        power.selected = menu.value(7) != 0;
        cancel.active = menu.value(19) != 0;
    }

    @Override protected void containerTick() { super.containerTick(); update(); }

    private void line(GuiGraphicsExtractor g, Component text, int x, int y, int width,
                      int colour) {
        ConsoleText.line(g, font, text, x, y, width, colour);
    }

    /**
     * The track is 108 pixels wide with 106 inside for the fill. For value 50 of max 200 the fill
     * is 50*106/200 = 26 pixels. Values are clamped to 0..max, a max of 0 is treated as 1 so it
     * never divides by zero, and the long product avoids int overflow.
     */
    private void bar(GuiGraphicsExtractor g, int x, int y, int value, int max, int colour) {
        g.fill(x, y, x + 108, y + 5, 0xFF07121C);
        g.fill(x + 1, y + 1, x + 1 + (int) (Math.clamp(value, 0, Math.max(1, max)) * 106L
                / Math.max(1, max)), y + 4, colour);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractBackground(g, mx, my, delta);
        int x = leftPos, y = topPos;
        MachinePanels.frame(g, "echo", x, y, 300, 232);
        g.fill(x + 5, y + 23, x + 173, y + 136, 0xFF0A1B29);
        g.outline(x + 5, y + 23, 168, 113, 0xFF355C70);
        g.fill(x + 177, y + 24, x + 178, y + 226, 0xFF355C70);
        for (Slot slot : menu.slots) {
            int slotX = x + slot.x, slotY = y + slot.y;
            // Sample-channel slots are purple, slots 11 and 15 amber, and every other slot uses
            // the default frame colour.
            int colour = EchoBlockEntity.sampleChannel(slot.index) >= 0 ? PURPLE
                    : slot.index == 11 || slot.index == 15 ? AMBER : 0xFF446C7D;
            MachinePanels.slot(g, slotX, slotY, colour);
        }
        // Dim the sample channels that are not available.
        int channels = menu.value(28);
        for (int c = channels; c < 4; c++) {
            int cx = x + 56 + (c % 2) * 18, cy = y + 43 + (c / 2) * 18;
            g.fill(cx, cy, cx + 16, cy + 16, 0xB8101824);
        }
        bar(g, x + 182, y + 27, menu.energy(), menu.capacity(), CYAN);
        bar(g, x + 182, y + 183, menu.value(9), menu.value(10), PURPLE);
    }

    @Override protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        line(g, title, 8, 6, 284, TEXT);
        line(g, tr("feed"), 12, 27, 38, MUTED);
        line(g, tr("sample"), 52, 27, 54, PURPLE);
        line(g, tr("outputs"), 110, 27, 58, CYAN);
        line(g, tr("module"), 12, 85, 38, AMBER);
        line(g, Component.literal(menu.energy() + " QF"), 182, 38, 108, CYAN);
        // Integer percentage of the assembly ticks, truncated.
        line(g, tr("assembly", menu.value(5) * 100 / EchoLayout.ASSEMBLY_TICKS), 182, 48, 108, MUTED);
        line(g, tr("last_yield", menu.value(14)), 182, 104, 108, CYAN);
        line(g, tr("cycles", menu.integer(15)), 182, 118, 108, MUTED);
        line(g, Component.translatable("gui.renrovel.samples.channels",
                menu.value(28)), 182, 131, 108, PURPLE);
        line(g, Component.translatable("gui.renrovel.samples.expansion"),
                52, 85, 55, AMBER);
        EntityType<?> type = menu.selectedType();
        line(g, type == null ? tr("select_sample") : type.getDescription(),
                82, 100, 86, PURPLE);
        line(g, tr("matter_cost", menu.value(13)), 82, 113, 86, MUTED);
        line(g, tr("state." + menu.value(4)), 8, 122, 158,
                menu.value(4) == 1 ? CYAN : AMBER);
        line(g, tr("cost", menu.integer(11)), 182, 149, 108, PURPLE);
        // Ticks converted to whole seconds, rounded up: 21 ticks shows 2.
        line(g, tr("duration", (menu.value(10) + 19) / 20), 182, 161, 108, MUTED);
        // Guarded so a zero duration shows 0 percent instead of dividing by zero.
        line(g, tr("progress", menu.value(10) == 0 ? 0
                : menu.value(9) * 100 / menu.value(10)), 182, 173, 108, MUTED);
        line(g, tr("guide"), 182, 194, 108, MUTED);
        line(g, playerInventoryTitle, 8, 140, 164, MUTED);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mx, int my) {
        // Regions are tested in order and the first match wins. The status tooltip shows
        // coordinates from slots 20, 22 and 24 for states 6 and 7, and the general hint otherwise.
        if (build.isMouseOver(mx, my)) {
            help.show("build", g, font, tr("build_short"), tr("build_hint"), mx, my);
        } else if (cancel.isMouseOver(mx, my)) {
            help.show("cancel", g, font, tr("cancel_short"), tr("cancel_hint"), mx, my);
        } else if (isHovering(56, 43, 34, 34, mx, my)) {
            help.show("sample", g, font, tr("sample_short"), tr("sample_hint"), mx, my);
        } else if (isHovering(16, 43, 16, 16, mx, my)) {
            help.show("matter", g, font, tr("feed_short"), tr("feed_hint"), mx, my);
        } else if (isHovering(56, 100, 16, 16, mx, my)) {
            help.show("expansion", g, font, Component.translatable(
                    "gui.renrovel.samples.expansion"),
                    Component.translatable("gui.renrovel.samples.hint"), mx, my);
        } else if (isHovering(16, 100, 16, 16, mx, my)) {
            help.show("module", g, font, tr("module_short"), tr("module_hint"), mx, my);
        } else if (isHovering(182, 100, 108, 38, mx, my)) {
            help.show("loot", g, font, tr("loot_short"), tr("loot_hint"), mx, my);
        } else if (isHovering(8, 120, 158, 14, mx, my)) {
            MutableComponent coordinates = Component.literal("X " + menu.integer(20)
                    + " \u00b7 Y " + menu.integer(22) + " \u00b7 Z " + menu.integer(24));
            help.show("status", g, font, tr("state." + menu.value(4)),
                    menu.value(4) == 6 || menu.value(4) == 7 ? coordinates
                            : tr("operation_hint"), mx, my);
        } else {
            // With nothing hovered, the compact tooltip is reset before falling back to the
            // default item tooltip.
            help.reset();
            super.extractTooltip(g, mx, my);
        }
    }
}
