/*
 * A 300 by 232 screen serves both thermal machine kinds, switching labels, input fluid and
 * progress display on menu.mixer(). A start/stop button sends inventory button id 0 through the
 * game mode, and its label is refreshed on every container tick from menu.enabled(). The
 * background draws an energy bar, two fluid gauges, a progress bar and frames for active slots.
 * The labels show amounts, status text and a port hint. extractRenderState adds a help tooltip
 * while the cursor is over the central area or the port hint.
 */
package pt.renrovel.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.material.Fluids;

import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.fluid.ThermalMachineMenu;

public final class ThermalMachineScreen extends LinkedMachineScreen<ThermalMachineMenu> {
    private Button toggle;
    /**
     * Only the mixer offers the link feature provided by LinkedMachineScreen.
     */
    @Override protected boolean linkAvailable() { return menu.mixer(); }
    public ThermalMachineScreen(ThermalMachineMenu menu, Inventory inventory, Component title) { super(menu, inventory, title, 300, 232); }

    @Override
    protected void init() {
        super.init();
        // The click only sends id 0; the label changes once the menu's enabled value is updated
        // and the next tick calls update.
        toggle = addRenderableWidget(Button.builder(Component.empty(), button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0)).bounds(leftPos + 190, topPos + 190, 100, 18).build());
        // Sets the initial label, since the button is built with an empty message.
        update();
    }

    private void update() { toggle.setMessage(Component.translatable("gui.renrovel.fluid." + (menu.enabled() ? "stop" : "start"))); }
    @Override protected void containerTick() { super.containerTick(); update(); }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos, y = topPos;
        MachinePanels.frame(graphics, menu.mixer() ? "cryo_mixer" : "dissipator", x, y, 300, 232);
        graphics.fill(x + 8, y + 21, x + 292, y + 24, 0xFF0A1119);
        // Energy maps onto 284 pixels against 64000 using long math to avoid int overflow, e.g.
        // 32000 fills 142 pixels.
        graphics.fill(x + 8, y + 21, x + 8 + (int)(menu.energy() * 284L / 64000L), y + 24, 0xFF41DBDA);
        // Both gauges treat 324000 units as full; the mixer's input is water and the dissipator's
        // is the hot fluid.
        MachinePanels.gauge(graphics, x + 8, y + 31, 20, 92, menu.mixer() ? Fluids.WATER : QuantumFluids.HOT, menu.input(), 324000L);
        MachinePanels.gauge(graphics, x + 272, y + 31, 20, 92, QuantumFluids.COLD, menu.output(), 324000L);
        graphics.fill(x + 38, y + 87, x + 262, y + 92, 0xFF0A1119);
        // Mixer progress maps 0..400 onto 224 pixels, e.g. 200 gives 112; the dissipator bar is
        // either full, when status is 1, or empty.
        int done = menu.mixer() ? menu.progress() * 224 / 400 : menu.status() == 1 ? 224 : 0;
        graphics.fill(x + 38, y + 87, x + 38 + done, y + 92, 0xFF4EDBD9);
        for (var slot : menu.slots) if (slot.isActive()) MachinePanels.slot(graphics, x + slot.x, y + slot.y, 0xFFD5D9DD);
    }

    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 8, 6, 0xFFE1EDF5, false);
        graphics.text(font, Component.translatable(menu.mixer() ? "gui.renrovel.thermal.water" : "gui.renrovel.thermal.hot"), 38, 31, 0xFFB9D7E3, false);
        Component cold = Component.translatable("gui.renrovel.thermal.cold");
        graphics.text(font, cold, 262 - font.width(cold), 31, 0xFF40DDDD, false);
        // Converts to millibuckets at 81000 units per bucket, e.g. 40500 shows 500 mB; integer
        // division truncates.
        graphics.text(font, Component.literal(menu.input() * 1000L / 81000L + " mB"), 38, 42, 0xFFBDCBD7, false);
        Component out = Component.literal(menu.output() * 1000L / 81000L + " mB");
        graphics.text(font, out, 262 - font.width(out), 42, 0xFFBDCBD7, false);
        // The mixer shows three tier figures 26 pixels apart, with 4 in the middle and 1 on either
        // side.
        if (menu.mixer()) for (int tier = 0; tier < 3; tier++) {
            graphics.text(font, Component.literal(tier == 1 ? "4" : "1"), 91 + tier * 26, 74, 0xFF9AB3C4, false);
        } else {
            // The dissipator instead shows its flow rate, centred on x 150.
            Component flow = Component.translatable("gui.renrovel.fluid.flow", menu.flow());
            graphics.text(font, flow, 150 - font.width(flow) / 2, 64, 0xFF55E4E5, false);
        }
        Component cost = Component.translatable(menu.mixer() ? "gui.renrovel.thermal.mix_cost" : "gui.renrovel.thermal.cool_cost");
        graphics.text(font, cost, 150 - font.width(cost) / 2, 99, 0xFFBDCBD7, false);
        int statusY = 112;
        // Status text wraps at 224 pixels with 10 pixels per line; status 1 is cyan and every
        // other status amber.
        for (FormattedCharSequence line : font.split(Component.translatable("gui.renrovel.thermal.status_" + menu.status()), 224)) {
            graphics.text(font, line, 38, statusY, menu.status() == 1 ? 0xFF55E4E5 : 0xFFE3BA78, false); statusY += 10;
        }
        graphics.text(font, playerInventoryTitle, 8, 139, 0xFFA7B8C8, false);
        int tipY = 151;
        // The port hint wraps at 108 pixels in the lower right, above the toggle button.
        for (FormattedCharSequence line : font.split(Component.translatable("gui.renrovel.thermal.ports"), 108)) {
            graphics.text(font, line, 184, tipY, 0xFF9AB3C4, false); tipY += 10;
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Hover areas are the central 224 by 55 region at (38, 53) and the 108 by 35 port hint box
        // at (184, 148), both relative to the panel.
        if (isHovering(38, 53, 224, 55, mouseX, mouseY) || isHovering(184, 148, 108, 35, mouseX, mouseY)) {
            List<FormattedCharSequence> lines = font.split(Component.translatable(menu.mixer() ? "gui.renrovel.thermal.mix_help" : "gui.renrovel.thermal.cool_help"), Math.min(240, width - 24));
            // Keep the tooltip inside the screen vertically
            graphics.setTooltipForNextFrame(font, lines, mouseX, Math.min(mouseY, Math.max(12, height - lines.size() * font.lineHeight - 28)));
        }
    }
}
