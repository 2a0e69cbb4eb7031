/*
 * Draws the infuser machine screen on top of LinkedMachineScreen, whose machineWidth sets the
 * width of the frame and dividers. The background draws slot frames, a status light, a vertical
 * energy bar and a horizontal progress bar, each scaled from menu values. The labels show the
 * title, a tier numeral, section captions, a progress percentage and a status line picked by
 * statusKey. Tooltips are chosen from one region per frame. At the quantum tier, the structure
 * guide over the status row comes first and returns early; after that, the energy bar, progress
 * bar, module area and recipe area are checked in that order.
 */
package pt.renrovel.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.machine.MachineTier;
import pt.renrovel.menu.QuantumInfuserMenu;

public final class QuantumInfuserScreen extends LinkedMachineScreen<QuantumInfuserMenu> {
    private static final int PANEL = 0xFF20262F;
    private static final int EDGE = 0xFF65717E;
    private static final int TEXT = 0xFFE1E8EF;
    private static final int MUTED = 0xFF9AA7B7;
    private static final int CYAN = 0xFF46E1DF;
    private static final int VIOLET = 0xFFA881F1;
    private static final int ENERGY_X = 14;
    private static final int ENERGY_Y = 30;
    private static final int ENERGY_WIDTH = 10;
    private static final int ENERGY_HEIGHT = 38;
    private static final int PROGRESS_X = 71;
    private static final int PROGRESS_Y = 44;
    private static final int PROGRESS_WIDTH = 34;
    private static final int PROGRESS_HEIGHT = 8;

