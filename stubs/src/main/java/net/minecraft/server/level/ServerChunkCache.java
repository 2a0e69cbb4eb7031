// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The server level's chunks. A ticket loads every chunk within its radius and lasts its type's
 * timeout in ticks after it was last added (or until removed when the timeout is 0).
 */
public class ServerChunkCache {
    private record Ticket(TicketType type, ChunkPos pos, int radius) {}

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final Map<Ticket, Long> tickets = new HashMap<>();

    ServerChunkCache(ServerLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }

    public ChunkGenerator getGenerator() { return generator; }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.getChunkNow(chunkX, chunkZ); }
    public LevelChunk getChunk(int chunkX, int chunkZ) { return level.getChunk(chunkX, chunkZ); }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.put(new Ticket(type, pos, radius), type.timeout() > 0 ? level.getGameTime() + type.timeout() : Long.MAX_VALUE);
        // Loads every chunk of the square at once, unlike Minecraft, which loads ticketed chunks
        // later through its distance manager.
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) level.getChunk(pos.x() + x, pos.z() + z);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) { tickets.remove(new Ticket(type, pos, radius)); }

    void tick() { tickets.values().removeIf(expiry -> expiry <= level.getGameTime()); }
}
