/*
 * Client screen for a furnace-style machine that draws the frame, slots, a vertical energy bar and
 * a horizontal progress bar, then tier, status and percent labels and hover tooltips. Every value
 * is read from the menu each frame, so the screen holds no state beyond fixed layout constants,
 * which the drawing code and the tooltip hit boxes both use.
 */
package pt.renrovel.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.menu.QuantumFurnaceMenu;

public final class QuantumFurnaceScreen extends LinkedMachineScreen<QuantumFurnaceMenu> {
    private static final int PANEL = 0xFF20262F;
    private static final int EDGE = 0xFF65717E;
    private static final int TEXT = 0xFFE1E8EF;
    private static final int MUTED = 0xFF9AA7B7;
    private static final int CYAN = 0xFF46E1DF;
    private static final int VIOLET = 0xFFA881F1;
    /**
     * Bar rectangles shared by extractBackground and the hover checks in extractRenderState, so
     * moving a bar here also moves its tooltip area.
     */
    private static final int ENERGY_X = 14;
    private static final int ENERGY_Y = 30;
    private static final int ENERGY_WIDTH = 10;
    private static final int ENERGY_HEIGHT = 38;
    private static final int PROGRESS_X = 71;
    private static final int PROGRESS_Y = 44;
    private static final int PROGRESS_WIDTH = 34;
    private static final int PROGRESS_HEIGHT = 8;

    public QuantumFurnaceScreen(QuantumFurnaceMenu menu, Inventory inventory, Component title) {
        // machineWidth, used for the frame and separators, comes from LinkedMachineScreen.
        super(menu, inventory, title, 176, 208);
        titleLabelX = 10;
        titleLabelY = 10;
        inventoryLabelX = 8;
        inventoryLabelY = 112;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos, y = topPos;
        MachinePanels.frame(graphics, "furnace", x, y, machineWidth, imageHeight);
        graphics.fill(x + 8, y + 23, x + machineWidth - 8, y + 24, 0xFF37606B); // separator
        // Small status square, cyan while the menu reports working.
        graphics.fill(x + 156, y + 11, x + 162, y + 17, menu.isWorking() ? CYAN : 0xFF52606F);
        graphics.fill(x + 8, y + 108, x + machineWidth - 8, y + 109, 0xFF3C4652);

        for (Slot slot : menu.slots) drawVanillaSlot(graphics, x + slot.x, y + slot.y);

        // Energy level: vertical bar.
        drawBar(graphics, x + ENERGY_X, y + ENERGY_Y, ENERGY_WIDTH, ENERGY_HEIGHT,
                (int) (menu.storedEnergy() * 36L / menu.capacity()), true, CYAN);
        // Furnace progress: horizontal bar.
        drawBar(graphics, x + PROGRESS_X, y + PROGRESS_Y, PROGRESS_WIDTH, PROGRESS_HEIGHT,
                menu.progress() * (PROGRESS_WIDTH - 2) / menu.processTicks(), false, VIOLET);
    }

    private static void drawVanillaSlot(GuiGraphicsExtractor graphics, int x, int y) { MachinePanels.slot(graphics, x, y, 0xFF477487); }

    /**
     * Draws a 1-pixel border, a dark well, then fill pixels inset by one, with vertical bars
     * growing up from the bottom. fill must stay within height-2 or width-2, so callers scale
     * energy to 36 and progress to PROGRESS_WIDTH - 2 = 32; half of processTicks gives 16 pixels.
     */
    private static void drawBar(
            GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fill, boolean vertical, int colour) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF596574);
        graphics.fill(x, y, x + width, y + height, 0xFF10171F);
        // Zero or negative fill leaves only the empty bar.
        if (fill <= 0) return;
        // With height 38 and fill 36, the bar spans y+1 to y+37, filling the well exactly.
        if (vertical) graphics.fill(x + 1, y + height - 1 - fill, x + width - 1, y + height - 1, colour);
        else graphics.fill(x + 1, y + 1, x + 1 + fill, y + height - 1, colour);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, TEXT, false);
        // Tiers 3 and 2 get their numerals; any other number shows I.
        graphics.text(font, menu.tier().number() == 3 ? "III" : menu.tier().number() == 2 ? "II" : "I",
                136, 10, VIOLET, false);
        graphics.text(font, Component.translatable("gui.renrovel.combustion.modules"), 8, 92, MUTED, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, MUTED, false);
        graphics.centeredText(font, Component.translatable("gui.renrovel.furnace.input"), 52, 28, MUTED);
        graphics.centeredText(font, Component.translatable("gui.renrovel.furnace.output"), 124, 28, MUTED);
        // Integer percent, truncated; progress 45 of 200 shows 22%.
        graphics.centeredText(font, (menu.progress() * 100 / menu.processTicks()) + "%", 88, 59, VIOLET);
        graphics.text(font, "QF", 13, 74, CYAN, false);
        graphics.centeredText(font, Component.translatable(statusKey()), 100, 74, menu.isWorking() ? CYAN : MUTED);
    }

    private String statusKey() {
        // Codes other than 1 to 5, including 0, show as idle.
        return "gui.renrovel.furnace." + switch (menu.processingStatus()) {
            case 1 -> "working";
            case 2 -> "input_required";
            case 3 -> "output_blocked";
            case 4 -> "no_energy";
            case 5 -> "requires_tier3";
            default -> "idle";
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The else-if chain shows at most one tooltip per frame, checking energy first. The final
        // branch covers the percent text and the 16-pixel box under the input label, and shows
        // energyPerTick times processTicks in long, with recipeId 4 choosing the alloy text.
        if (isHovering(ENERGY_X, ENERGY_Y, ENERGY_WIDTH, ENERGY_HEIGHT, mouseX, mouseY))
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.renrovel.furnace.energy", menu.storedEnergy(), menu.capacity()), mouseX, mouseY);
        else if (isHovering(PROGRESS_X, PROGRESS_Y, PROGRESS_WIDTH, PROGRESS_HEIGHT, mouseX, mouseY))
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.renrovel.furnace.progress", menu.progress(), menu.processTicks()), mouseX, mouseY);
        else if (isHovering(8, 86, 160, 20, mouseX, mouseY)) {
            // The next-step line shows ticks and their total cost, widened to long before
            // multiplying.
            List<MutableComponent> lines = List.of(
                    Component.translatable("gui.renrovel.furnace.modules_hint"),
                    Component.translatable("gui.renrovel.furnace.next",
                            menu.nextTicks(), (long) menu.nextTicks() * menu.nextCost()),
                    Component.translatable("gui.renrovel.furnace.capacity_hint",
                            menu.baseCapacity()));
            // Each line is wrapped to at most 240 pixels separately, and the pieces are joined
            // into one tooltip.
            graphics.setTooltipForNextFrame(font, lines.stream()
                    .flatMap(c -> font.split(c, Math.min(240, width - 20)).stream()).toList(), mouseX, mouseY);
        }
        else if (isHovering(68, 57, 40, 12, mouseX, mouseY) || isHovering(44, 40, 16, 16, mouseX, mouseY))
            graphics.setTooltipForNextFrame(font, font.split(Component.translatable(
                    menu.recipeId() == 4
                            ? "gui.renrovel.furnace.recipe_alloy" : "gui.renrovel.furnace.recipe",
                    (long) menu.energyPerTick() * menu.processTicks()),
                    Math.min(220, width - 20)), mouseX, mouseY);
    }
}