    public QuantumInfuserScreen(QuantumInfuserMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 208);
        titleLabelX = 10;
        titleLabelY = 10;
        inventoryLabelX = 8;
        inventoryLabelY = 112;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        MachinePanels.frame(graphics, "infuser", x, y, machineWidth, imageHeight);
        graphics.fill(x + 8, y + 23, x + machineWidth - 8, y + 24, 0xFF37606B);
        // The light in the top-right corner is cyan while the menu reports that it is working, and
        // grey otherwise.
        graphics.fill(x + 156, y + 11, x + 162, y + 17, menu.isWorking() ? CYAN : 0xFF52606F);
        graphics.fill(x + 8, y + 108, x + machineWidth - 8, y + 109, 0xFF3C4652);
        for (Slot slot : menu.slots) {
            drawVanillaSlot(graphics, x + slot.x, y + slot.y);
        }
        // The fill is scaled to the bar's inner 36 pixels, since one pixel is kept for the border
        // on each side. The long cast guards the multiplication. For example, 500 of 1000 energy
        // gives 18 pixels.
        drawBar(graphics, x + ENERGY_X, y + ENERGY_Y, ENERGY_WIDTH, ENERGY_HEIGHT,
                (int) ((long) menu.storedEnergy() * (ENERGY_HEIGHT - 2) / menu.capacity()), true, CYAN);
        // Progress is scaled to the 32 inner pixels of the bar and floored. For example, 50 of 200
        // ticks gives 8 pixels.
        drawBar(graphics, x + PROGRESS_X, y + PROGRESS_Y, PROGRESS_WIDTH, PROGRESS_HEIGHT,
                menu.progress() * (PROGRESS_WIDTH - 2) / menu.processTicks(), false, VIOLET);
    }

    private static void drawVanillaSlot(GuiGraphicsExtractor graphics, int x, int y) {
        MachinePanels.slot(graphics, x, y, 0xFF477487);
    }

    /**
     * Draws a one-pixel border just outside the box, a dark inner area, and a fill inset by one
     * pixel. Vertical bars grow upward from the bottom edge and horizontal bars grow rightward.
     * The callers scale fill to size minus 2, so the fill stays inside the border only while the
     * value does not exceed its maximum.
     */
    private static void drawBar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fill,
            boolean vertical, int colour) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF596574);
        graphics.fill(x, y, x + width, y + height, 0xFF10171F);
        if (fill > 0) {
            if (vertical) {
                graphics.fill(x + 1, y + height - 1 - fill, x + width - 1, y + height - 1, colour);
            } else {
                graphics.fill(x + 1, y + 1, x + 1 + fill, y + height - 1, colour);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, TEXT, false);
        // Tier number 3 shows III and 2 shows II. Any other number shows I.
        graphics.text(font, menu.tier().number() == 3 ? "III" : menu.tier().number() == 2 ? "II" : "I", 136, 10,
                VIOLET, false);
        graphics.text(font, Component.translatable("gui.renrovel.combustion.modules"), 8, 92,
                MUTED, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX,
                inventoryLabelY, MUTED, false);
        graphics.centeredText(font, Component.translatable("gui.renrovel.infuser.input"),
                52, 28, MUTED);
        graphics.centeredText(font, Component.translatable("gui.renrovel.infuser.output"),
                124, 28, MUTED);
        // The percentage uses integer division. For example, 199 of 200 ticks reads 99%, and 100%
        // appears only when progress equals processTicks.
        graphics.centeredText(font, menu.progress() * 100 / menu.processTicks() + "%",
                88, 59, VIOLET);
        graphics.text(font, "QF", 13, 74, CYAN, false);
        graphics.centeredText(font, Component.translatable(statusKey()), 88, 74, menu.isWorking() ? CYAN : MUTED);
    }

    /**
     * Maps the processing status code to an infuser translation key. Any unlisted code, including
     * 0, falls back to idle.
     */
    private String statusKey() {
        String suffix = switch (menu.processingStatus()) {
            case 1 -> "working";
            case 2 -> "input_required";
            case 3 -> "output_blocked";
            case 4 -> "no_energy";
            case 5 -> "structure_missing";
            case 6 -> "structure_blocked";
            case 7 -> "structure_unloaded";
            case 8 -> "structure_owned";
            case 9 -> "requires_tier3";
            default -> "idle";
        };
        return "gui.renrovel.infuser." + suffix;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Only the quantum tier gets the structure guide over the status row. It lists the missing
        // casings and coils, then the layer lines. The return makes it the only tooltip set this
        // frame, so none of the checks below can replace it.
        if (menu.tier() == MachineTier.QUANTUM && isHovering(28, 69, 140, 14, mouseX, mouseY)) {
            List<MutableComponent> lines = List.of(
                    Component.translatable("gui.renrovel.infuser.structure_guide",
                            menu.missingCasings(), menu.missingCoils()),
                    Component.translatable("gui.renrovel.infuser.layer_base"),
                    Component.translatable("gui.renrovel.infuser.layer_middle"),
                    Component.translatable("gui.renrovel.infuser.layer_top"),
                    Component.translatable("gui.renrovel.infuser.layer_key"));
            graphics.setTooltipForNextFrame(font, lines.stream()
                    .flatMap(c -> font.split(c, Math.min(260, width - 20)).stream())
                    .toList(), mouseX, mouseY);
            return;
        }
        // This else-if chain sets at most one tooltip. When regions meet, the first match wins.
        if (isHovering(ENERGY_X, ENERGY_Y, ENERGY_WIDTH, ENERGY_HEIGHT, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.renrovel.infuser.energy", menu.storedEnergy(), menu.capacity()),
                    mouseX, mouseY);
        } else if (isHovering(PROGRESS_X, PROGRESS_Y, PROGRESS_WIDTH, PROGRESS_HEIGHT, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable(
                    "gui.renrovel.infuser.progress", menu.progress(), menu.processTicks()),
                    mouseX, mouseY);
        } else if (isHovering(8, 86, 160, 20, mouseX, mouseY)) {
            // The second line shows the next tick count and its total cost, multiplied as long.
            // For example, 100 ticks at 40 per tick shows 4000.
            List<MutableComponent> lines = List.of(
                    Component.translatable("gui.renrovel.infuser.modules_hint"),
                    Component.translatable("gui.renrovel.infuser.next", menu.nextTicks(),
                            (long) menu.nextTicks() * menu.nextCost()),
                    Component.translatable("gui.renrovel.infuser.capacity_hint", menu.baseCapacity()));
            graphics.setTooltipForNextFrame(font, lines.stream()
                    .flatMap(c -> font.split(c, Math.min(240, width - 20)).stream())
                    .toList(), mouseX, mouseY);
        } else if (isHovering(68, 57, 40, 12, mouseX, mouseY) || isHovering(44, 40, 16, 16, mouseX, mouseY)) {
            // Recipe ids 2 to 4 pick specific keys. Id 1 and any other id use the generic recipe
            // key.
            String recipe = switch (menu.recipeId()) {
                case 2 -> "recipe_amethyst";
                case 3 -> "recipe_processor";
                case 4 -> "recipe_registered";
                default -> "recipe";
            };
            // The total recipe energy is energy per tick times processTicks, computed as long so
            // large per-tick costs do not overflow.
            MutableComponent tooltip = Component.translatable("gui.renrovel.infuser." + recipe,
                    (long) menu.energyPerTick() * menu.processTicks());
            graphics.setTooltipForNextFrame(font, font.split(tooltip, Math.min(220, width - 20)),
                    mouseX, mouseY);
        }
    }
}
