// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's view of a level: in one process it reads the server level's chunks and game time. */
public class ClientLevel extends Level {
    private final Level source;

    public ClientLevel(Level source) {
        super(source.dimension(), true);
        this.source = source;
    }

    public Level source() { return source; }

    /**
     * Here read from the server level; Minecraft's keeps chunks the server sends.
     */
    @Override public LevelChunk getChunk(int chunkX, int chunkZ) { return source.getChunk(chunkX, chunkZ); }
    @Override public boolean hasChunk(int chunkX, int chunkZ) { return source.hasChunk(chunkX, chunkZ); }
    @Override public long getGameTime() { return source.getGameTime(); }
}
