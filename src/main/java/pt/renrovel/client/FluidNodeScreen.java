/*
 * Shows a fluid node's menu values in a 300 by 232 panel whose text and buttons change with the
 * node kind. Three buttons send inventory button ids to the server: 0 starts or stops, 1 changes
 * mode, and 2 clears a creative tank. update is called once in init and then on every container
 * tick, so button labels, visibility and enablement follow the synced menu values. The background
 * draws the frame, the fluid gauge and the slot frames. The labels draw the fluid name, the amount
 * and kind-specific lines.
 */
package pt.renrovel.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.material.Fluids;

import pt.renrovel.fluid.FluidNodeMenu;

/** Shared screen for fluid tanks, pipes and pumps. */
public final class FluidNodeScreen extends AbstractContainerScreen<FluidNodeMenu> {
    /**
     * Shows keyed compact tooltips. Its reset is called whenever no help area is hovered.
     */
    private final CompactTooltips help = new CompactTooltips();
    private QuantumLinkButton toggle, mode, clearFluid;

    public FluidNodeScreen(FluidNodeMenu menu, Inventory inventory, Component title) {
        // The 300 by 232 size matches the frame drawn in extractBackground.
        super(menu, inventory, title, 300, 232);
    }

    private Component tr(String key, Object... args) { return Component.translatable("gui.renrovel.fluid." + key, args); }
    /**
     * Does nothing when no game mode is present, for example before the client joins a level.
     */
    private void action(int id) { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }

    @Override protected void init() {
        super.init();
        // mode and clearFluid sit almost on the same spot. update shows mode only for pumps and
        // clearFluid only for creative tanks.
        mode = addRenderableWidget(new QuantumLinkButton(leftPos + 40, topPos + 113, 174, 17, Component.empty(), () -> action(1)));
        toggle = addRenderableWidget(new QuantumLinkButton(leftPos + 222, topPos + 113, 66, 17, Component.empty(), () -> action(0)));
        clearFluid = addRenderableWidget(new QuantumLinkButton(leftPos + 40, topPos + 112, 130, 17,
            tr("creative_clear"), () -> action(2)));
        // Runs once here so that the buttons have labels before the first tick.
        update();
    }

    /**
     * toggle and mode are shown only for kind 2. mode can be clicked when it is already in mode 1,
     * when the node is empty, or when it holds water. clearFluid is active only while something is
     * stored.
     */
    private void update() {
        boolean extractor = menu.kind() == 2;
        toggle.visible = mode.visible = extractor;
        toggle.setMessage(tr(menu.enabled() ? "stop" : "start"));
        toggle.selected = menu.enabled();
        mode.setMessage(tr("mode." + menu.mode()));
        mode.active = menu.mode() == 1 || menu.amount() == 0 || menu.fluid().isSame(Fluids.WATER);
        mode.selected = menu.mode() == 1;
        clearFluid.visible = menu.creativeTank();
        clearFluid.active = menu.amount() > 0;
    }

    @Override protected void containerTick() { super.containerTick(); update(); }

    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractBackground(graphics, mouseX, mouseY, partial);
        int x = leftPos, y = topPos;
        // Kinds 0 and 3 use the tank style, 2 uses the pump style, and any other kind uses the
        // pipe style.
        String style = switch (menu.kind()) {
            case 0, 3 -> "tank";
            case 2 -> "pump";
            default -> "pipe";
        };
        MachinePanels.frame(graphics, style, x, y, 300, 232);
        MachinePanels.gauge(graphics, x + 10, y + 30, 22, 100, menu.fluid(), menu.amount(), menu.capacity());
        // Frames each slot at the position the menu gives it.
        for (Slot slot : menu.slots) {
            int slotX = x + slot.x, slotY = y + slot.y;
            MachinePanels.slot(graphics, slotX, slotY, 0xFF4E7A8A);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ConsoleText.line(graphics, font, title, 8, 6, 284, 0xFFDBEFF4);
        ConsoleText.line(graphics, font, FluidNodeRenderer.name(menu.fluid()), 40, 30, 248, 0xFF58DFDF);
        // Raw amounts are converted at 81000 units per 1000 mB. For example, 40500 becomes 500 mB.
        // The grouping commas from %,d are turned into spaces, giving "1 000 / 8 000 mB". Creative
        // tanks show infinite or empty instead of numbers.
        Component amount = menu.creativeTank() ? tr(menu.amount() > 0 ? "creative_infinite" : "empty")
            : Component.literal(String.format(Locale.ROOT, "%,d / %,d mB",
                menu.amount() * 1000L / 81000L, menu.capacity() * 1000L / 81000L).replace(',', ' '));
        ConsoleText.line(graphics, font, amount, 40, 47, 248, 0xFFD4E0E6);
        // Pump lines show energy out of 16000, flow multiplied by 20, and a status that is teal
        // when it is 1 and amber otherwise.
        if (menu.kind() == 2) {
            ConsoleText.line(graphics, font, tr("energy", menu.energy(), 16000), 40, 64, 248, 0xFFAEC3D0);
            ConsoleText.line(graphics, font, tr("flow", menu.flow() * 20), 40, 80, 248, 0xFFAEC3D0);
            ConsoleText.line(graphics, font, tr("status_" + menu.status()), 40, 96, 248,
                menu.status() == 1 ? 0xFF5CE2D4 : 0xFFEFBD81);
        } else if (menu.kind() == 0) {
            ConsoleText.line(graphics, font, tr("dimensions", menu.tankWidth(), menu.tankDepth(),
                menu.tankHeight(), menu.tankCells()), 40, 64, 248, 0xFFBD9BE5);
            ConsoleText.line(graphics, font, tr("tank_status." + menu.tankStatus()), 40, 80, 248,
                menu.tankStatus() == 0 ? 0xFF6BDACB : 0xFFEDB683);
            ConsoleText.wrap(graphics, font, tr("tank_hint"), 40, 96, 248, 34, 0xFF9DB9C9);
        } else {
            ConsoleText.wrap(graphics, font, tr(menu.creativeTank() ? "creative_hint" : "pipe_hint"),
                40, 66, 248, menu.creativeTank() ? 42 : 64, 0xFFA9C2CF);
        }
        graphics.text(font, playerInventoryTitle, 8, 139, 0xFFA8BFCC, false);
    }

    /**
     * The mode help is checked first. The tank help covers most of the panel for kind 0. Otherwise
     * the help state is reset and the normal slot tooltip is drawn.
     */
    @Override protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (mode.isMouseOver(mouseX, mouseY)) {
            help.show("mode", graphics, font, tr("intake_short"), tr("intake_hint"), mouseX, mouseY);
        } else if (menu.kind() == 0 && isHovering(10, 28, 280, 104, mouseX, mouseY)) {
            help.show("tank", graphics, font, tr("bucket_hint"), tr("tank_hint"), mouseX, mouseY);
        } else {
            help.reset();
            super.extractTooltip(graphics, mouseX, mouseY);
        }
    }
}
