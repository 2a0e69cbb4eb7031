// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PlayChannels;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client and server share one process: send hands the payload to the server receiver with the player
 * this client plays as, and payloads the server sends that player reach the receivers registered here.
 */
public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {}

    /** Returns false, keeping the old one, when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True while connected and the server takes the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Minecraft.getInstance().connection() != null && PlayChannels.serverAccepts(type);
    }

    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = Minecraft.getInstance().connection();
        if (player == null) throw new IllegalStateException("Cannot send a payload while not in game");
        PlayChannels.sendToServer(player, payload);
    }

    /** Called when the client joins: plugs this client into the server's networking. */
    public static void connect() {
        PlayChannels.client = new PlayChannels.ClientSide() {
            @Override public boolean canReceive(ServerPlayer player, CustomPacketPayload.Type<?> type) {
                return player == Minecraft.getInstance().connection() && RECEIVERS.containsKey(type);
            }

            @SuppressWarnings("unchecked")
            @Override public void receive(ServerPlayer player, CustomPacketPayload payload) {
                Minecraft client = Minecraft.getInstance();
                PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
                // The handler runs at once on the thread that sent the payload, where Fabric runs
                // play payload handlers on the client thread.
                if (player == client.connection() && handler != null) handler.receive(payload, new Context(client, client.player));
            }
        };
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's context also offers a response sender; this one carries only the client and the
     * player.
     */
    public record Context(Minecraft client, LocalPlayer player) { }
}
