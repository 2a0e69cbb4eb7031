// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;

/** Sends the client's menu actions to the server player's open menu (client and server share one process). */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Reaches clickMenuButton of the server menu with that id, while it is open and valid; changes are sent back. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = open(containerId);
        if (player != null && player.containerMenu.clickMenuButton(player, buttonId)) player.containerMenu.broadcastChanges();
    }

    /** A slot click (button 0 left, 1 right) reaches clicked of the server menu with that id; changes are sent back. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input) {
        // Applied straight to the server menu here; Minecraft applies the click to the client menu
        // and sends a packet that the server checks.
        ServerPlayer player = open(containerId);
        if (player == null) return;
        player.containerMenu.clicked(slot, button, input, player);
        player.containerMenu.broadcastChanges();
    }

    /** The client's server player while that menu is its open, valid menu; otherwise null. */
    private ServerPlayer open(int containerId) {
        ServerPlayer player = minecraft.connection();
        if (player == null || player.isSpectator() || player.containerMenu.containerId != containerId || !player.containerMenu.stillValid(player)) return null;
        return player;
    }
}
