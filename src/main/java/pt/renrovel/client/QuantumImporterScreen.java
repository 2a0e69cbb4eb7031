/*
 * Draws the importer's container screen and one control button. The background shows the panel
 * frame, a horizontal energy bar scaled from the menu's stored energy, a divider and a frame
 * behind every slot. The labels show the title, a colour-coded status line and four numeric rows,
 * all read from the menu each frame. The button sends inventory button id 0 through the client
 * game mode, and its label is rebuilt every tick so it follows the menu's source direction.
 * Hovering the energy bar shows a wrapped tooltip with stored energy, capacity and cost figures.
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

import pt.renrovel.block.QuantumImporterBlockEntity;
import pt.renrovel.menu.QuantumImporterMenu;

public final class QuantumImporterScreen extends AbstractContainerScreen<QuantumImporterMenu> {
    private static final int TEXT = 0xFFE1E8EF;
    private static final int MUTED = 0xFF9AA7B7;
    private static final int CYAN = 0xFF46E1DF;
    private static final int WARNING = 0xFFE7B679;
    private Button sourceButton;

    public QuantumImporterScreen(QuantumImporterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 218);
    }

    @Override
    protected void init() {
        super.init();
        // The click only goes out when the client has a game mode. The button's text comes from
        // sourceLabel, so it matches the direction at the moment the screen opens.
        sourceButton = addRenderableWidget(Button.builder(sourceLabel(), button -> {
            if (this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
            }
        }).bounds(leftPos + 8, topPos + 46, 160, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.renrovel.importer.source_hint"))).build());
    }

    private Component sourceLabel() {
        Component direction = Component.translatable("gui.renrovel.importer.direction_" + menu.sourceDirection().getName());
        return Component.translatable("gui.renrovel.importer.source", direction).append(" >");
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The button keeps whatever message it was built with, so without this refresh it would go
        // on showing the direction from init after a click changes it.
        sourceButton.setMessage(sourceLabel());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        MachinePanels.frame(graphics, "importer", x, y, imageWidth, imageHeight);
        graphics.fill(x + 8, y + 23, x + 168, y + 27, 0xFF10171F);
        // The cast to long keeps storedEnergy * 160 from overflowing int on large stores. Integer
        // division floors the result: half of capacity gives 80 of the 160 pixels, and less than
        // 1/160 of capacity gives 0.
        int fill = (int) ((long) menu.storedEnergy() * 160 / QuantumImporterBlockEntity.CAPACITY);
        // A zero fill skips the cyan rectangle, leaving only the dark track drawn above.
        if (fill > 0) {
            graphics.fill(x + 8, y + 23, x + 8 + fill, y + 27, CYAN);
        }
        graphics.fill(x + 8, y + 120, x + 168, y + 121, 0xFF3C4652);
        for (Slot slot : menu.slots) {
            drawSlot(graphics, x + slot.x, y + slot.y);
        }
    }

    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y) {
        MachinePanels.slot(graphics, x, y, 0xFFE0E0E0);
    }

    private Component statusMessage() {
        // Status codes map to translation suffixes. Code 0, negative codes and any code above 8
        // all show as idle.
        String key = switch (menu.status()) {
            case 1 -> "importing";
            case 2 -> "no_energy";
            case 3 -> "no_controller";
            case 4 -> "no_source";
            case 5 -> "source_empty";
            case 6 -> "storage_full";
            case 7 -> "overflow";
            case 8 -> "no_storage";
            default -> "idle";
        };
        return Component.translatable("gui.renrovel.importer." + key);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 8, 6, TEXT, false);
        // Status 1 is cyan. Codes 2 to 4 and 6 and higher use the warning colour. Status 5 (source
        // empty), 0 and negative codes are muted, so an empty source does not read as an error.
        graphics.centeredText(font, statusMessage(), 88, 33,
                menu.status() == 1 ? CYAN
                        : menu.status() > 1
                                        && menu.status() != 5
                                ? WARNING : MUTED);
        drawRow(graphics, "cables", Integer.toString(menu.cableCount()), 72);
        drawRow(graphics, "storages", Integer.toString(menu.storageCount()), 84);
        drawRow(graphics, "last_moved", Integer.toString(menu.lastMoved()), 96);
        drawRow(graphics, "total_imported", Integer.toString(menu.totalImported()), 108);
        graphics.text(font, playerInventoryTitle, 8, 124, MUTED, false);
    }

    private void drawRow(GuiGraphicsExtractor graphics, String key, String value, int y) {
        drawRow(graphics, key, Component.literal(value), y, TEXT);
    }

    /**
     * The label is left-aligned at x 8 and the value is right-aligned so it ends 8 pixels inside
     * the panel's right edge. For example, a 12-pixel-wide value starts at 176 - 8 - 12 = 156.
     */
    private void drawRow(GuiGraphicsExtractor graphics, String key, Component value, int y, int colour) {
        graphics.text(font, Component.translatable("gui.renrovel.importer." + key), 8, y, MUTED, false);
        graphics.text(font, value, imageWidth - 8 - font.width(value), y, colour, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The hover box starts two pixels above the bar and is 8 tall, so it covers the 4-pixel
        // bar with some slack. Each line is split to at most 220 pixels, or the screen width minus
        // 20 if that is smaller, so the tooltip stays on narrow screens.
        if (isHovering(8, 21, 160, 8, mouseX, mouseY)) {
            List<MutableComponent> lines = List.of(
                    Component.translatable("gui.renrovel.importer.energy", menu.storedEnergy(), QuantumImporterBlockEntity.CAPACITY),
                    Component.translatable("gui.renrovel.importer.costs", QuantumImporterBlockEntity.MAX_ITEMS, QuantumImporterBlockEntity.COST_PER_ITEM));
            List<FormattedCharSequence> wrapped = lines.stream()
                    .flatMap(line -> font.split(line, Math.min(220, width - 20)).stream()).toList();
            graphics.setTooltipForNextFrame(font, wrapped, mouseX, mouseY);
        }
    }
}
