/*
 * Client screen for the exporter: it draws the energy bar, status text and stock and export
 * counters, and lets the player set a numeric stock target and change the destination. Widgets
 * reach the server only through the menu. The destination button and filter-slot clicks send
 * inventory button ids 0 and 1, and the limit field sends an ExporterLimitPayload. init builds the
 * widgets and keeps typed text across re-inits, containerTick pulls synced menu values back into
 * the field and labels each tick, and updateApplyButton keeps the field colour and Apply state in
 * step with the parsed value.
 */
package pt.renrovel.client;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.block.QuantumExporterBlockEntity;
import pt.renrovel.menu.QuantumExporterMenu;
import pt.renrovel.network.ExporterLimitPayload;

public final class QuantumExporterScreen extends AbstractContainerScreen<QuantumExporterMenu> {
    /**
     * ARGB colours with full alpha; WARNING marks an unparsable limit and most non-idle statuses.
     */
    private static final int TEXT = 0xFFE1E8EF;
    private static final int MUTED = 0xFF9AA7B7;
    private static final int CYAN = 0xFF46E1DF;
    private static final int WARNING = 0xFFE7B679;
    private Button destinationButton;
    /**
     * Set when a press lands on the filter slot and cleared on the next release, so the drag and
     * release of that same press never reach the superclass slot handling.
     */
    private boolean filterMouseDown;
    private EditBox stockField;
    private Button applyButton;
    /**
     * Menu target seen at the last refresh; containerTick rewrites the field only when the menu
     * value differs from it, so the player's typing is not overwritten every tick.
     */
    private int lastSyncedTarget;

    public QuantumExporterScreen(QuantumExporterMenu menu, Inventory inventory, Component title) {
        // The panel is 176 by 232 pixels, and every widget and hover offset below is relative to
        // its leftPos/topPos corner.
        super(menu, inventory, title, 176, 232);
    }

