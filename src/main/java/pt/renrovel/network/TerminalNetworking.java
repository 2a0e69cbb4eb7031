/*
 * Registers two client-to-server payload types and routes each arriving packet to the menu the
 * sending player has open. Each receiver compares the player's current menu class and container id
 * with the payload, and forwards the data only on a match. A packet for a screen that has since
 * been closed or replaced is therefore dropped without effect. Action packets reach the terminal
 * or grouped storage menus, and search packets reach the terminal, crafting or library menus.
 */
package pt.renrovel.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

import pt.renrovel.crafting.CraftingTerminalMenu;
import pt.renrovel.library.LibraryMenu;
import pt.renrovel.menu.QuantumStorageMenu;
import pt.renrovel.menu.QuantumTerminalMenu;

public final class TerminalNetworking {
    private TerminalNetworking() {
    }

    public static void registerServer() {
        // Fabric needs each payload type registered with its codec before a receiver is attached
        // to it, so these two lines must stay ahead of the receivers.
        PayloadTypeRegistry.serverboundPlay().register(TerminalActionPayload.TYPE, TerminalActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TerminalSearchPayload.TYPE, TerminalSearchPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TerminalActionPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // Matching the container id as well as the menu type keeps a late packet from a
            // previous screen of the same class from acting on the new one. At most one branch
            // runs, because a player has a single open menu.
            if (player.containerMenu instanceof QuantumTerminalMenu terminal && terminal.containerId == payload.containerId()) {
                terminal.handleAction(player, payload.revision(), payload.index(), payload.action());
            } else if (player.containerMenu instanceof QuantumStorageMenu storage && storage.containerId == payload.containerId()) {
                storage.handleGroupedAction(player, payload.revision(), payload.index(), payload.action());
            }
        });
        // Search packets carry the client's local id list, which is passed on unchanged, and the
        // query string, which the codec has already capped at 64 characters.
        ServerPlayNetworking.registerGlobalReceiver(TerminalSearchPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (player.containerMenu instanceof QuantumTerminalMenu terminal && terminal.containerId == payload.containerId()) {
                terminal.setSearch(player, payload.query(), payload.localIds());
            } else if (player.containerMenu instanceof CraftingTerminalMenu crafting && crafting.containerId == payload.containerId()) {
                crafting.recipeSearch(player, payload.query(), payload.localIds());
            } else if (player.containerMenu instanceof LibraryMenu library && library.containerId == payload.containerId()) {
                library.search(player, payload.query(), payload.localIds());
            }
        });
    }
}
