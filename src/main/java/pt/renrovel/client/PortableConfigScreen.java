/*
 * Draws the configuration screen for a portable terminal: a framed panel with slot outlines, two
 * buttons, and text lines showing the menu's mode, a fee, and where the terminal is bound.
 * Clicking a button sends a numeric button id to the open menu through the game mode, so the
 * server-side menu decides the effect. The labels read `menu.mode()` and `menu.terminal()` on
 * every frame, so they follow whatever the menu currently reports. A hover area over the binding
 * line shows a wrapped hint tooltip; elsewhere the default slot tooltips apply.
 */
package pt.renrovel.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.portable.PortableConfigMenu;
import pt.renrovel.portable.PortableData;
import pt.renrovel.portable.PortableTerminals;

public final class PortableConfigScreen extends AbstractContainerScreen<PortableConfigMenu> {
    public PortableConfigScreen(PortableConfigMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 300, 204);
    }

    /**
     * Forwards the id as an inventory button click for this menu's container; nothing is sent
     * while `gameMode` is null.
     */
    private void action(int id) {
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void init() {
        super.init();
        // Buttons are placed relative to `leftPos`/`topPos`, so they must be created after
        // `super.init()` has computed those offsets; "connect" sends id 1 and "unbind" sends id 0.
        addRenderableWidget(new QuantumLinkButton(leftPos + 72, topPos + 92, 104, 16,
            PortableTerminals.text("connect"), () -> action(1)));
        addRenderableWidget(new QuantumLinkButton(leftPos + 184, topPos + 92, 104, 16,
            PortableTerminals.text("unbind"), () -> action(0)));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        HolographicConsole.portableFrame(graphics, leftPos, topPos, 300, 204);
        // Slot positions are relative to the panel, so each is offset by `leftPos`/`topPos` before
        // its outline is drawn.
        for (Slot slot : menu.slots) HolographicConsole.portableSlot(graphics, leftPos + slot.x, topPos + slot.y, false);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ConsoleText.line(graphics, font, title, 8, 5, 284, 0xFFA1F8FF);
        ConsoleText.line(graphics, font, PortableTerminals.text("range_module"), 12, 29, 95, 0xFFB99AFF);
        ConsoleText.line(graphics, font, PortableTerminals.text("mode." + menu.mode()), 64, 47, 224, 0xFF5CECF2);
        // The fee doubles with each mode step through the shift: mode 0 gives 16, mode 1 gives 32,
        // mode 2 gives 64.
        ConsoleText.line(graphics, font, PortableTerminals.text("fee", 16 << menu.mode()), 64, 62, 224, 0xFFA0C6D8);
        Optional<PortableData.Binding> binding = PortableData.binding(menu.terminal());
        // A present binding renders as its dimension identifier followed by the block coordinates,
        // for example "… · 10, 64, -3"; an empty binding falls back to the "unbound" text.
        Component source = binding.<Component>map(b -> Component.literal(b.dimension().identifier() + " · "
            + b.pos().getX() + ", " + b.pos().getY() + ", " + b.pos().getZ()))
            .orElse(PortableTerminals.text("unbound"));
        ConsoleText.line(graphics, font, source, 8, 81, 282, 0xFFB8D5E4);
        ConsoleText.line(graphics, font, playerInventoryTitle, 8, 111, 164, 0xFFA0C6D8);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // This rectangle spans the binding line drawn at y 81, so hovering the source text shows
        // the hint wrapped to 230 pixels.
        if (isHovering(8, 76, 282, 16, mouseX, mouseY)) {
            List<FormattedCharSequence> lines = font.split(PortableTerminals.text("bind_hint"), 230);
            graphics.setTooltipForNextFrame(font, lines, mouseX, mouseY);
        } else {
            super.extractTooltip(graphics, mouseX, mouseY);
        }
    }
}