    @Override
    protected void init() {
        // Read before super.init(), which rebuilds the widgets; a non-null field means this is a
        // re-init such as a resize, so half-typed text survives instead of resetting to the menu
        // value.
        String pending = stockField == null ? Integer.toString(menu.stockTarget()) : stockField.getValue();
        super.init();
        this.stockField = new EditBox(font, leftPos + 50, topPos + 90, 48, 18,
                Component.translatable("gui.renrovel.exporter.limit"));
        // Four characters cap the text at 9999; parsedTarget separately rejects anything above
        // MAX_STOCK_TARGET.
        stockField.setMaxLength(4);
        stockField.setValue(pending);
        stockField.setCentered(true);
        stockField.setCanLoseFocus(true);
        stockField.setTooltip(Tooltip.create(Component.translatable(
                "gui.renrovel.exporter.limit_hint", QuantumExporterBlockEntity.MAX_STOCK_TARGET)));
        // Every edit re-parses the text, recolours the field and toggles Apply.
        stockField.setResponder(value -> updateApplyButton());
        addRenderableWidget(stockField);
        applyButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.renrovel.exporter.apply"),
                button -> applyStockTarget()).bounds(leftPos + 104, topPos + 90, 64, 18).build());
        // Seeded after the field is filled, so the first tick keeps restored text unless the
        // menu's target later changes.
        lastSyncedTarget = menu.stockTarget();
        // Sets the initial colour and Apply state, since applyButton did not exist when the field
        // was filled.
        updateApplyButton();

        this.destinationButton = addRenderableWidget(Button.builder(destinationLabel(),
                        button -> {
                            if (minecraft.gameMode != null) {
                                // Only sends id 0 to the menu; the label is refreshed by
                                // containerTick from the synced direction, not here.
                                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                            }
                        })
                .bounds(leftPos + 8, topPos + 68, 160, 18)
                .tooltip(Tooltip.create(Component.translatable(
                        "gui.renrovel.exporter.destination_hint")))
                .build());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks on the filter slot area are handled here and consumed, so the normal slot click
        // never runs. Buttons 1 and 3 (left and right) send id 1.
        if (isHovering(79, 43, 18, 18, event.x(), event.y())) {
            // Clicking the filter slot takes focus away from the limit field.
            stockField.setFocused(false);
            // Recorded so mouseDragged and mouseReleased swallow the rest of this press.
            filterMouseDown = true;
            if (event.button() == 1 || event.button() == 3) {
                if (minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
                }
            }
            // Returned for every mouse button, so a press on the slot never falls through to
            // normal slot handling.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drags that began on the filter slot are swallowed.
        return filterMouseDown || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only the release that ends a filter press is consumed; clearing the flag lets later
        // releases reach the superclass.
        if (filterMouseDown) {
            filterMouseDown = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    public void setStockTargetText(String text) {
        // Requires init to have run, since stockField is null before then.
        stockField.setValue(text);
    }

    public String stockTargetText() {
        return stockField.getValue();
    }

    /**
     * Returns the typed target, or -1 when the text is empty, holds any non-digit, or exceeds
     * MAX_STOCK_TARGET. For example, "0250" gives 250 while "-5" and "1 2" give -1, because signs
     * and spaces fail the digit check before parseInt runs.
     */
    private int parsedTarget() {
        String text = stockField.getValue();
        if (text.isEmpty() || !text.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return -1;
        }
        int value = Integer.parseInt(text);
        // Zero passes and is shown by extractLabels as no limit (∞).
        return value <= QuantumExporterBlockEntity.MAX_STOCK_TARGET ? value : -1;
    }

    private void updateApplyButton() {
        int target = parsedTarget();
        stockField.setTextColor(target >= 0 ? TEXT : WARNING);
        if (applyButton != null) {
            // Inactive while the value is invalid or matches the menu's target.
            applyButton.active = target >= 0 && target != menu.stockTarget();
        }
    }

    /** Syncs a parsable, changed limit; Apply and Enter share this exact path. */
    public boolean applyStockTarget() {
        int target = parsedTarget();
        // Repeats the checks behind the button state because Enter reaches here even while Apply
        // is inactive; invalid or unchanged input sends nothing and returns false.
        if (target < 0 || target == menu.stockTarget()) {
            return false;
        }
        // Only sends the request; the field is rewritten by containerTick once a different target
        // arrives from the menu.
        ClientPlayNetworking.send(new ExporterLimitPayload(menu.containerId, target));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the limit field is focused it takes the keys, except Escape and
        // focus cycling; Enter applies the limit instead.
        if (stockField != null && stockField.isFocused() && !event.isEscape() && !event.isCycleFocus()) {
            // Enter is consumed even when nothing was sent, so it never falls through to the
            // container screen.
            if (event.isConfirmation()) {
                applyStockTarget();
                return true;
            }
            // Other keys go only to the field, so letters such as the inventory key are not
            // handled by the container screen while typing.
            return stockField.keyPressed(event);
        }
        return super.keyPressed(event);
    }

    /**
     * The direction name selects the translation key. For example, a direction named north gives
     * gui.renrovel.exporter.direction_north, which is inserted into the destination text followed
     * by " >".
     */
    private Component destinationLabel() {
        Component direction = Component.translatable("gui.renrovel.exporter.direction_"
                + menu.destinationDirection().getName());
        return Component.translatable("gui.renrovel.exporter.destination", direction).append(" >");
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Rebuilt every tick so the button follows direction changes synced back after a click.
        destinationButton.setMessage(destinationLabel());
        // Refresh the field whenever the synced target changes.
        if (menu.stockTarget() != lastSyncedTarget) {
            lastSyncedTarget = menu.stockTarget();
            // Replaces whatever the player had typed; while the target stays the same, edits are
            // left alone.
            stockField.setValue(Integer.toString(lastSyncedTarget));
        }
        // Runs every tick because the menu target can change without the text changing, which
        // flips whether Apply is active.
        updateApplyButton();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos, y = topPos;
        MachinePanels.frame(graphics, "exporter", x, y, imageWidth, imageHeight);

        graphics.fill(x + 8, y + 18, x + 168, y + 22, 0xFF10171F);
        // Energy is scaled to the 160-pixel bar in long arithmetic, so the product cannot overflow
        // an int; with stored energy at half of CAPACITY, fill is 80.
        int fill = (int) (menu.storedEnergy() * 160L / QuantumExporterBlockEntity.CAPACITY);
        if (fill > 0) {
            graphics.fill(x + 8, y + 18, x + 8 + fill, y + 22, CYAN);
        }

        // Divider between the machine area and the player inventory label at y 138.
        graphics.fill(x + 8, y + 135, x + 168, y + 136, 0xFF3C4652);

        // Every menu slot, player inventory included, gets the same background at its own
        // position.
        for (Slot slot : menu.slots) {
            drawSlot(graphics, x + slot.x, y + slot.y);
        }
    }

    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y) {
        MachinePanels.slot(graphics, x, y, 0xFFE0E0E0);
    }

    private Component statusMessage() {
        // Maps the synced status code to a key suffix; any code outside 1 to 10, including 0,
        // shows as idle.
        String key = switch (menu.status()) {
            case 1 -> "exporting";
            case 2 -> "no_energy";
            case 3 -> "no_controller";
            case 4 -> "no_destination";
            case 5 -> "no_match";
            case 6 -> "destination_full";
            case 7 -> "overflow";
            case 8 -> "no_storage";
            case 9 -> "no_filter";
            case 10 -> "stocked";
            default -> "idle";
        };
        return Component.translatable("gui.renrovel.exporter." + key);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 8, 6, TEXT, false);
        // Exporting (1) and stocked (10) are cyan, idle (0 or below) and no_match (5) are muted,
        // and codes 2 to 4 and 6 to 9 use the warning colour.
        graphics.centeredText(font, statusMessage(), 88, 28,
                menu.status() == 1
                        || menu.status() == 10 ? CYAN
                        : menu.status() > 1
                        && menu.status() != 5 ? WARNING : MUTED);
        graphics.text(font, Component.translatable("gui.renrovel.exporter.filter"), 8, 49, MUTED, false);
        graphics.text(font, Component.translatable("gui.renrovel.exporter.exact"), 112, 49, CYAN, false);
        graphics.text(font, Component.translatable("gui.renrovel.exporter.limit"), 8, 95, MUTED, false);

        // A negative count shows a dash and a zero target shows ∞, so a row can read "12 / ∞".
        String present = menu.destinationCount() < 0 ? "—" : Integer.toString(menu.destinationCount());
        String target = menu.stockTarget() == 0 ? "∞" : Integer.toString(menu.stockTarget());
        drawRow(graphics, "destination_stock", present + " / " + target, 112);
        drawRow(graphics, "total_exported", Integer.toString(menu.totalExported()), 124);
        graphics.text(font, playerInventoryTitle, 8, 138, MUTED, false);
    }

    private void drawRow(GuiGraphicsExtractor graphics, String key, String value, int y) {
        drawRow(graphics, key, Component.literal(value), y, TEXT);
    }

    private void drawRow(GuiGraphicsExtractor graphics, String key, Component value, int y, int colour) {
        graphics.text(font, Component.translatable("gui.renrovel.exporter." + key), 8, y, MUTED, false);
        // Right-aligns the value so it ends 8 pixels inside the panel edge, by subtracting its
        // rendered width.
        graphics.text(font, value, imageWidth - 8 - font.width(value), y, colour, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Same 18-pixel box that mouseClicked treats as the filter slot.
        if (isHovering(79, 43, 18, 18, mouseX, mouseY)) {
            List<FormattedCharSequence> wrapped = font.split(
                    Component.translatable("gui.renrovel.exporter.filter_hint"), Math.min(220, width - 20));
            graphics.setTooltipForNextFrame(font, wrapped, mouseX, mouseY);
        }
        // Covers the destination-stock and total-exported rows drawn at y 112 and 124.
        if (isHovering(8, 110, 160, 24, mouseX, mouseY)) {
            List<MutableComponent> lines = List.of(
                    Component.translatable("gui.renrovel.exporter.network_info",
                            menu.storageCount(), menu.cableCount()),
                    Component.translatable("gui.renrovel.exporter.last_info", menu.lastMoved()),
                    Component.translatable("gui.renrovel.exporter.stock_hint"));
            // Each line is split on its own and the pieces are joined, so the three messages
            // always start on fresh lines.
            List<FormattedCharSequence> wrapped = lines.stream()
                    .flatMap(line -> font.split(line, Math.min(220, width - 20)).stream())
                    .toList();
            graphics.setTooltipForNextFrame(font, wrapped, mouseX, mouseY);
        }
        // Area around the energy bar drawn from y 18 to 22.
        if (isHovering(8, 16, 160, 8, mouseX, mouseY)) {
            List<MutableComponent> lines = List.of(
                    Component.translatable("gui.renrovel.exporter.energy", menu.storedEnergy(), QuantumExporterBlockEntity.CAPACITY),
                    Component.translatable("gui.renrovel.exporter.costs",
                            QuantumExporterBlockEntity.MAX_ITEMS, QuantumExporterBlockEntity.COST_PER_ITEM));
            List<FormattedCharSequence> wrapped = lines.stream()
                    .flatMap(line -> font.split(line, Math.min(220, width - 20)).stream())
                    .toList();
            graphics.setTooltipForNextFrame(font, wrapped, mouseX, mouseY);
        }
    }
}
