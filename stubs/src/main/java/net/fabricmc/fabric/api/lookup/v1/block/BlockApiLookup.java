// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.lookup.v1.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds an API (a storage) at a position for a context (usually the side asked). Block entities
 * of a registered type answer through their provider; when that gives null, the fallback (for
 * items: vanilla containers) is asked.
 */
public final class BlockApiLookup<A, C> {
    private final Map<BlockEntityType<?>, BiFunction<BlockEntity, C, A>> providers = new LinkedHashMap<>();
    private final BiFunction<BlockEntity, C, A> fallback;

    public BlockApiLookup(BiFunction<BlockEntity, C, A> fallback) { this.fallback = fallback; }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> void registerForBlockEntity(BiFunction<? super T, C, A> provider, BlockEntityType<T> type) {
        if (providers.putIfAbsent(type, (BiFunction<BlockEntity, C, A>) provider) != null)
            throw new IllegalStateException("A provider is already registered for " + type);
    }

    public A find(Level level, BlockPos pos, C context) { return find(level, pos, null, null, context); }

    public A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        // A position with no block entity gives null here without asking the fallback, while
        // Fabric's lookup still asks its block providers and fallback providers.
        if (blockEntity == null) return null;
        for (Map.Entry<BlockEntityType<?>, BiFunction<BlockEntity, C, A>> entry : providers.entrySet()) {
            if (!entry.getKey().isValid(state)) continue;
            A found = entry.getValue().apply(blockEntity, context);
            if (found != null) return found;
        }
        return fallback.apply(blockEntity, context);
    }
}
