/*
 * Client screen for the stabilizer menu, with three pages: a 7×7 layer-by-layer blueprint grid, an
 * operations page for precharge, tanks and the proof test, and a reactor page. The page is not
 * stored here; every draw and tick reads `menu.operations()` and `menu.reactorPage()` again, so
 * the server-synced menu alone decides what is shown. Each button sends its numeric id to the
 * server through `handleInventoryButtonClick`. `update()` re-derives button visibility, enablement
 * and captions from menu data after `init` and on each tick. Drawing is split three ways:
 * `extractBackground` draws the frame, bars, grid and slots; `extractLabels` draws panel-relative
 * text; `extractRenderState` adds hover tooltips.
 */
package pt.renrovel.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.stabilizer.AssemblyCore;
import pt.renrovel.stabilizer.CommissioningCore;
import pt.renrovel.stabilizer.SingularityCore;
import pt.renrovel.stabilizer.StabilizerBlocks;
import pt.renrovel.stabilizer.StabilizerLayout;
import pt.renrovel.stabilizer.StabilizerMenu;
import pt.renrovel.stabilizer.StabilizerPorts;

public final class StabilizerScreen extends LinkedMachineScreen<StabilizerMenu> {
    /**
     * Both arrays are indexed by `StabilizerLayout.Kind` ordinal, so their order and length must
     * follow the declaration order of that enum.
     */
    private static final String[] LETTER = {"·", "K", "F", "B", "V", "A", "P"};
    private static final int[] COLORS = {0xff32424e, 0xffbc71e5, 0xffa3b2c3, 0xffd58a53, 0xff45d8de, 0xffd8bb57, 0xff68b8a2};
    /**
     * These fields are filled by `button()` during `init`, so `update()` must not run before
     * `init` has created every button.
     */
    private Button previous;
    private Button next;
    private Button replay;
    private Button inspect;
    private Button tab;
    private Button charge;
    private Button test;
    private Button reactor;
    private Button ignite;
    private Button stop;
    private Button suppress;

    public StabilizerScreen(StabilizerMenu m, Inventory inventory, Component title) {
        super(m, inventory, title, 300, 232);
    }

