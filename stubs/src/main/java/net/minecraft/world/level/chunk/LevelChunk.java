// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A loaded 16x16 column: its block states and the block entities those blocks created. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<BlockEntity> blockEntities = new Long2ObjectLinkedOpenHashMap<>();
    private int randomlyTicking;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    /** Loaded chunks tick blocks and entities. */
    public FullChunkStatus getFullStatus() { return FullChunkStatus.ENTITY_TICKING; }
    /** True while a block here takes random ticks (a crop or a sapling). */
    public boolean isRandomlyTicking() { return randomlyTicking > 0; }
    /**
     * Only crops and saplings count here; Minecraft counts every state that takes random ticks,
     * such as grass or leaves.
     */
    private static boolean ticksRandomly(BlockState state) { return state.getBlock() instanceof CropBlock || state.getBlock() instanceof SaplingBlock; }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    public List<BlockEntity> getBlockEntities() { return new ArrayList<>(blockEntities.values()); }

    /**
     * Sets the state and returns the previous one, or null when nothing changed. When the block
     * changes, the old block entity runs preRemoveSideEffects (server only, while the old block is
     * still in place) and is removed; the new block's entity is created. When the block stays, its
     * block entity is kept and gets the new state. On the server, Fabric's block entity unload and
     * load events fire for the entity removed and the one created.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // The flags are read nowhere, and the new state's onPlace is never called, whereas
        // Minecraft's chunk runs onPlace on the server.
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity existing = blockEntities.get(key);
        if (existing != null && (blockChanged || !state.hasBlockEntity())) {
            if (!level.isClientSide()) existing.preRemoveSideEffects(pos, old);
            existing.setRemoved();
            if (level instanceof ServerLevel server) ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.invoker().onUnload(existing, server);
            blockEntities.remove(key);
            existing = null;
        }
        if (state.isAir()) states.remove(key); else states.put(key, state);
        if (ticksRandomly(old) != ticksRandomly(state)) randomlyTicking += ticksRandomly(state) ? 1 : -1;
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock block) {
            BlockEntity created = block.newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(level);
                blockEntities.put(key, created);
                if (level instanceof ServerLevel server) ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(created, server);
            }
        }
        return old;
    }

    /** The y of the highest non-air block in the column (local x, z), or minY - 1 for an empty one. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        // The type is ignored, so every type counts any non-air block, whereas Minecraft's
        // heightmaps such as MOTION_BLOCKING skip some blocks.
        int x = (pos.x() << 4) + (localX & 15), z = (pos.z() << 4) + (localZ & 15);
        for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y;
        }
        return level.getMinY() - 1;
    }
}
