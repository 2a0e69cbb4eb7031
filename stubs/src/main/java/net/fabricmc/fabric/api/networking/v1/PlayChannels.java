// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Not in Fabric: the stand-in's link between ServerPlayNetworking and ClientPlayNetworking. Client
 * and server share one process: a payload is written with its registered codec and read back on the
 * sending thread. The client half sets client and sends through sendToServer.
 */
public final class PlayChannels {
    /** The client half; null while there is none, so servers can send to no one. */
    public static ClientSide client;

    private PlayChannels() {}

    public interface ClientSide {
        /** Whether that player's client has a receiver for the type. */
        boolean canReceive(ServerPlayer player, CustomPacketPayload.Type<?> type);

        /** Runs that player's client receiver for the payload. */
        void receive(ServerPlayer player, CustomPacketPayload payload);
    }

    /** Whether a client may send this type: registered serverbound, with a server receiver. */
    public static boolean serverAccepts(CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.serverboundPlay().has(type) && ServerPlayNetworking.receiver(type) != null;
    }

    /** A payload from the client of sender reaches the server receiver, with sender as context.player(). */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        if (!PayloadTypeRegistry.serverboundPlay().has(payload.type()))
            throw new IllegalArgumentException("Payload type not registered serverbound: " + payload.type());
        // The server receiver runs inside this call on the caller's thread, rather than later on
        // the server thread as in Fabric.
        ServerPlayNetworking.deliver(sender, PayloadTypeRegistry.serverboundPlay().transfer(payload, sender.level().registryAccess()));
    }
}
