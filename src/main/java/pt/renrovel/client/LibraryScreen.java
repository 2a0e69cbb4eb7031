/*
 * Client screen for the library menu. Every button, the search box and each archive-slot
 * withdrawal becomes a packet to the server, while everything drawn is read back from the menu's
 * synced values and integers. menu.guide() picks one of two modes. Archive mode shows the search
 * box, the filter and paged item slots. Guide mode replaces them with a 5×5 grid from a 5×5×5
 * layout, chosen by value(11). update() runs on init and every container tick to re-derive
 * visibility, labels and enabled states, so the screen keeps no copy of that state.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.library.LibraryActionPayload;
import pt.renrovel.library.LibraryLayout;
import pt.renrovel.library.LibraryMenu;
import pt.renrovel.network.TerminalSearchPayload;

public final class LibraryScreen extends AbstractContainerScreen<LibraryMenu> {
    private static final int CYAN = 0xFF4CE3DF;
    private static final int VIOLET = 0xFFBA8CFF;
    private static final int MUTED = 0xFF91AEBC;
    private static final int TEXT = 0xFFDEEDF5;
    private EditBox search;
    private QuantumLinkButton guide;
    private QuantumLinkButton previous;
    private QuantumLinkButton next;
    private QuantumLinkButton deposit;
    private QuantumLinkButton all;
    private QuantumLinkButton assemble;
    private QuantumLinkButton filter;
    /**
     * Hover help for the deposit and assembly buttons; reset on every tooltip branch that does not
     * show it.
     */
    private final CompactTooltips help = new CompactTooltips();
    /**
     * Set when a press lands on an archive slot or a guide cell, and cleared by the next release;
     * while set, drags and that release are consumed so the container never sees half a click.
     */
    private boolean fakeMouse;
    public LibraryScreen(LibraryMenu menu, Inventory inventory, Component title) { super(menu, inventory, title, 344, 232); }
    private Component tr(String key, Object... values) { return Component.translatable("gui.renrovel.library." + key, values); }
    /**
     * Besides the action code, each packet carries the container id and menu.revision(); value is
     * the action's argument, e.g. -1 or 1 for the arrows.
     */
    public void send(int action, int value) { ClientPlayNetworking.send(new LibraryActionPayload(menu.containerId, menu.revision(), action, value)); }
    /**
     * Positions are relative to the panel's top-left corner; the widget is registered so each init
     * rebuilds it.
     */
    private QuantumLinkButton button(Component text, int x, int y, int w, int h, Runnable runnable) {
        return addRenderableWidget(new QuantumLinkButton(leftPos + x, topPos + y, w, h, text, runnable));
    }
    @Override protected void init() {
        // init runs again when the window is resized and super.init() drops the old widgets, so
        // the typed query is read before that and copied into the new box.
        String old = search == null ? "" : search.getValue();
        super.init();
        search = new EditBox(font, leftPos + 8, topPos + 22, 108, 14, tr("search"));
        search.setMaxLength(64); search.setHint(tr("search")); search.setValue(old);
        // The responder is attached after setValue, so restoring the old query sends no packet;
        // from then on every edit, including clearing the box, sends the query with
        // QuantumTerminalScreen's localized item ids for it.
        search.setResponder(query -> ClientPlayNetworking.send(new TerminalSearchPayload(menu.containerId, query, QuantumTerminalScreen.localizedItemIds(query))));
        addRenderableWidget(search);
        filter = button(tr("filter.0"), 122, 21, 48, 16, () -> send(LibraryMenu.FILTER, 0));
        guide = button(tr("guide"), 184, 21, 150, 16, () -> send(LibraryMenu.GUIDE, 0));
        deposit = button(tr("deposit"), 184, 45, 150, 18, () -> send(LibraryMenu.DEPOSIT, 0));
        all = button(tr("deposit_all"), 184, 68, 150, 16, () -> send(LibraryMenu.DEPOSIT_ALL, 0));
        assemble = button(tr("assemble"), 184, 110, 150, 16, () -> send(LibraryMenu.ASSEMBLE, 0));
        // In guide mode the arrows walk layers (5), otherwise they turn archive pages (0).
        previous = button(Component.literal("<"), 8, 116, 22, 14, () -> send(menu.guide() ? LibraryMenu.LAYER : LibraryMenu.PAGE, -1));
        next = button(Component.literal(">"), 148, 116, 22, 14, () -> send(menu.guide() ? LibraryMenu.LAYER : LibraryMenu.PAGE, 1));
        // Without this the buttons would keep their default state until the first container tick.
        update();
    }
    /**
     * Needs init to have run; setValue fires the responder, so this also sends a search packet.
     */
    public void setSearchQuery(String query) { search.setValue(query); }
    private void update() {
        boolean map = menu.guide();
        search.visible = filter.visible = !map;
        // Dropping focus matters because keyPressed routes keys to the box only while it is
        // visible and focused.
        if (map) search.setFocused(false);
        guide.setMessage(tr(map ? "archive" : "guide"));
        // The guide arrows cover value(11) from 0 to 4; the archive arrows cover zero-based page
        // integer(6) up to count integer(8). Page 2 of 3 (integer(6)=1, integer(8)=3) enables
        // both.
        previous.active = map ? menu.value(11) > 0 : menu.integer(6) > 0;
        next.active = map ? menu.value(11) < 4 : menu.integer(6) + 1 < menu.integer(8);
        // Deposits are allowed in any nonzero state value(15); assembly only in state 1 with at
        // least ASSEMBLY_COST in integer(13).
        deposit.active = all.active = menu.value(15) != 0;
        assemble.active = menu.value(15) == 1 && menu.integer(13) >= LibraryLayout.ASSEMBLY_COST;
        // The label key follows value(16); "filter.0" matches the label set in init.
        filter.setMessage(tr("filter." + menu.value(16)));
    }
    @Override protected void containerTick() { super.containerTick(); update(); }
    /**
     * Menu slots 36–71 are the archive display. Returns the hovered one's 0–35 position, e.g. slot
     * 40 → 4, or -1 in guide mode or over none.
     */
    private int fakeAt(double mx, double my) {
        if (menu.guide()) return -1;
        for (int i = 36; i < 72; i++) {
            Slot slot = menu.getSlot(i);
            if (isHovering(slot.x, slot.y, 16, 16, mx, my)) return i - 36;
        }
        return -1;
    }
    private int mapAt(double mx, double my) {
        // The grid is 90×90 px at panel offset (16, 24) in 18 px cells, indexed row*5+column:
        // x=40, y=20 gives row 1, column 2 → 7.
        double x = mx - leftPos - 16, y = my - topPos - 24;
        return menu.guide() && x >= 0 && x < 90 && y >= 0 && y < 90
                ? (int) y / 18 * 5 + (int) x / 18 : -1;
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean handled) {
        // Any button pressed on an archive slot or guide cell is consumed; only button 3 on a slot
        // sends anything, and a guide-cell press sends nothing.
        int slot = fakeAt(event.x(), event.y());
        if (slot >= 0) { fakeMouse = true;
            // Right click withdraws the shown item; with either shift key held, the +36 offset asks for a shift-withdraw into the inventory.
            if (event.button() == 3) send(LibraryMenu.WITHDRAW, slot + (InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229) ? 36 : 0));
            return true; }
        if (mapAt(event.x(), event.y()) >= 0) { fakeMouse = true; return true; }
        return super.mouseClicked(event, handled);
    }
    /**
     * Drags that belong to a consumed press stay here rather than reaching slot dragging.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return fakeMouse || super.mouseDragged(event, dx, dy); }
    @Override public boolean mouseReleased(MouseButtonEvent event) {
        if (fakeMouse) { fakeMouse = false; return true; }
        return super.mouseReleased(event);
    }
    @Override public boolean keyPressed(KeyEvent event) {
        // A focused search box takes every key but Escape, so typed letters don't reach the
        // container screen's own key handling.
        if (search.visible && search.isFocused() && !event.isEscape()) { search.keyPressed(event); return true; }
        return super.keyPressed(event);
    }
    private int colour(LibraryLayout.Kind kind) {
        return switch (kind) {
            case CASING -> 0xFF526F86;
            case GLASS -> CYAN;
            case CONTROLLER -> VIOLET;
            case BANK -> 0xFFB78BFF;
            case PORT -> 0xFF88ECAC;
            case FRAME -> 0xFFB6C6D1;
            case AIR -> 0xFF122631;
        };
    }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractBackground(g, mouseX, mouseY, partial);
        int x = leftPos, y = topPos;
        MachinePanels.frame(g, "library", x, y, 344, 232);
        g.fill(x + 177, y + 21, x + 178, y + 226, 0xFF335569);
        for (int i = 0; i < 5; i++) {
            int row = y + 39 + i * 18;
            g.fill(x + 181, row, x + 337, row + 1, 0xFF20364E);
            g.fill(x + 329, row, x + 331, row + 3, 0xFF735B9D);
        }
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            int sx = x + slot.x, sy = y + slot.y;
            MachinePanels.slot(g, sx, sy, 0xFF355166);
            // Archive slots (index 36 and up) get a violet tick on their top edge.
            if (slot.index >= 36) g.fill(sx, sy, sx + 5, sy + 1, VIOLET);
        }
        g.fill(x + 183, y + 143, x + 335, y + 225, 0xFF091925);
        g.outline(x + 183, y + 143, 152, 82, 0xFF3C5871);
        // Bar width is value(12)*148/ASSEMBLY_TICKS, so halfway through the ticks it fills 74 of
        // 148 px.
        int progress = menu.value(12) * 148 / LibraryLayout.ASSEMBLY_TICKS;
        g.fill(x + 185, y + 100, x + 333, y + 104, 0xFF070F1C);
        g.fill(x + 185, y + 100, x + 185 + progress, y + 104, VIOLET);
        // Everything below draws only in guide mode.
        if (!menu.guide()) return;
        for (int layer = 0; layer < 5; layer++) for (int cell = 0; cell < 5; cell++) {
            int gx = x + 16 + cell * 18, gy = y + 24 + layer * 18;
            // Each row and column is looked up with value(11) as kind()'s middle coordinate. Its
            // status comes from value(20 + row*5 + column), the same index the tooltip uses.
            LibraryLayout.Kind kind = LibraryLayout.kind(cell, menu.value(11), layer);
            g.fill(gx, gy, gx + 16, gy + 16, colour(kind));
            int status = menu.value(20 + layer * 5 + cell);
            // Nonzero status gets an orange outline; status 0 on a non-air piece gets a green
            // corner mark instead.
            g.outline(gx, gy, 16, 16, status == 0 ? 0xFF335D6A : 0xFFFF805F);
            if (status == 0 && kind != LibraryLayout.Kind.AIR) g.fill(gx + 11, gy + 11, gx + 14, gy + 14, 0xFF94FFBF);
        }
    }
    /**
     * The limit is checked before drawing, so a line starting exactly at limit still shows: y=150,
     * limit=170 draws lines at 150, 160 and 170, then stops.
     */
    private void wrap(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int limit, int colour) {
        for (FormattedCharSequence line : font.split(text, width)) {
            if (y > limit) break;
            graphics.text(font, line, x, y, colour, false);
            y += 10;
        }
    }
    /**
     * Coordinates here are relative to the panel, unlike the leftPos/topPos-based drawing in
     * extractBackground.
     */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, 8, 6, TEXT, false);
        g.text(font, "5 × 5 × 5", 278, 6, VIOLET, false);
        g.text(font, playerInventoryTitle, 8, 140, MUTED, false);
        if (menu.guide()) {
            int y = 26;
            for (LibraryLayout.Kind kind : LibraryLayout.Kind.values()) {
                g.fill(112, y, 117, y + 6, colour(kind));
                // One 12 px legend row per Kind: a swatch plus the piece name cut to 48 px.
                g.text(font, font.plainSubstrByWidth(tr("piece." + kind.name().toLowerCase(Locale.ROOT)).getString(), 48), 121, y - 1, TEXT, false);
                y += 12;
            }
            g.centeredText(font, tr("layer", menu.value(11) + 1), 89, 119, CYAN);
        } else g.centeredText(font, Component.literal((menu.integer(6) + 1) + " / " + Math.max(1, menu.integer(8))), 89, 119, CYAN);
        g.text(font, tr("stored", menu.integer(2)), 8, 132, VIOLET, false);
        // Integer percentage of value(12) over ASSEMBLY_TICKS, matching the bar drawn in the
        // background.
        g.text(font, tr("assembly", menu.value(12) * 100 / LibraryLayout.ASSEMBLY_TICKS), 184, 89, MUTED, false);
        int status = menu.value(15);
        // Only state 3 is shown in cyan; every other state uses orange.
        wrap(g, tr("state." + status), 190, 150, 138, 170, status == 3 ? CYAN : 0xFFFFBD79);
        g.text(font, Component.literal(menu.integer(13) + " QF"), 190, 177, CYAN, false);
        if (menu.guide()) wrap(g, tr("guide_hint"), 190, 191, 138, 221, MUTED);
        else {
            g.text(font, tr("executors", menu.value(17)), 190, 191, VIOLET, false);
            wrap(g, tr("executor_short"), 190, 204, 138, 221, MUTED);
        }
    }
    @Override protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int cell = -1;
        if (menu.guide()) {
            double x = mouseX - leftPos - 16, y = mouseY - topPos - 24;
            // Repeats mapAt's cell math on the int mouse position.
            if (x >= 0 && x < 90 && y >= 0 && y < 90) cell = (int) y / 18 * 5 + (int) x / 18;
        }
        if (cell >= 0) {
            LibraryLayout.Kind kind = LibraryLayout.kind(cell % 5, menu.value(11), cell / 5);
            // The base block comes from integers 46, 48 and 50, the facing from value(52).
            // Together with the cell's coordinates, LibraryLayout.position turns them into the
            // block's world position.
            var world = LibraryLayout.position(new BlockPos(menu.integer(46), menu.integer(48), menu.integer(50)), Direction.from2DDataValue(menu.value(52)), new LibraryLayout.Cell(cell % 5, menu.value(11), cell / 5, kind));
            var lines = List.of(tr("piece." + kind.name().toLowerCase(Locale.ROOT)), Component.literal("X " + world.getX() + " · Y " + world.getY() + " · Z " + world.getZ()), Component.translatable("gui.renrovel.nexus.cell." + menu.value(20 + cell)));
            // Each line is wrapped at 190 px before being handed over as the tooltip.
            g.setTooltipForNextFrame(font, lines.stream().flatMap(text -> font.split(text, 190).stream()).toList(), mouseX, mouseY);
            help.reset();
        } else if (deposit.isMouseOver(mouseX, mouseY) || all.isMouseOver(mouseX, mouseY)) {
            help.show("deposit", g, font, tr("deposit_short"), tr("deposit_hint"), mouseX, mouseY);
        } else if (assemble.isMouseOver(mouseX, mouseY)) {
            help.show("assembly", g, font, tr("build_short"), tr("build_hint"), mouseX, mouseY);
        } else { help.reset(); super.extractTooltip(g, mouseX, mouseY); }
    }
}
