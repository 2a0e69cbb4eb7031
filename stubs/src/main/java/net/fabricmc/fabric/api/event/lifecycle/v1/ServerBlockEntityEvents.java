// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Fired by a server level when a block entity joins it (placed or loaded) and when it leaves. */
public final class ServerBlockEntityEvents {
    public static final Event<Load> BLOCK_ENTITY_LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (blockEntity, level) -> { for (Load l : listeners) l.onLoad(blockEntity, level); });
    public static final Event<Unload> BLOCK_ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            listeners -> (blockEntity, level) -> { for (Unload l : listeners) l.onUnload(blockEntity, level); });

    private ServerBlockEntityEvents() {}

    @FunctionalInterface public interface Load { void onLoad(BlockEntity blockEntity, ServerLevel level); }

    @FunctionalInterface public interface Unload { void onUnload(BlockEntity blockEntity, ServerLevel level); }
}
