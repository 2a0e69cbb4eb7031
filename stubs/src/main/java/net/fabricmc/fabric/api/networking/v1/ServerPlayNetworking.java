// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {}

    /** Returns false, keeping the old one, when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True when the type is registered clientbound and the player's client listens for it. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.clientboundPlay().has(type) && PlayChannels.client != null
                && PlayChannels.client.canReceive(player, type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!PayloadTypeRegistry.clientboundPlay().has(payload.type()))
            throw new IllegalArgumentException("Payload type not registered clientbound: " + payload.type());
        // With no client half the payload is silently dropped, and with one it is received before
        // send returns, unlike Fabric, which queues it on the player's connection.
        if (PlayChannels.client != null) PlayChannels.client.receive(player, PayloadTypeRegistry.clientboundPlay().transfer(payload, player.level().registryAccess()));
    }

    static PlayPayloadHandler<?> receiver(CustomPacketPayload.Type<?> type) { return RECEIVERS.get(type); }

    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> void deliver(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(payload, new Context(player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The player whose client sent the payload, and its server. */
    public record Context(ServerPlayer player) {
        public MinecraftServer server() { return player.getServer(); }
    }
}
