/*
 * Base screen for machine menus that widens the image by 60 px for a side tab right of the machine
 * panel, holding a button that sends container button 399 to the server. Subclasses pass their
 * panel size and may override linkAvailable(). It is re-checked on init and every container tick
 * to show or hide the button, and the tab is drawn only while it returns true.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Inventory;

/** Machine screen with an extra side tab holding a link button. */
public abstract class LinkedMachineScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /**
     * Panel width without the tab; the tab starts at leftPos + machineWidth.
     */
    protected final int machineWidth;
    private Button link;

    protected LinkedMachineScreen(M menu, Inventory inventory, Component title, int width, int height) {
        super(menu, inventory, title, width + 60, height);
        machineWidth = width;
    }

    protected boolean linkAvailable() { return true; }

    @Override protected void init() {
        super.init();
        link = addRenderableWidget(new QuantumLinkButton(leftPos + machineWidth + 5, topPos + 24, 50, 16,
                Component.translatable("gui.renrovel.link.open"), () -> {
            // gameMode is checked for null before the click is sent.
            if (minecraft.gameMode != null)
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 399);
        }));
        link.visible = linkAvailable();
    }

    @Override protected void containerTick() {
        super.containerTick();
        link.visible = linkAvailable();
    }

   @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractBackground(g, mouseX, mouseY, partial);
        if (!linkAvailable()) return;
        int x = leftPos + machineWidth, y = topPos + 20;
        g.fill(x, y, x + 58, y + 24, 0xFF172833);
        g.outline(x, y, 58, 24, 0xFF59939F);
        // Pins run from 4 to 52 px in 4 px steps, giving 13 marks along both the top and bottom
        // edges.
        for (int pin = 4; pin < 54; pin += 4) {
            g.fill(x + pin, y + 1, x + pin + 2, y + 2, 0xFF54828D);
            g.fill(x + pin, y + 22, x + pin + 2, y + 23, 0xFF365864);
        }
   }
}
