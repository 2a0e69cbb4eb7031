// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Fired by a server level when a chunk is loaded (generated: new this time) or unloaded. */
public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (level, chunk, generated) -> { for (Load l : listeners) l.onChunkLoad(level, chunk, generated); });
    public static final Event<Unload> CHUNK_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            listeners -> (level, chunk) -> { for (Unload l : listeners) l.onChunkUnload(level, chunk); });

    private ServerChunkEvents() {}

    @FunctionalInterface public interface Load { void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated); }

    @FunctionalInterface public interface Unload { void onChunkUnload(ServerLevel level, LevelChunk chunk); }
}
