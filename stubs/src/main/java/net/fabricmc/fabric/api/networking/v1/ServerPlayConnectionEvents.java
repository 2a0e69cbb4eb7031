// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Fired by the server when a player's play connection is ready and when it ends. */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
            listeners -> (handler, sender, server) -> { for (Join l : listeners) l.onPlayReady(handler, sender, server); });
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            listeners -> (handler, server) -> { for (Disconnect l : listeners) l.onPlayDisconnect(handler, server); });

    private ServerPlayConnectionEvents() {}

    /** The server end of one player's connection. */
    public static final class Handler {
        /**
         * Holds only the player, where Fabric passes the server's packet listener for that
         * connection.
         */
        public final ServerPlayer player;

        public Handler(ServerPlayer player) { this.player = player; }
    }

    @FunctionalInterface public interface Join { void onPlayReady(Handler handler, PacketSender sender, MinecraftServer server); }

    @FunctionalInterface public interface Disconnect { void onPlayDisconnect(Handler handler, MinecraftServer server); }
}
