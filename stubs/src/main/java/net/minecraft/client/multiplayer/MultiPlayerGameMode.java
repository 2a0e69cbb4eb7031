// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/** Sends the client's menu actions to the server player's open menu. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Reaches clickMenuButton of the server menu with that id, while it is open and valid; changes are sent back. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = minecraft.connection();
        if (player == null || player.isSpectator() || player.containerMenu.containerId != containerId || !player.containerMenu.stillValid(player)) return;
        if (player.containerMenu.clickMenuButton(player, buttonId)) player.containerMenu.broadcastChanges();
    }
}