    /**
     * Positions are offsets from `leftPos`/`topPos`. The id is the number the server-side menu
     * receives on click, so it must match the server's handling. The switch keeps a reference by
     * id so `update()` can toggle the button later; an id outside 0–10 creates a button that is
     * never updated.
     */
    private void button(int id, String key, int x, int y, int w, int h) {
        Button b = addRenderableWidget(Button.builder(Component.translatable(key), v -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id))
            .bounds(leftPos + x, topPos + y, w, h).build());
        switch (id) {
            case 0 -> previous = b;
            case 1 -> next = b;
            case 2 -> inspect = b;
            case 3 -> replay = b;
            case 4 -> tab = b;
            case 5 -> charge = b;
            case 6 -> test = b;
            case 7 -> reactor = b;
            case 8 -> ignite = b;
            case 9 -> stop = b;
            case 10 -> suppress = b;
            default -> { }
        }
    }

    @Override
    protected void init() {
        super.init();
        // Ignite (8) and test (6) share the same bounds at 184,160, as do stop and the lower
        // operations controls. They can overlap only because `update()` shows them on different
        // pages. The final `update()` makes the first frame correct before any tick runs.
        button(0, "<", 8, 18, 14, 11);
        button(1, ">", 98, 18, 14, 11);
        button(2, "gui.renrovel.stabilizer.inspect", 184, 178, 108, 16);
        button(3, "gui.renrovel.stabilizer.replay", 184, 198, 108, 16);
        button(4, "gui.renrovel.stabilizer.operations", 184, 18, 108, 16);
        button(5, "gui.renrovel.stabilizer.charge_on", 184, 140, 108, 16);
        button(6, "gui.renrovel.stabilizer.test_on", 184, 160, 108, 16);
        button(7, "gui.renrovel.stabilizer.reactor", 118, 18, 56, 11);
        button(8, "gui.renrovel.stabilizer.ignite", 184, 160, 108, 16);
        button(9, "gui.renrovel.stabilizer.stop", 184, 180, 108, 16);
        button(10, "gui.renrovel.stabilizer.suppress", 206, 200, 86, 16);
        update();
    }

    private void update() {
        boolean ops = menu.operations();
        boolean reactorPage = menu.reactorPage();
        // The chained assignment shows the layer arrows, inspect and replay only on the blueprint
        // page, which means neither operations nor reactor is selected.
        previous.visible = next.visible = inspect.visible = replay.visible = !ops && !reactorPage;
        // Layers run 0–6, matching the seven blocks of 49 cells addressed as `layer * 49 + i`. The
        // label shows them as 1–7.
        previous.active = menu.layer() > 0;
        next.active = menu.layer() < 6;
        replay.active = menu.ready() && !menu.locked();
        charge.visible = test.visible = ops;
        // While charging or testing, the toggle stays enabled even if the structure is no longer
        // ready, so it can be switched off. A locked menu disables it in every case.
        charge.active = (menu.ready() || menu.charging()) && !menu.locked();
        test.active = (menu.ready() || menu.testing()) && !menu.locked();
        tab.setMessage(text(ops ? "blueprint" : "operations"));
        reactor.setMessage(text(reactorPage ? "plan" : "reactor"));
        charge.setMessage(text("charge_" + (menu.charging() ? "off" : "on")));
        test.setMessage(text("test_" + (menu.testing() ? "off" : "on")));
        ignite.visible = stop.visible = suppress.visible = reactorPage;
        suppress.active = menu.canSuppress();
        // A blocker code of 0 means nothing prevents ignition. Any other code is also shown as the
        // `blocker_` detail text in mode 0.
        ignite.active = menu.ignitionBlocker() == 0;
        // Stop is enabled only in reactor modes 1 and 2.
        stop.active = menu.reactorMode() == 1 || menu.reactorMode() == 2;
    }

    /**
     * Re-running `update()` every client tick keeps buttons in step with synced menu data, which
     * can change without any click here.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        update();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractBackground(g, mouseX, mouseY, partial);
        int x = leftPos;
        int y = topPos;
        MachinePanels.frame(g, "stabilizer", x, y, 300, 232);
        // A one-pixel divider at x 176 separates the left panel (x 8–170) from the right column (x
        // 184–292).
        g.fill(x + 176, y + 19, x + 177, y + 230, 0xff435360);
        if (menu.reactorPage()) {
            // When cooling, the main bar shows heat above 200 on a 23 800 scale. Otherwise it
            // shows stability out of 1 000: red below 500, amber below 900, cyan above that. For
            // example, stability 450 gives 162·450/1000 = 72 px in red.
            bar(g, x + 8, y + 100, 162, 4, menu.cooling() ? menu.heat() - 200 : menu.stability(), menu.cooling() ? 23_800 : 1_000, menu.cooling() ? 0xff58dedd : menu.stability() < 500 ? 0xffff5e55 : menu.stability() < 900 ? 0xffffb45c : 0xff46ded9);
            bar(g, x + 8, y + 132, 162, 4, menu.output(), SingularityCore.OUTPUT_CAPACITY, 0xffa879df);
            // The right-hand bar shows heat while cooling. Otherwise mode 1 fills with elapsed
            // ticks out of 200, mode 3 drains as 100 − elapsed out of 100, mode 2 is full
            // (200/200) and any other mode is empty.
            if (menu.cooling()) bar(g, x + 184, y + 145, 108, 4, menu.heat() - 200, 23_800, 0xff58dedd);
            else bar(g, x + 184, y + 145, 108, 4, menu.reactorMode() == 1 ? menu.reactorElapsed()
                    : menu.reactorMode() == 3 ? 100 - menu.reactorElapsed()
                    : menu.reactorMode() == 2 ? 200 : 0,
                    menu.reactorMode() == 3 ? 100 : 200, 0xffa879df);
        } else if (menu.operations()) {
            // Startup energy is capped at `STARTUP` so that auxiliary energy above it, shown
            // separately in the labels, does not count toward this bar.
            bar(g, x + 8, y + 48, 162, 7, Math.min(menu.startupAvailable(), CommissioningCore.STARTUP),
                CommissioningCore.STARTUP, 0xffa879df);
            // Cold and hot tank levels share a fixed 8 000 scale.
            bar(g, x + 8, y + 90, 162, 4, menu.cold(), 8_000, 0xff46ded9);
            bar(g, x + 8, y + 110, 162, 4, menu.hot(), 8_000, 0xffb070db);
            bar(g, x + 8, y + 132, 162, 4, menu.proof(), CommissioningCore.PROOF_TICKS, 0xffd6b15c);
        } else {
            // Cell i sits at column i % 7 and row i / 7 with a 15 px pitch. For example, i = 10 is
            // column 3, row 1, so it is drawn at offset (53, 45). Codes 0–3 get their own border
            // colour and any other code is grey. The inner dark fill leaves a 1 px coloured
            // border.
            for (int i = 0; i < 49; i++) {
                int sx = x + 8 + i % 7 * 15;
                int sy = y + 30 + i / 7 * 15;
                int code = menu.cell(i);
                int color = code == 0 ? 0xff506b64
                    : code == 1 ? 0xffb7853c
                    : code == 2 ? 0xffd86d55
                    : code == 3 ? 0xffb66ddb
                    : 0xff566879;
                g.fill(sx, sy, sx + 14, sy + 14, color);
                g.fill(sx + 1, sy + 1, sx + 13, sy + 13, 0xff17232e);
            }
            bar(g, x + 184, y + 142, 108, 4, menu.progress(), AssemblyCore.DURATION, 0xff46ded9);
        }
        // Only active slots get a background, so slots the menu disables on a page leave no empty
        // frames.
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            int sx = x + slot.x;
            int sy = y + slot.y;
            MachinePanels.slot(g, sx, sy, 0xffd5d9dd);
        }
    }

    /**
     * The value is clamped to [0, max] before scaling, so overfull or negative values draw as full
     * or empty. The multiplication is done in long before dividing by max, so max must be
     * non-zero. For example, w 108, value 50 and max 200 give 27 px.
     */
    private void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, long value, long max, int color) {
        g.fill(x, y, x + w, y + h, 0xff0a1119);
        g.fill(x, y, x + (int) (w * Math.clamp(value, 0, max) / max), y + h, color);
    }

    private Component text(String key, Object... args) {
        return Component.translatable("gui.renrovel.stabilizer." + key, args);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, 8, 6, 0xffe4eef5, false);
        g.text(font, playerInventoryTitle, 8, 139, 0xffa7b8c8, false);
        g.text(font, text("prototype"), 184, 219, 0xffc4b17e, false);
        if (menu.operations()) {
            operationsLabels(g);
            return;
        }
        if (menu.reactorPage()) {
            reactorLabels(g);
            return;
        }
        Component layer = text("layer", menu.layer() + 1);
        // Subtracting half the text width centres the layer caption on x 60, between the arrows at
        // 8 and 98.
        g.text(font, layer, 60 - font.width(layer) / 2, 20, 0xffb8cad8, false);
        g.text(font, text("front"), 121, 128, 0xff8fa5b6, false);
        for (int i = 0; i < 49; i++) {
            // The grid letters use the same `layer * 49 + i` indexing and 15 px pitch as the fills
            // in `extractBackground`, offset by 4,3 to sit inside each square.
            StabilizerLayout.Cell c = StabilizerLayout.cell(menu.layer() * 49 + i);
            g.text(font, LETTER[c.kind().ordinal()], 12 + i % 7 * 15, 33 + i / 7 * 15, COLORS[c.kind().ordinal()], false);
        }
        // The legend uses this fixed order rather than the enum order, one row every 14 px.
        StabilizerLayout.Kind[] kinds = {StabilizerLayout.Kind.FRAME, StabilizerLayout.Kind.COIL, StabilizerLayout.Kind.GLASS,
            StabilizerLayout.Kind.ACTUATOR, StabilizerLayout.Kind.PORT, StabilizerLayout.Kind.CONTROLLER, StabilizerLayout.Kind.AIR};
        for (int i = 0; i < kinds.length; i++) {
            var k = kinds[i];
            g.text(font, LETTER[k.ordinal()], 120, 33 + i * 14, COLORS[k.ordinal()], false);
            g.text(font, Component.translatable("gui.renrovel.stabilizer.kind_" + k.name().toLowerCase(Locale.ROOT)), 130, 33 + i * 14, 0xffb8cad8, false);
        }
        int y = 41;
        // Status text is wrapped to the 108 px right column and advances 10 px per line. Status 1
        // is drawn cyan and every other status amber.
        for (FormattedCharSequence line : font.split(Component.translatable("gui.renrovel.stabilizer.structure_" + menu.status()), 108)) {
            g.text(font, line, 184, y, menu.status() == 1 ? 0xff4cddd8 : 0xffe2b577, false);
            y += 10;
        }
        for (int i = 1; i <= 5; i++) g.text(font, Component.translatable("gui.renrovel.stabilizer.missing_" + i, menu.missing(i)),
            184, 64 + (i - 1) * 12, 0xffa5bbca, false);
        g.text(font, Component.translatable("gui.renrovel.stabilizer.blocked", menu.blocked()), 184, 124, 0xffa5bbca, false);
        // The state is picked by priority: paused, then unformed, then ready, then a negative
        // direction (opening) versus assembling.
        String state = menu.paused() ? "paused" : !menu.formed() ? "unformed" : menu.ready() ? "ready"
            : menu.direction() < 0 ? "opening" : "assembling";
        y = 152;
        for (FormattedCharSequence line : font.split(Component.translatable("gui.renrovel.stabilizer." + state), 108)) {
            g.text(font, line, 184, y, 0xff61dcd8, false);
            y += 10;
        }
    }

    /**
     * Draws the operations-page text: precharge, auxiliary, tank and proof readouts on the left,
     * and preparation, flow, test and input-limit text on the right.
     */
    private void operationsLabels(GuiGraphicsExtractor g) {
        g.text(font, text("precharge"), 8, 24, 0xffd5b9ee, false);
        // The capped startup amount is shown in thousands with Locale.ROOT grouping commas turned
        // into spaces. For example, 12 345 678 becomes 12 345, then "12,345", then "12 345".
        g.text(font, text("charge_value", String.format(Locale.ROOT, "%,d",
            Math.min(menu.startupAvailable(), CommissioningCore.STARTUP) / 1_000).replace(',', ' ')),
            8, 36, 0xffb8cad8, false);
        // Auxiliary shows only the amount above `STARTUP`, clamped to 0..`AUXILIARY`. Any total at
        // or below `STARTUP` shows 0.
        g.text(font, text("aux_value", Math.min(CommissioningCore.AUXILIARY, Math.max(0L,
            menu.startupAvailable() - CommissioningCore.STARTUP))), 8, 64, 0xff8fa5b6, false);
        g.text(font, text("cold_value", menu.cold()), 8, 80, 0xff58dedd, false);
        g.text(font, text("hot_value", menu.hot()), 8, 100, 0xffb78add, false);
        g.text(font, text("proof_value", menu.proof()), 8, 122, 0xffd6b15c, false);
        int y = 41;
        for (FormattedCharSequence line : font.split(text("prep_" + menu.preparationStatus()), 108)) {
            // Preparation status 8 is drawn cyan and every other status amber.
            g.text(font, line, 184, y, menu.preparationStatus() == 8 ? 0xff4cddd8 : 0xffe2b577, false);
            y += 10;
        }
        g.text(font, text("flow"), 184, 90, 0xff8fa5b6, false);
        g.text(font, Component.literal(menu.flow() + " mB/s"), 184, 102, 0xff58dedd, false);
        g.text(font, text("test_time"), 184, 120, 0xff8fa5b6, false);
        g.text(font, text("input_limit"), 184, 184, 0xff8fa5b6, false);
        g.text(font, Component.literal("8 192 QF/t"), 184, 196, 0xffb8cad8, false);
    }

    private void reactorLabels(GuiGraphicsExtractor g) {
        g.text(font, text("singularity"), 8, 24, 0xffd5b9ee, false);
        // The net, gross and field readouts are forced to 0 while the reactor is paused.
        g.text(font, text("net_value", menu.reactorPaused() ? 0L : menu.net()), 8, 38, 0xff58dedd, false);
        g.text(font, text("gross_value", menu.reactorPaused() ? 0L : menu.gross()), 8, 50, 0xffa7b8c8, false);
        g.text(font, text("field_value", menu.reactorPaused() ? 0L : menu.own()), 8, 62, 0xffa7b8c8, false);
        // Heat is held in tenths of a degree: 1234 is shown as "123.4". Stability is likewise
        // divided by 10 with integer division.
        g.text(font, text("heat_value", String.format(Locale.ROOT, "%.1f", menu.heat() / 10.0D)), 8, 78, 0xffe2b577, false);
        g.text(font, menu.cooling() ? text("extinguished") : text("stability_value", menu.stability() / 10), 8, 90, 0xff58dedd, false);
        g.text(font, text("output_value", menu.output() / 1_000), 8, 116, 0xffb8cad8, false);
        // Status is picked by priority: paused, then cooling, then a mode-2 fault, then critical
        // stability (1–499), and otherwise the plain `mode_` key.
        String status = menu.reactorPaused() ? "paused"
            : menu.cooling() ? "extinguished_cooling"
            : menu.reactorMode() == 2 && menu.faultTicks() > 0 ? "fault"
            : menu.stability() > 0 && menu.stability() < 500 ? "critical" : "mode_" + menu.reactorMode();
        int y = 41;
        for (FormattedCharSequence line : font.split(text(status), 108)) {
            g.text(font, line, 184, y, 0xff58dedd, false);
            y += 10;
        }
        String detail;
        if (menu.cooling()) {
            detail = menu.reactorPaused() ? "cooling_paused" : menu.flow() > 0 ? "cooling_active" : "cooling_passive";
        } else {
            // Mode 0 explains itself with the ignition blocker code and other modes with the
            // reactor reason code. Mode 2 at full output buffer overrides both with "saturated".
            int code = menu.reactorMode() == 0 ? menu.ignitionBlocker() : menu.reactorReason();
            detail = menu.reactorMode() == 2 && menu.output() == SingularityCore.OUTPUT_CAPACITY
                ? "saturated" : (menu.reactorMode() == 0 ? "blocker_" : "reason_") + code;
        }
        y = 78;
        for (FormattedCharSequence line : font.split(text(detail), 108)) {
            g.text(font, line, 184, y, menu.cooling() ? 0xffa7b8c8 : 0xffe2b577, false);
            y += 10;
        }
        if (menu.cooling() && !menu.reactorPaused()) {
            // Cooldown is formatted as m:ss, so 125 seconds becomes "2:05".
            g.text(font, text("cooling_eta", String.format(Locale.ROOT, "%d:%02d", menu.cooldownSeconds() / 60, menu.cooldownSeconds() % 60)),
                184, 115, 0xff58dedd, false);
        } else if (menu.showDeadline()) {
            // Adding 19 before dividing by 20 rounds remaining ticks up to whole seconds. For
            // example, 21 ticks left gives 2 s and 20 ticks gives 1 s.
            g.text(font, text(menu.stability() < 500 ? "deadline" : "deadline_margin", (SingularityCore.FINAL_TICKS - menu.danger() + 19) / 20),
                184, 115, menu.stability() < 500 ? 0xffff7467 : 0xffe2b577, false);
        }
        g.text(font, text("reserve_short", menu.reserve() / 1000), 184, 128, 0xffa7b8c8, false);
    }

    /**
     * Each component is wrapped to the screen width minus 24, capped at 240 and never below 1,
     * then flattened into one line list.
     */
    private void tooltip(GuiGraphicsExtractor g, List<Component> text, int x, int y) {
        List<FormattedCharSequence> lines = text.stream()
            .flatMap(c -> font.split(c, Math.max(1, Math.min(240, width - 24))).stream()).toList();
        // Shift the tooltip up so it stays on screen.
        g.setTooltipForNextFrame(font, lines, x, Math.min(y, Math.max(12, height - lines.size() * font.lineHeight - 28)));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        if (menu.reactorPage()) {
            if (isHovering(184, 198, 108, 18, mouseX, mouseY)) {
                tooltip(g, List.of(text("suppression_help")), mouseX, mouseY);
            } else if (isHovering(8, 24, 162, 84, mouseX, mouseY)) tooltip(g, List.of(text("reactor_help")), mouseX, mouseY);
            else if (isHovering(8, 112, 162, 24, mouseX, mouseY)) tooltip(g, List.of(text("output_help", menu.output())), mouseX, mouseY);
            else if (menu.cooling() && isHovering(184, 108, 108, 44, mouseX, mouseY)) tooltip(g, List.of(text("cooling_eta_help"), text("signal_help")), mouseX, mouseY);
            else if (isHovering(184, 120, 108, 32, mouseX, mouseY)) tooltip(g, List.of(text("reserve_help", menu.reserve())), mouseX, mouseY);
            else if (isHovering(184, 160, 108, 16, mouseX, mouseY)) tooltip(g, List.of(text("ignition_help")), mouseX, mouseY);
        } else if (menu.operations()) {
            if (isHovering(8, 24, 162, 51, mouseX, mouseY)) tooltip(g, List.of(text("charge_help", menu.energy())), mouseX, mouseY);
            else if (isHovering(8, 78, 162, 39, mouseX, mouseY)) tooltip(g, List.of(text("ports_help"), text("tank_help")), mouseX, mouseY);
            else if (isHovering(8, 118, 162, 18, mouseX, mouseY) || isHovering(184, 90, 108, 38, mouseX, mouseY)) tooltip(g, List.of(text("test_help")), mouseX, mouseY);
        } else for (int i = 0; i < 49; i++) {
            if (isHovering(8 + i % 7 * 15, 30 + i / 7 * 15, 14, 14, mouseX, mouseY)) {
                StabilizerLayout.Cell c = StabilizerLayout.cell(menu.layer() * 49 + i);
                // Port cells are named from their port kind; every other cell uses the name of its
                // block. The coordinate line shows y shifted by one.
                Component name = c.kind() == StabilizerLayout.Kind.PORT ? text("port_" + StabilizerPorts.kind(c).getSerializedName()) : StabilizerBlocks.block(c.kind()).getName();
                tooltip(g, List.of(name, text("coordinate", c.x(), c.y() + 1, c.z()), text("cell_" + menu.cell(i))), mouseX, mouseY);
                return;
            }
        }
        // The legend area on the blueprint page explains materials and orientation.
        if (!menu.reactorPage() && !menu.operations() && isHovering(118, 30, 56, 105, mouseX, mouseY)) {
            tooltip(g, List.of(text("materials"), text("orientation")), mouseX, mouseY);
        }
        // The prototype note at the bottom right is checked on every page.
        if (isHovering(184, 215, 108, 15, mouseX, mouseY)) {
            tooltip(g, List.of(text("prototype_help")), mouseX, mouseY);
        }
    }
}
