/*
 * Draws the controller screen: an energy bar, three tab buttons and one of three stat pages,
 * chosen by menu.view(). A tab click sends the tab index to the server through
 * handleInventoryButtonClick. The screen keeps no page of its own and reads the view back from the
 * menu, so the shown page and its underline change only once the menu reports the new view. Tabs
 * are enabled or disabled each tick from menu.tier(). While the menu reports overflow, a
 * network-size warning takes the place of every stat page. Hover regions add wrapped tooltips that
 * are kept within the screen height.
 */
package pt.renrovel.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.menu.QuantumControllerMenu;

/** Three readable views of the exact controller state. */
public final class QuantumControllerScreen extends AbstractContainerScreen<QuantumControllerMenu> {
    private static final int TEXT = 0xFFE1E8EF, MUTED = 0xFF9AA7B7, CYAN = 0xFF46E1DF,
            WARNING = 0xFFE7B679, RED = 0xFFF26D51;
    /**
     * Filled in init(), so updateTabs() must not run before init().
     */
    private final Button[] tabs = new Button[3];

    public QuantumControllerScreen(QuantumControllerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 300, 232);
    }

    @Override protected void init() {
        super.init();
        // Tab i starts at leftPos + 8 + i * 54 and is 52 wide; tab 2 spans x+116 to x+168, the
        // right edge of the 160-pixel left column.
        for (int i = 0; i < 3; i++) {
            // A final copy of the loop index, because the click lambda cannot capture i.
            final int view = i;
            tabs[i] = addRenderableWidget(Button.builder(Component.translatable(
                        "gui.renrovel.controller.tab_" + i),
                    button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, view))
                    .bounds(leftPos + 8 + i * 54, topPos + 28, 52, 16)
                    .tooltip(Tooltip.create(Component.translatable(
                            "gui.renrovel.controller.tab_hint_" + i)))
                    .build());
        }
        // Sets the enabled state before the first tick, so locked tabs are never clickable even
        // briefly.
        updateTabs();
    }

    private void updateTabs() {
        // Tab i is enabled only while i < tier: tier 1 enables tab 0 only, tier 3 or more enables
        // all three, and tier 0 or less enables none.
        for (int i = 0; i < 3; i++) tabs[i].active = i < menu.tier();
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Re-reads the tier every tick, so the tabs follow a tier change without reopening the
        // screen.
        updateTabs();
    }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        super.extractBackground(g, mx, my, partial);
        int x = leftPos, y = topPos;
        MachinePanels.frame(g, "controller", x, y, 300, 232);
        g.fill(x + 176, y + 20, x + 177, y + 230, 0xFF425362);
        g.fill(x + 8, y + 21, x + 168, y + 24, 0xFF10171F);
        // The product is taken as a long so storedEnergy * 160 cannot overflow an int; 5000 of
        // 20000 gives 40 pixels. capacity must be nonzero.
        int fill = (int) ((long) menu.storedEnergy() * 160 / menu.capacity());
        if (fill > 0) g.fill(x + 8, y + 21, x + 8 + fill, y + 24, CYAN);
        // Underline below the active tab, the same 52 pixels wide as the button, at y+44 just
        // under the buttons (28 + 16).
        g.fill(x + 8 + menu.view() * 54, y + 44, x + 60 + menu.view() * 54, y + 45, CYAN);
        for (Slot slot : menu.slots) if (slot.isActive())
            MachinePanels.slot(g, x + slot.x, y + slot.y, 0xFF477487);
    }

    @Override protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.text(font, title, 8, 6, TEXT, false);
        // Alarm 2 gives red, 1 gives warning, any other value gives cyan; the status row uses this
        // colour only while online.
        int color = menu.alarm() == 2 ? RED : menu.alarm() == 1 ? WARNING : CYAN;
        row(g, "status", Component.translatable(menu.overflowed()
                        ? "gui.renrovel.controller.overflow"
                        : menu.isOnline() ? "gui.renrovel.controller.online" : "gui.renrovel.controller.offline"),
                49, menu.isOnline() ? color : MUTED);
        if (menu.overflowed()) {
            int yy = 67;
            for (FormattedCharSequence line : font.split(
                    Component.translatable("gui.renrovel.controller.network_too_large"), 160)) {
                g.text(font, line, 8, yy, WARNING, false);
                yy += 10;
            }
            // Both limit arguments are the fixed value 256.
            MutableComponent limits = Component.translatable(
                    "gui.renrovel.controller.network_limit",
                    256,
                    256);
            yy += 5;
            for (FormattedCharSequence line : font.split(limits, 160)) {
                g.text(font, line, 8, yy, MUTED, false);
                yy += 10;
            }
        } else if (menu.view() == 0) {
            row(g, "units", menu.unitCount(), 63);
            row(g, "powered_units", menu.poweredUnits(), 75);
            row(g, "cables", menu.cableCount(), 87);
            row(g, "occupied_slots",
                    menu.occupiedSlots() + "/" + (menu.unlimited() ? "∞" : menu.totalSlots()), 99);
            row(g, "free_slots", menu.unlimited() ? "∞" : menu.freeSlots(), 111);
            // Integer.MAX_VALUE is shown as "at least" that value instead of the exact number.
            row(g, "total_items", menu.totalItems() == Integer.MAX_VALUE
                    ? "≥2147483647" : menu.totalItems(), 123);
        } else if (menu.view() == 1) {
            row(g, "devices", menu.devices(), 63);
            row(g, "network_stored", number(menu.networkStored()), 75);
            row(g, "network_capacity", number(menu.networkCapacity()), 87);
            row(g, "unpowered_units", menu.unpoweredStorages(), 99);
            row(g, "sample_age", menu.sampleAge() + " t", 111);
            row(g, "cables", menu.cableCount(), 123);
        } else {
            row(g, "data_centers", menu.dataCenters(), 63);
            // maxTemperature is in tenths of a degree: 853 becomes "85.3 °C". A dash is shown when
            // there are no data centers.
            row(g, "max_temperature", menu.dataCenters() == 0 ? "—"
                    : String.format(java.util.Locale.ROOT, "%.1f °C", menu.maxTemperature() / 10.0), 75);
            row(g, "dry", menu.dry(), 87);
            row(g, "overheated", menu.overheated(), 99);
            row(g, "incomplete", menu.incomplete(), 111);
            row(g, "network_alarm",
                    Component.translatable("gui.renrovel.controller.alarm_" + menu.alarm()), 123, color);
        }
        g.text(font, playerInventoryTitle, 8, 139, MUTED, false);
        g.text(font, Component.translatable("gui.renrovel.controller.tier", menu.tier()),
                184, 27, TEXT, false);
        // One module label per tier level, 28 pixels apart: tier 3 puts them at y 50, 78 and 106.
        for (int i = 0; i < menu.tier(); i++) g.text(font,
                Component.translatable("gui.renrovel.storage.module", i + 1),
                212, 50 + i * 28, MUTED, false);
        g.text(font, Component.translatable("gui.renrovel.controller.cost", menu.maintenance()),
                184, 132, MUTED, false);
        g.text(font, Component.translatable("gui.renrovel.controller.cadence", menu.interval()),
                184, 147, MUTED, false);
        g.text(font, Component.translatable("gui.renrovel.storage.input", menu.inputLimit()),
                184, 162, MUTED, false);
        // The hint wraps to 108 pixels, the right column's width from x 184 to 292.
        int hy = 181;
        for (net.minecraft.util.FormattedCharSequence line : font.split(
                Component.translatable("gui.renrovel.controller.hint"), 108)) {
            g.text(font, line, 184, hy, MUTED, false);
            hy += 10;
        }
    }

    /**
     * Locale.ROOT always yields comma grouping, which is then turned into spaces: 1234567 becomes
     * "1 234 567".
     */
    private static String number(long value) {
        return String.format(java.util.Locale.ROOT, "%,d", value).replace(',', ' ');
    }

    /**
     * Plain rows use the value's toString and are dimmed while the controller is offline.
     */
    private void row(GuiGraphicsExtractor g, String key, Object value, int y) {
        row(g, key, Component.literal(value.toString()), y, menu.isOnline() ? TEXT : MUTED);
    }

    /**
     * The label is left-aligned at x 8 and the value is right-aligned so it ends at x 168.
     */
    private void row(GuiGraphicsExtractor g, String key, Component value, int y, int color) {
        g.text(font, Component.translatable("gui.renrovel.controller." + key),
                8, y, MUTED, false);
        int width = font.width(value);
        g.text(font, value, 168 - width, y, color, false);
    }


    /**
     * Lines wrap to min(240, width - 24), never below 1. The y value can only move up, to max(12,
     * height - lines * lineHeight - 28). With height 240 and 3 lines of 9, that limit is 185, so a
     * mouse at y 220 draws the tooltip at 185.
     */
    private void tooltip(GuiGraphicsExtractor g, List<Component> lines, int x, int y) {
        List<FormattedCharSequence> wrapped = lines.stream()
                .flatMap(component -> font.split(component, Math.max(1, Math.min(240, width - 24))).stream())
                .toList();
        g.setTooltipForNextFrame(font, wrapped, x,
                Math.min(y, Math.max(12, height - wrapped.size() * font.lineHeight - 28)));
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g,
                                          int mx, int my, float partial) {
        super.extractRenderState(g, mx, my, partial);
        // Only the first matching region shows a tooltip. The energy region (y 19–27) covers the
        // bar drawn at y 21–24.
        if (isHovering(8, 19, 160, 8, mx, my))
            tooltip(g, List.of(Component.translatable(
                    "gui.renrovel.controller.energy",
                    menu.storedEnergy(), menu.capacity())), mx, my);
        else if (isHovering(184, 128, 108, 79, mx, my))
            tooltip(g, List.of(Component.translatable(
                    "gui.renrovel.controller.modules_help")), mx, my);
        else if (menu.view() == 1 && isHovering(8, 61, 160, 75, mx, my))
            tooltip(g, List.of(Component.translatable(
                    "gui.renrovel.controller.energy_help")), mx, my);
        else if (menu.view() == 2 && isHovering(8, 61, 160, 75, mx, my))
            tooltip(g, List.of(Component.translatable(
                    "gui.renrovel.controller.thermal_help")), mx, my);
    }
}
