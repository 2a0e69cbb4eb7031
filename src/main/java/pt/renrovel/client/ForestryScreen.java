/*
 * The forestry machine screen: it draws the panel, slots, an energy bar and status text from the
 * menu's synced values, and adds three buttons that send click ids 0, 1 and 2 to the server.
 * `init` creates the buttons and calls `update`, and `containerTick` calls `update` again each
 * tick. `update` sets whether the buttons can be clicked and the power button's label from
 * `menu.value(...)` slots. Tooltips for the build and adopt buttons and the module slot go through
 * one shared `CompactTooltips`, which is reset when nothing custom is hovered.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.forestry.ForestryLayout;
import pt.renrovel.forestry.ForestryMenu;

public final class ForestryScreen extends LinkedMachineScreen<ForestryMenu> {
    /**
     * The buttons are assigned only in `init`, so `update` and `extractTooltip` must not run
     * before it.
     */
    private QuantumLinkButton build;
    private QuantumLinkButton power;
    private QuantumLinkButton adopt;
    /**
     * One helper serves every custom tooltip: `show` is given a key per hovered target, and
     * `reset` is called when none of them is hovered.
     */
    private final CompactTooltips help = new CompactTooltips();

    public ForestryScreen(ForestryMenu menu, Inventory inv, Component title) {
        // The 300 by 232 panel size must match the size passed to `MachinePanels.frame` in
        // `extractBackground`.
        super(menu, inv, title, 300, 232);
    }

    private Component tr(String key, Object... args) {
        return Component.translatable("gui.renrovel.forestry." + key, args);
    }

    /**
     * Sends the id as a menu button click, where the server's menu handles it; the ids are 0 for
     * build, 1 for power and 2 for adopt. Nothing is sent while `gameMode` is null.
     */
    private void action(int id) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    protected void init() {
        super.init();
        // Positions are relative to `leftPos` and `topPos`, so the buttons are rebuilt on each
        // `init`. `update` then runs at once, so their state is correct before the first tick.
        build = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 59, 108, 16, tr("assemble"), () -> action(0)));
        power = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 81, 108, 16, tr("enabled"), () -> action(1)));
        adopt = addRenderableWidget(new QuantumLinkButton(leftPos + 182, topPos + 105, 108, 16, tr("adopt"), () -> action(2)));
        update();
    }

    private void update() {
        // Build is clickable only when value 4 is nonzero, progress in value 3 is still below
        // `ASSEMBLY_TICKS`, and stored energy covers `ASSEMBLY_COST`.
        build.active = menu.value(4) != 0 && menu.value(3) < ForestryLayout.ASSEMBLY_TICKS
                && menu.energy() >= ForestryLayout.ASSEMBLY_COST;
        // Value 5 drives both the label and the selected look, so the two always agree.
        power.setMessage(tr(menu.value(5) != 0 ? "enabled" : "disabled"));
        power.selected = menu.value(5) != 0;
        // Adopt is enabled only for the two state codes 9 and 10 in value 2.
        adopt.active = menu.value(2) == 10
                || menu.value(2) == 9;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        update();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractBackground(g, mx, my, delta);
        int x = leftPos;
        int y = topPos;
        MachinePanels.frame(g, "forestry", x, y, 300, 232);
        g.fill(x + 173, y + 24, x + 174, y + 135, 0xFF355A67);
        for (Slot slot : menu.slots) {
            int sx = x + slot.x;
            int sy = y + slot.y;
            // Slot index 10 uses the same colour as the module label.
            MachinePanels.slot(g, sx, sy, slot.index == 10 ? 0xFFB48CF6 : 0xFF3C6473);
        }
        g.fill(x + 182, y + 27, x + 290, y + 33, 0xFF07131E);
        // The fill spans at most 106 px inside the 108 px track. The product is computed as a long
        // so large energy values cannot overflow, and `max(1, …)` keeps a zero capacity from
        // dividing by zero. For example, 500 of 1000 gives 53 px.
        g.fill(x + 183, y + 28, x + 183 + (int) (menu.energy() * 106L / Math.max(1, menu.capacity())),
                y + 32, 0xFF4CE3DF);
    }

    private void text(GuiGraphicsExtractor g, Component c, int x, int y, int color) {
        g.text(font, c, x, y, color, false);
    }

    /**
     * Lines are drawn 10 px apart, and drawing stops once `y` passes `last`; a line starting
     * exactly at `last` is still drawn. For example, with y 85 and last 105, at most three lines
     * are drawn (85, 95, 105).
     */
    private void wrap(GuiGraphicsExtractor g, Component c, int x, int y, int width, int last, int color) {
        for (var line : font.split(c, width)) {
            if (y > last) break;
            g.text(font, line, x, y, color, false);
            y += 10;
        }
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        text(g, title, 8, 6, 0xFFDEF0F3);
        text(g, tr("seed"), 12, 27, 0xFF8CEAB2);
        text(g, tr("output"), 76, 16, 0xFF9DB7C6);
        text(g, tr("module"), 136, 27, 0xFFB48CF6);
        text(g, Component.literal(menu.energy() + " QF"), 182, 38, 0xFF4CE3DF);
        // Integer percent: progress times 100, divided by `ASSEMBLY_TICKS`, truncated.
        text(g, tr("assembly", menu.value(3) * 100 / ForestryLayout.ASSEMBLY_TICKS), 182, 48, 0xFFA4BDC9);
        // The state text key is chosen from value 2. States 1 and 3 use the seed label's colour
        // and every other state uses the warning colour.
        wrap(g, tr("state." + menu.value(2)), 8, 85, 154, 105,
                menu.value(2) != 1 && menu.value(2) != 3
                        ? 0xFFFFC07D : 0xFF8CEAB2);
        text(g, tr("fertilizer"), 12, 107, 0xFF8CEAB2);
        text(g, tr("remaining", menu.value(6)), 85, 119, 0xFFA4BDC9);
        text(g, playerInventoryTitle, 8, 140, 0xFF9DB7C6);
        wrap(g, tr("guide"), 182, 148, 108, 178, 0xFF8CEAB2);
        wrap(g, tr("natural"), 182, 190, 108, 219, 0xFF9DB7C6);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mx, int my) {
        // Checks run in order: build, then adopt, then the 16×16 module area. The module hint
        // shows values 11, 12 and 14. Otherwise the helper is reset and the default tooltip
        // handling runs.
        if (build.isMouseOver(mx, my)) help.show("build", g, font,
                tr("build_short"), tr("build_hint"), mx, my);
        else if (adopt.isMouseOver(mx, my)) help.show("adopt", g, font,
                tr("adopt_short"), tr("adopt_hint"), mx, my);
        else if (isHovering(145, 43, 16, 16, mx, my)) help.show("module", g, font,
                tr("module_short"), tr("module_hint", menu.value(11), menu.value(12),
                        menu.value(14)), mx, my);
        else { help.reset(); super.extractTooltip(g, mx, my); }
    }
}
