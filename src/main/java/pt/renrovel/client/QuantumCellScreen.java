/*
 * Draws the energy cell screen from values synced through QuantumCellMenu: a frame chosen by tier,
 * a horizontal energy bar, outlines for active slots, and text lines for energy, transfer rates,
 * status, parts and module count. Labels and tooltips read the menu on every frame. The tooltip
 * pass adds hover explanations for the transfer row and the assembly rows. It also warns over any
 * upgrade slot holding a capacity upgrade while stored energy exceeds `CellCore.capacity` for the
 * tier. All tooltips go through a shared helper that wraps text to the screen width.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.energy.CellCore;
import pt.renrovel.machine.CellUpgrade;
import pt.renrovel.menu.QuantumCellMenu;

public final class QuantumCellScreen extends AbstractContainerScreen<QuantumCellMenu> {
    private static final int TEXT = 0xFFE1E8EF;
    private static final int MUTED = 0xFF9AA7B7;
    private static final int CYAN = 0xFF46E1DF;

    public QuantumCellScreen(QuantumCellMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 212, 224);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        // Tier 0 uses the "starter_cell" frame, and any higher tier uses "cell".
        MachinePanels.frame(graphics, menu.tier() == 0 ? "starter_cell" : "cell", x, y, 212, 224);
        graphics.fill(x + 10, y + 25, x + 202, y + 32, 0xFF10171F);
        // The multiplication is done in long so large energy values cannot overflow before
        // dividing; for example, 500 stored of 1000 capacity gives a 96-pixel fill out of 192.
        int fill = (int) (menu.storedEnergy() * 192L / menu.capacity());
        // Tier 0 cells that are not creative get an orange bar; all others get purple.
        if (fill > 0) graphics.fill(x + 10, y + 25, x + 10 + fill, y + 32,
            menu.tier() == 0 && !menu.creative() ? 0xFFD99042 : 0xFF9B62E9);
        // Only active slots get an outline, so slots the menu disables are left undrawn.
        for (Slot slot : menu.slots) if (slot.isActive()) {
            int sx = x + slot.x;
            int sy = y + slot.y;
            MachinePanels.slot(graphics, sx, sy, 0xFF477487);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 8, 6, TEXT, false);
        // Creative cells show an infinite-energy line instead of stored/capacity numbers.
        graphics.text(font, menu.creative()
            ? Component.translatable("gui.renrovel.cell.infinite")
            : Component.translatable("gui.renrovel.cell.energy", menu.storedEnergy(), menu.capacity()),
            10, 37, TEXT, false);
        graphics.text(font, Component.translatable("gui.renrovel.cell.transfer",
            menu.input(), menu.output()), 10, 50, CYAN, false);
        // The status number selects the translation key suffix; status 1 and any status of 6 or
        // more are drawn cyan, and statuses 0 and 2 to 5 are drawn amber.
        graphics.text(font, Component.translatable(
            "gui.renrovel.cell.status_" + menu.status()), 10, 64,
            menu.status() != 1 && menu.status() < 6 ? 0xFFFFBE72 : CYAN, false);
        // Casing and capacitor counts appear only for tiers above 0, matching the assembly tooltip
        // area, which is also limited to tier > 0.
        if (menu.tier() > 0)
            graphics.text(font, Component.translatable("gui.renrovel.cell.parts",
                menu.casings(), menu.capacitors()), 10, 77, MUTED, false);
        graphics.text(font, Component.translatable("gui.renrovel.cell.modules", menu.tier()),
            10, 92, MUTED, false);
        graphics.text(font, playerInventoryTitle, 26, 130, MUTED, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // This rectangle covers the transfer line drawn at y 50; creative cells get a different
        // explanation of their external ports.
        if (isHovering(8, 47, 196, 13, mouseX, mouseY)) tooltip(graphics, Component.translatable(menu.creative()
            ? "gui.renrovel.cell.external_creative" : "gui.renrovel.cell.external_ports"),
            mouseX, mouseY);
        if (menu.tier() > 0 && isHovering(8, 62, 196, 27, mouseX, mouseY))
            tooltip(graphics, Component.translatable("gui.renrovel.cell.assembly"), mouseX, mouseY);
        // Treats the first `tier()` menu slots as upgrade slots, laid out 28 pixels apart starting
        // at x 64, so slot 2 sits at x 120.
        for (int i = 0; i < menu.tier(); i++) {
            // The warning needs a filled slot holding a capacity upgrade and stored energy above
            // `CellCore.capacity` for the current tier.
            if (isHovering(64 + i * 28, 104, 16, 16, mouseX, mouseY) && menu.slots.get(i).hasItem()
                && menu.upgrade(i) == CellUpgrade.CAPACITY
                && menu.storedEnergy() > CellCore.capacity(menu.tier()))
                tooltip(graphics, Component.translatable("gui.renrovel.cell.capacity_locked"),
                    mouseX, mouseY);
        }
    }

    private void tooltip(GuiGraphicsExtractor graphics, Component text, int mouseX, int mouseY) {
        // The wrap width is the screen width minus 24, capped at 240 and never below 1; a 200-wide
        // screen wraps at 176, and a 20-wide screen wraps at 1.
        graphics.setTooltipForNextFrame(font, font.split(text, Math.max(1, Math.min(240, width - 24))),
            mouseX, mouseY);
    }
}
