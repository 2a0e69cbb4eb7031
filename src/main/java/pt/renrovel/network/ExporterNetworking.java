/*
 * Registers the exporter-limit payload for serverbound play and, for each packet received, passes
 * the target to the sender's open exporter menu.
 */
package pt.renrovel.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import pt.renrovel.menu.QuantumExporterMenu;

/** Authenticates exporter panel edits against the viewer's currently open Exporter menu. */
public final class ExporterNetworking {
    private ExporterNetworking() {
    }

    public static void registerServer() {
        PayloadTypeRegistry.serverboundPlay().register(ExporterLimitPayload.TYPE, ExporterLimitPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ExporterLimitPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            AbstractContainerMenu menu = player.containerMenu;
            // The edit applies only when the player's open menu is an exporter menu with the
            // packet's container id, and any other packet is dropped without a reply.
            if (menu instanceof QuantumExporterMenu exporter
                    && exporter.containerId == payload.containerId()) {
                exporter.setStockTarget(player, payload.target());
            }
        });
    }
}
