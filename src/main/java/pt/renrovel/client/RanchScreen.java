/*
 * Console screen for the ranch menu. Its three buttons send button ids 0 to 2 to the server, and
 * their enabled, selected and label state is recomputed from synced menu values on init and on
 * every container tick. The background draws the frame, colours slot borders by role, darkens
 * sample channels that are still locked and draws energy and progress bars. The labels show
 * numbers from the same menu values, and the tooltips pick the first hovered region in a fixed
 * order.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.ranch.RanchBlockEntity;
import pt.renrovel.ranch.RanchLayout;
import pt.renrovel.ranch.RanchMenu;
import pt.renrovel.ranch.RanchProfile;

/** 300 x 232 console for the quantum ranch. */
public final class RanchScreen extends LinkedMachineScreen<RanchMenu> {
    private static final int TEXT = 0xFFE0EEF5, MUTED = 0xFF9BB6C6, CYAN = 0xFF4CE3DF;
    private static final int PURPLE = 0xFFB78BFF, AMBER = 0xFFFFBD78;

    private QuantumLinkButton build, power, cancel;
    private final CompactTooltips help = new CompactTooltips();

    public RanchScreen(RanchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 300, 232);
    }

    /**
     * Every key is placed under the gui.renrovel.ranch. prefix.
     */
    private Component tr(String key, Object... args) {
        return Component.translatable("gui.renrovel.ranch." + key, args);
    }

    /**
     * Skipped when the client has no game mode, so a click then sends nothing.
     */
    private void action(int id) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void init() {
        super.init();
        build = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 59,
                108, 16, tr("assemble"), () -> action(0)));
        power = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 81,
                108, 16, tr("enabled"), () -> action(1)));
        cancel = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 210,
                108, 14, tr("cancel"), () -> action(2)));
        // Called here as well as on ticks, so the buttons already show the right state in the
        // first frame.
        update();
    }

    private void update() {
        // Assemble is enabled only when value 18 is nonzero, assembly (value 5) is below
        // ASSEMBLY_TICKS and stored energy covers ASSEMBLY_COST.
        build.active = menu.value(18) != 0 && menu.value(5) < RanchLayout.ASSEMBLY_TICKS && menu.energy() >= RanchLayout.ASSEMBLY_COST;
        power.setMessage(tr(menu.value(7) != 0 ? "enabled" : "disabled"));
        power.selected = menu.value(7) != 0;
        // Cancel is enabled only when value 19 is nonzero.
        cancel.active = menu.value(19) != 0;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        update();
    }

    private void line(GuiGraphicsExtractor graphics, Component text, int x, int y,
                      int width, int colour) {
        ConsoleText.line(graphics, font, text, x, y, width, colour);
    }

    /**
     * The bar is 108 wide with a 106-pixel fill. The value is clamped to 0..maximum, Math.max(1,
     * maximum) keeps a zero maximum from dividing by zero, and the long product cannot overflow.
     * For example, 50 of 200 fills 26 pixels.
     */
    private void bar(GuiGraphicsExtractor graphics, int x, int y,
                     int value, int maximum, int fill) {
        graphics.fill(x, y, x + 108, y + 5, 0xFF07121C);
        graphics.fill(x + 1, y + 1, x + 1
                + (int) (Math.clamp(value, 0, Math.max(1, maximum)) * 106L
                / Math.max(1, maximum)), y + 4, fill);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX,
                                  int mouseY, float partial) {
        super.extractBackground(graphics, mouseX, mouseY, partial);
        int x = leftPos, y = topPos;
        MachinePanels.frame(graphics, "ranch", x, y, 300, 232);

        // Inner panel, its outline, and the divider before the side column.
        graphics.fill(x + 5, y + 23, x + 173, y + 136, 0xFF0A1B29);
        graphics.outline(x + 5, y + 23, 168, 113, 0xFF355C70);
        graphics.fill(x + 177, y + 24, x + 178, y + 226, 0xFF355C70);

        for (Slot slot : menu.slots) {
            int sx = x + slot.x, sy = y + slot.y;
            // Sample-channel slots get purple borders, slots 11 and 15 amber, and all others the
            // default teal.
            int border = RanchBlockEntity.sampleChannel(slot.index) >= 0 ? PURPLE
                    : slot.index == 11 || slot.index == 15 ? AMBER : 0xFF446C7D;
            MachinePanels.slot(graphics, sx, sy, border);
        }
        int unlocked = menu.value(28);
        // Darkens the sample slots from the unlocked count up to 3 in a 2x2 grid at (56, 43) with
        // an 18-pixel step. With 1 unlocked, slots at (74,43), (56,61) and (74,61) are covered;
        // with 4 or more, none are.
        for (int index = unlocked; index < 4; index++) {
            int sx = x + 56 + index % 2 * 18, sy = y + 43 + index / 2 * 18;
            graphics.fill(sx, sy, sx + 16, sy + 16, 0xB8101824);
        }
        bar(graphics, x + 182, y + 27, menu.energy(), menu.capacity(), CYAN);
        bar(graphics, x + 182, y + 183, menu.value(9), menu.value(10), PURPLE);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics,
                                 int mouseX, int mouseY) {
        line(graphics, title, 8, 6, 284, TEXT);
        line(graphics, tr("feed"), 12, 27, 38, MUTED);
        line(graphics, tr("sample"), 52, 27, 54, PURPLE);
        line(graphics, tr("outputs"), 110, 27, 58, CYAN);
        line(graphics, tr("module"), 12, 100, 38, AMBER);

        line(graphics, Component.literal(menu.energy() + " QF"), 182, 38, 108, CYAN);
        // Assembly ticks shown as a whole percent; 60 of 120 ticks would read 50.
        line(graphics, tr("assembly", menu.value(5) * 100 / RanchLayout.ASSEMBLY_TICKS),
                182, 48, 108, MUTED);
        line(graphics, tr("last_yield", menu.value(14)), 182, 104, 108, CYAN);
        line(graphics, tr("cycles", menu.integer(15)), 182, 118, 108, MUTED);
        line(graphics, Component.translatable(
                "gui.renrovel.samples.channels",
                menu.value(28)), 182, 131, 108, PURPLE);

        line(graphics, Component.translatable("gui.renrovel.samples.expansion"),
                52, 85, 55, AMBER);
        RanchProfile profile = RanchProfile.byId(menu.value(8));
        line(graphics, profile == null ? tr("select_sample")
                : tr("profile." + profile.id()), 82, 100, 86, PURPLE);
        line(graphics, tr("matter_cost", menu.value(13)), 82, 113, 86, MUTED);
        line(graphics, tr("state." + menu.value(4)), 52, 122, 116,
                menu.value(4) == RanchBlockEntity.WORKING ? CYAN : AMBER);

        line(graphics, tr("cost", menu.integer(11)), 182, 149, 108, PURPLE);
        // Ticks become seconds rounded up, so 21 ticks shows as 2.
        line(graphics, tr("duration", (menu.value(10) + 19) / 20),
                182, 161, 108, MUTED);
        // A zero duration reports 0% instead of dividing by zero.
        line(graphics, tr("progress", menu.value(10) == 0 ? 0
                : menu.value(9) * 100 / menu.value(10)), 182, 173, 108, MUTED);
        line(graphics, tr("guide"), 182, 194, 108, MUTED);
        line(graphics, playerInventoryTitle, 8, 140, 164, MUTED);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics,
                                  int mouseX, int mouseY) {
        // The regions are checked in order and the first match returns. Button hovers therefore
        // win over any region they overlap.
        if (build.isMouseOver(mouseX, mouseY)) {
            help.show("build", graphics, font, tr("build_short"),
                    tr("build_hint"), mouseX, mouseY); return;
        }
        if (cancel.isMouseOver(mouseX, mouseY)) {
            help.show("cancel", graphics, font, tr("cancel_short"),
                    tr("cancel_hint"), mouseX, mouseY); return;
        }
        // The 34-pixel square covers the whole 2x2 sample grid: two 16-pixel slots with an
        // 18-pixel step.
        if (isHovering(56, 43, 34, 34, mouseX, mouseY)) {
            help.show("sample", graphics, font, tr("sample_short"),
                    tr("sample_hint"), mouseX, mouseY); return;
        }
        if (isHovering(16, 43, 16, 16, mouseX, mouseY)) {
            help.show("matter", graphics, font, tr("feed_short"),
                    tr("feed_hint"), mouseX, mouseY); return;
        }
        if (isHovering(56, 100, 16, 16, mouseX, mouseY)) {
            help.show("expansion", graphics, font, Component.translatable(
                    "gui.renrovel.samples.expansion"), Component.translatable(
                            "gui.renrovel.samples.hint"), mouseX, mouseY); return;
        }
        if (isHovering(16, 113, 16, 16, mouseX, mouseY)) {
            help.show("module", graphics, font, tr("module_short"),
                    tr("module_hint"), mouseX, mouseY); return;
        }
        if (isHovering(182, 100, 108, 38, mouseX, mouseY)) {
            help.show("loot", graphics, font, tr("loot_short"),
                    tr("loot_hint"), mouseX, mouseY); return;
        }
        if (isHovering(8, 120, 158, 14, mouseX, mouseY)) {
            MutableComponent position = Component.literal(
                    "X " + menu.integer(20) + " \u00b7 Y " + menu.integer(22)
                    + " \u00b7 Z " + menu.integer(24));
            // In the STRUCTURE or UNLOADED states the hint shows the coordinates from integers 20,
            // 22 and 24 instead of the general operation hint.
            help.show("status", graphics, font, tr("state." + menu.value(4)),
                    menu.value(4) == RanchBlockEntity.STRUCTURE || menu.value(4) == RanchBlockEntity.UNLOADED
                            ? position : tr("operation_hint"),
                    mouseX, mouseY); return;
        }
        // Runs only when no console region is hovered, before the normal slot tooltips are drawn.
        help.reset();
        super.extractTooltip(graphics, mouseX, mouseY);
    }
}
