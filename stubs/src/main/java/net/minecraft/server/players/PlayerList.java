// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerPlayer;

/** The online players, in joining order. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** Joins a player: it is listed and added to the level it stands in. */
    public void placeNewPlayer(ServerPlayer player) {
        // Only lists and adds the player, whereas Minecraft also loads its saved data and sends
        // join packets.
        if (!players.contains(player)) players.add(player);
        player.level().addFreshEntity(player);
    }

    /** The player leaves: Fabric's DISCONNECT fires first, then it is unlisted and removed from its level. */
    public void remove(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerPlayConnectionEvents.Handler(player), player.getServer());
        players.remove(player);
        player.discard();
    }
}
