/*
 * Draws the crusher screen: a frame, a box at each menu slot's coordinates, a vertical energy bar,
 * a horizontal progress bar and text labels. The labels include a tier numeral and a status word
 * chosen from a numeric status code. Every value is read from the menu on each frame, and the
 * frame width comes from machineWidth in LinkedMachineScreen. Hover tests reuse the bar geometry
 * constants, so each tooltip region matches its bar exactly.
 */
package pt.renrovel.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.menu.QuantumCrusherMenu;

/** Readable client layout matching the explicit menu geometry. */
public final class QuantumCrusherScreen
        extends LinkedMachineScreen<QuantumCrusherMenu> {
    private static final int PANEL = 0xFF20262F, EDGE = 0xFF65717E;
    private static final int TEXT = 0xFFE1E8EF, MUTED = 0xFF9AA7B7;
    private static final int CYAN = 0xFF46E1DF, VIOLET = 0xFFA881F1;

    /**
     * The energy bar's placement, used both for drawing and for the hover test.
     */
    private static final int ENERGY_X = 14;
    private static final int ENERGY_Y = 30;
    private static final int ENERGY_WIDTH = 10;
    private static final int ENERGY_HEIGHT = 38;
    /**
     * The progress bar's placement, also shared by drawing and hover.
     */
    private static final int PROGRESS_X = 71, PROGRESS_Y = 44;
    private static final int PROGRESS_WIDTH = 34, PROGRESS_HEIGHT = 8;

    public QuantumCrusherScreen(QuantumCrusherMenu menu,
                                Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 208);
        this.titleLabelX = 10;
        this.titleLabelY = 10;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 112;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics,
                               int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos, y = topPos;
        // Frame width is machineWidth from the superclass, and height is the 208 passed to the
        // constructor.
        MachinePanels.frame(graphics, "crusher", x, y, machineWidth, imageHeight);

        graphics.fill(x + 8, y + 23, x + machineWidth - 8, y + 24,
                0xFF37606B);
        // Status light
        graphics.fill(x + 156, y + 11, x + 162, y + 17,
                menu.isWorking() ? CYAN : 0xFF52606F);
        graphics.fill(x + 8, y + 108, x + machineWidth - 8, y + 109,
                0xFF3C4652);

        // Fixed vanilla slot boxes at Crusher coordinates.
        for (Slot slot : menu.slots) drawVanillaSlot(graphics, x + slot.x, y + slot.y);

        // The fill is scaled to the inner height (38 - 2 = 36) in long arithmetic to avoid
        // overflow; 18000 of 36000 gives 18 pixels. capacity must be nonzero.
        drawBar(graphics, x + ENERGY_X, y + ENERGY_Y, ENERGY_WIDTH, ENERGY_HEIGHT,
                (int) ((long) menu.storedEnergy()
                        * (ENERGY_HEIGHT - 2) / menu.capacity()),
                true, CYAN);
        // Plain int arithmetic over the inner width of 32: progress 50 of 200 ticks gives 8
        // pixels. processTicks must be nonzero.
        drawBar(graphics, x + PROGRESS_X, y + PROGRESS_Y,
                PROGRESS_WIDTH, PROGRESS_HEIGHT,
                menu.progress() * (PROGRESS_WIDTH - 2) / menu.processTicks(),
                false, VIOLET);
    }

    private static void drawVanillaSlot(GuiGraphicsExtractor graphics, int x, int y) {
        MachinePanels.slot(graphics, x, y, 0xFF477487);
    }

    /**
     * Draws a 1-pixel border outside the bar and a dark inner area, then a fill inset by 1 pixel.
     * Vertical bars fill upward from the bottom. The fill is not clamped, so callers keep it
     * within the inner size.
     */
    private static void drawBar(GuiGraphicsExtractor graphics, int x, int y,
                                int width, int height, int fill,
                                boolean vertical, int colour) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1,
                0xFF596574);
        graphics.fill(x, y, x + width, y + height, 0xFF10171F);
        // An empty or negative fill leaves only the border and background.
        if (fill <= 0) return;
        if (vertical) {
            // Bottom-anchored fill: with height 38 and fill 18, the fill runs from y+19 to y+37.
            graphics.fill(x + 1, y + height - 1 - fill,
                    x + width - 1, y + height - 1, colour);
        } else {
            graphics.fill(x + 1, y + 1,
                    x + 1 + fill, y + height - 1, colour);
        }
    }


    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics,
                              int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, TEXT, false);
        // Tier 3 shows III, tier 2 shows II, and any other number shows I.
        graphics.text(font, menu.tier().number() == 3 ? "III"
                        : menu.tier().number() == 2 ? "II" : "I",
                136, 10, VIOLET, false);
        graphics.text(font, Component.translatable(
                "gui.renrovel.combustion.modules"),
                8, 92, MUTED, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                MUTED, false);
        graphics.centeredText(font, Component.translatable(
                "gui.renrovel.crusher.input"), 52, 28, MUTED);
        graphics.centeredText(font, Component.translatable(
                "gui.renrovel.crusher.output"), 124, 28, MUTED);
        // Integer division truncates, so 199 of 200 ticks shows 99%, not 100%.
        graphics.centeredText(font, menu.progress() * 100 / menu.processTicks() + "%",
                88, 59, VIOLET);
        graphics.text(font, "QF", 13, 74, CYAN, false);
        graphics.centeredText(font, Component.translatable(statusKey()), 100, 74,
                menu.isWorking() ? CYAN : MUTED);
    }

    private String statusKey() {
        // Unknown status codes fall back to idle.
        String state = switch (menu.processingStatus()) {
            case 1 -> "working";
            case 2 -> "input_required";
            case 3 -> "output_blocked";
            case 4 -> "no_energy";
            default -> "idle";
        };
        return "gui.renrovel.crusher." + state;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics,
                                int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Only the first matching region gets a tooltip.
        if (isHovering(ENERGY_X, ENERGY_Y, ENERGY_WIDTH, ENERGY_HEIGHT, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.renrovel.crusher.energy",
                    menu.storedEnergy(), menu.capacity()), mouseX, mouseY);
        } else if (isHovering(PROGRESS_X, PROGRESS_Y,
                PROGRESS_WIDTH, PROGRESS_HEIGHT, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.renrovel.crusher.progress",
                    menu.progress(), menu.processTicks()), mouseX, mouseY);
        } else if (isHovering(8, 86, 160, 20, mouseX, mouseY)) {
            // The next-step cost is nextTicks times nextCost, taken as a long so the product
            // cannot overflow an int.
            List<MutableComponent> lines = List.of(
                    Component.translatable("gui.renrovel.crusher.modules_hint"),
                    Component.translatable("gui.renrovel.crusher.next",
                            menu.nextTicks(), (long) menu.nextTicks() * menu.nextCost()),
                    Component.translatable("gui.renrovel.crusher.capacity_hint",
                            menu.baseCapacity()));
            graphics.setTooltipForNextFrame(font, lines.stream()
                            .flatMap(c -> font.split(c, Math.min(240, width - 20)).stream())
                            .toList(), mouseX, mouseY);
        } else if (isHovering(68, 39 + 18, 40, 12, mouseX, mouseY)
                || isHovering(44, 40, 16, 16, mouseX, mouseY)) {
            // The total recipe energy is energyPerTick times processTicks as a long; 20 per tick
            // over 200 ticks gives 4000.
            Component recipe = Component.translatable("gui.renrovel.crusher.recipe",
                    (long) menu.energyPerTick() * menu.processTicks());
            graphics.setTooltipForNextFrame(font,
                    font.split(recipe, Math.min(220, width - 20)), mouseX, mouseY);
        }
    }

}
