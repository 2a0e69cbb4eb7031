// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A level keeps its blocks by position in chunks (a chunk loads when it is first reached), the block
 * entities their blocks create, its entities and its game time.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /** The registries, read from the built-in ones. */
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
        @SuppressWarnings("unchecked")
        @Override public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(key.identifier());
            if (registry == null) throw new IllegalStateException("Missing registry: " + key.identifier());
            return (Registry<T>) registry;
        }
    };

    protected final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    public RandomSource getRandom() { return random; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public DamageSources damageSources() { return damageSources; }
    public MinecraftServer getServer() { return null; }
    public HolderLookup.Provider registryAccess() { return REGISTRIES; }
    public RecipeManager recipeAccess() { return getServer() == null ? null : getServer().getRecipeManager(); }

    // ---- chunks ----

    /** The chunk, loading (creating) it when it is not loaded yet. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // An unloaded chunk is created empty here and onChunkLoaded runs once for it; Minecraft's
        // server loads it from disk or generates terrain.
        long key = ChunkPos.pack(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
            onChunkLoaded(chunk);
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The chunk when it is loaded, else null; never loads. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return hasChunk(chunkX, chunkZ) ? getChunk(chunkX, chunkZ) : null; }

    protected void onChunkLoaded(LevelChunk chunk) {}

    @Override public boolean hasChunk(int chunkX, int chunkZ) { return chunks.containsKey(ChunkPos.pack(chunkX, chunkZ)); }

    // ---- blocks ----

    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && worldBorder.isWithinBounds(pos); }

    @Override public BlockState getBlockState(BlockPos pos) {
        // Plain air here; Minecraft gives void air above or below the build height.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Sets the state through the chunk (which keeps, creates or removes the block entity), then lets
     * the six neighbours update their shape against it unless flag 16 (known shape) is given.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getChunkAt(pos).setBlockState(pos, state, flags);
        if (old == null) return false;
        // Only neighbour shapes update here; Minecraft also notifies neighbours under flag 1,
        // sends the change to clients under flag 2 and updates light.
        if ((flags & 16) == 0 && recursionLeft > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = pos.relative(direction);
                if (isOutsideBuildHeight(neighbourPos)) continue;
                BlockState neighbour = getBlockState(neighbourPos);
                BlockState updated = neighbour.updateShape(this, this, neighbourPos, direction.getOpposite(), pos, state, random);
                if (updated == neighbour) continue;
                if (updated.isAir() && !neighbour.isAir()) destroyBlock(neighbourPos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                else setBlock(neighbourPos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft - 1);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? 64 : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }

    /** Replaces the block by air (or its fluid), dropping its loot first when asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // The breaker is not given to the loot and no break effect plays here; Minecraft passes
        // the breaker and plays the break particles and sound.
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos));
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** True when a neighbouring block gives power: a redstone block beside this position. */
    public boolean hasNeighborSignal(BlockPos pos) {
        // Only a redstone block counts here; Minecraft asks each neighbour for its signal, so
        // levers, torches and powered wire count too.
        for (Direction direction : Direction.values()) {
            BlockState neighbour = getBlockState(pos.relative(direction));
            if (REDSTONE_BLOCK.equals(BuiltInRegistries.BLOCK.getKey(neighbour.getBlock()))) return true;
        }
        return false;
    }

    private static final Identifier REDSTONE_BLOCK = Identifier.withDefaultNamespace("redstone_block");

    public boolean containsAnyLiquid(AABB area) {
        for (BlockPos pos : positions(area)) if (!getFluidState(pos).isEmpty()) return true;
        return false;
    }

    public boolean noBlockCollision(Entity entity, AABB area) {
        for (BlockPos pos : positions(area)) {
            for (AABB box : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                if (box.move(pos).intersects(area)) return false;
            }
        }
        return true;
    }

    /**
     * Blocks only here; Minecraft's check also fails on solid entities such as boats and on the
     * world border.
     */
    public boolean noCollision(Entity entity) { return noBlockCollision(entity, entity.getBoundingBox()); }

    /** True when no entity stands inside the state's collision shape at pos. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        // Any entity obstructs here; Minecraft counts only entities that block building, so
        // dropped items do not.
        for (AABB box : state.getCollisionShape(this, pos).toAabbs()) {
            if (!getEntities(null, box.move(pos)).isEmpty()) return false;
        }
        return true;
    }

    private static List<BlockPos> positions(AABB area) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = (int) Math.floor(area.minX); x < Math.ceil(area.maxX); x++)
            for (int y = (int) Math.floor(area.minY); y < Math.ceil(area.maxY); y++)
                for (int z = (int) Math.floor(area.minZ); z < Math.ceil(area.maxZ); z++) out.add(new BlockPos(x, y, z));
        return out;
    }

    // Client sync, comparator and neighbour notifications, sounds and particles: plain.
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {}
    public void updateNeighborsAt(BlockPos pos, Block block, Object orientation) {}
    public void blockEntityChanged(BlockPos pos) {}
    public void levelEvent(int type, BlockPos pos, int data) {}
    public void playSound(Entity except, BlockPos pos, Object sound, SoundSource source, float volume, float pitch) {}
    public void addParticle(Object particle, double x, double y, double z, double dx, double dy, double dz) {}

    public boolean mayInteract(Entity entity, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    // ---- block entities ----

    /** Runs every block entity's ticker (from its block's getTicker) once. */
    public void tickBlockEntities() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            for (BlockEntity blockEntity : chunk.getBlockEntities()) {
                if (!blockEntity.isRemoved()) tick(blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(T blockEntity) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        BlockEntityTicker<T> ticker = state.getTicker(this, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** Entities living here now: removed ones and ones that moved to another level are dropped. */
    protected List<Entity> entities() {
        entities.removeIf(entity -> entity.isRemoved() || entity.level() != this);
        return entities;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entities()) if (entity instanceof Player player) out.add(player);
        return out;
    }

    /**
     * Spectators are included here; Minecraft's two-argument form leaves them out.
     */
    public List<Entity> getEntities(Entity except, AABB area) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities()) if (entity != except && entity.getBoundingBox().intersects(area)) out.add(entity);
        return out;
    }

    /**
     * Spectators match here too; Minecraft's default filter excludes them.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) { return getEntitiesOfClass(type, area, entity -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) out.add(type.cast(entity));
        }
        return out;
    }

}
