// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;

/** A level of the server: ticked by the server's tick loop, with its chunk tickets and saved data. */
public class ServerLevel extends Level implements WorldGenLevel {
    /** Blocks picked at random in each 16-high section of a loaded chunk each tick: the game's default random tick speed. */
    private static final int RANDOM_TICK_SPEED = 3;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final EndDragonFight dragonFight;
    /** Each entity here and the players that see it. */
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dragonFight = dimension.equals(END) ? new EndDragonFight() : null;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public GameRules getGameRules() { return server.getGameRules(); }
    /**
     * Always NORMAL here, whereas Minecraft returns the difficulty set for the world.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }
    public ServerTickRateManager tickRateManager() { return server.tickRateManager(); }
    public EndDragonFight getDragonFight() { return dragonFight; }
    /**
     * A fixed spawn at 0, 64, 0, whereas Minecraft reads the respawn point stored in the level
     * data.
     */
    public LevelData.RespawnData getRespawnData() { return new LevelData.RespawnData(new BlockPos(0, 64, 0)); }
    /** Night runs from 13000 to 23000 of each 24000-tick day. */
    public boolean isDarkOutside() { long time = getGameTime() % 24000L; return time >= 13000L && time < 23000L; }
    /**
     * True for any loaded chunk, whereas Minecraft also requires the chunk to be ticking with its
     * entities loaded.
     */
    public boolean isPositionTickingWithEntitiesLoaded(long chunkPos) { ChunkPos pos = ChunkPos.unpack(chunkPos); return hasChunk(pos.x(), pos.z()); }

    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1; }

    /**
     * Sends nothing and returns 0, whereas Minecraft sends the particles to nearby players and
     * returns how many players it sent them to.
     */
    public int sendParticles(Object particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : entities()) if (entity instanceof ServerPlayer player) out.add(player);
        return out;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    @Override protected void onChunkLoaded(LevelChunk chunk) { ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk, true); }

    /**
     * One level tick between START_LEVEL_TICK and END_LEVEL_TICK: game time +1, tickets age, random
     * ticks, entities tick and are tracked, then block entities tick.
     */
    public void tick() {
        ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(this);
        gameTime++;
        chunkSource.tick();
        tickRandomBlocks();
        for (Entity entity : new ArrayList<>(entities())) if (!entity.isRemoved() && entity.level() == this) entity.tick();
        trackEntities();
        tickBlockEntities();
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
    }

    /**
     * A player of this level within an entity's tracking range (in chunks, on each horizontal axis)
     * starts seeing it; leaving the range or the level, or the player's or the entity's removal, stops it.
     */
    private void trackEntities() {
        List<ServerPlayer> players = players();
        for (Entity entity : entities()) seenBy.computeIfAbsent(entity, e -> new HashSet<>());
        for (var tracked = seenBy.entrySet().iterator(); tracked.hasNext(); ) {
            var entry = tracked.next();
            Entity entity = entry.getKey();
            boolean here = !entity.isRemoved() && entity.level() == this;
            double range = entity.getType().clientTrackingRange() * 16.0;
            Predicate<ServerPlayer> sees = player -> here && player != entity && !player.isRemoved() && player.level() == this
                    && Math.abs(player.getX() - entity.getX()) <= range && Math.abs(player.getZ() - entity.getZ()) <= range;
            entry.getValue().removeIf(player -> {
                if (sees.test(player)) return false;
                entity.stopSeenByPlayer(player);
                return true;
            });
            for (ServerPlayer player : players) if (sees.test(player) && entry.getValue().add(player)) entity.startSeenByPlayer(player);
            if (!here) tracked.remove();
        }
    }

    /** In each section of each loaded chunk that holds a crop or a sapling, RANDOM_TICK_SPEED blocks picked at random get a random tick: crops and saplings grow on theirs. */
    private void tickRandomBlocks() {
        RandomSource random = getRandom();
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            if (!chunk.isRandomlyTicking()) continue;
            for (int y = getMinY(); y <= getMaxY(); y += 16)
                for (int i = 0; i < RANDOM_TICK_SPEED; i++) {
                    // Uses the fixed speed instead of the randomTickSpeed game rule, and only
                    // crops and saplings react, whereas Minecraft random-ticks every randomly
                    // ticking block and fluid.
                    BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + random.nextInt(16), y + random.nextInt(16), chunk.getPos().getMinBlockZ() + random.nextInt(16));
                    BlockState state = chunk.getBlockState(pos);
                    if (state.getBlock() instanceof CropBlock crop) crop.randomTick(state, this, pos, random);
                    else if (state.getBlock() instanceof SaplingBlock sapling) sapling.randomTick(state, this, pos, random);
                }
        }
    }
}
