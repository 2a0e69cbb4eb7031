/*
 * Keeps, per level, a saved snapshot of each stabilizer reactor's core, keyed by controller
 * position and token, and drives the blast that follows once a reactor reaches COLLAPSED.
 * Controllers push their state in through update. Each tick, advance does one of three things for
 * each entry: it waits on a live controller, keeps simulating an orphaned core until it collapses,
 * or runs the blast. The blast does one entity damage pass, then clears a sphere of blocks in
 * slices bounded by a per-tick budget, saving its cursor so it resumes after reload. finish
 * notifies a matching controller and drops the entry.
 */
package pt.renrovel.stabilizer;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;

public final class StabilizerHazards extends SavedData {
    /**
     * The codec goes through the CompoundTag form, so read and write alone define the saved
     * layout.
     */
    public static final Codec<StabilizerHazards> CODEC = CompoundTag.CODEC.xmap(StabilizerHazards::read, StabilizerHazards::write);
    public static final SavedDataType<StabilizerHazards> TYPE = new SavedDataType<>(RenroVel.id("stabilizer_hazards"), StabilizerHazards::new, CODEC, null);

    /**
     * Blast progress lives here: cursor indexes the cube around the centre, detonating freezes the
     * entry against controller updates, entitiesDone makes the entity pass run once, and
     * destructive is fixed at detonation.
     */
    private static final class Entry {
        BlockPos pos; Direction facing;
        long token; SingularityCore core = new SingularityCore();
        int cursor; int radius; boolean detonating; boolean entitiesDone;
        boolean destructive;
        Entry(BlockPos p, Direction d, long t) { pos = p.immutable(); facing = d; token = t; }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Including the token means a controller rebuilt at the same spot with a new token gets a
     * separate entry.
     */
    private static String key(BlockPos p, long t) { return p.asLong() + ":" + t; }

    public static StabilizerHazards get(ServerLevel l) { return l.getDataStorage().computeIfAbsent(TYPE); }
    public int size() { return entries.size(); }

    public boolean containsRift(ServerLevel level, BlockPos position) {
        for (Entry entry : entries.values()) {
            if (entry.core.mode() != SingularityCore.Mode.RUNNING) continue;
            // 4096 is 64 squared, so only reactors within 64 blocks count.
            if (entry.pos.distSqr(position) > 4096) continue;
            // An entry alone is not enough: the loaded controller must still carry the same token,
            // be running and be formed.
            if (level.hasChunkAt(entry.pos)
                    && level.getBlockEntity(entry.pos) instanceof StabilizerControllerBlockEntity root
                    && root.token() == entry.token
                    && root.reactor().mode() == SingularityCore.Mode.RUNNING
                    && root.formed()) return true;
        }
        return false;
    }

    public boolean occupied(BlockPos position, long token) {
        // True only when an entry with a different token sits at that position; the caller's own
        // entry never counts.
        return entries.values().stream().anyMatch(entry -> entry.pos.equals(position) && entry.token != token);
    }

    /** Mirrors the controller's reactor state into its persistent entry. */
    public void update(StabilizerControllerBlockEntity root) {
        String k = key(root.getBlockPos(), root.token());
        Entry current = entries.get(k);
        if (root.reactor().mode() == SingularityCore.Mode.COLLAPSED && root.collapseComplete()) {
            if (entries.remove(k) != null) setDirty();
            return;
        }
        // Once detonating, the blast owns the entry, so controller updates cannot overwrite its
        // radius or cursor.
        if (current != null && current.detonating) return;
        // A hidden reactor that has not collapsed is not tracked.
        if (!root.reactor().visible() && root.reactor().mode() != SingularityCore.Mode.COLLAPSED) {
            if (entries.remove(k) != null) setDirty();
            return;
        }
        Entry e = entries.computeIfAbsent(k, unused -> new Entry(root.getBlockPos(), root.facing(), root.token()));
        // Copying through writeCore and readCore gives the entry its own core snapshot rather than
        // sharing the controller's.
        readCore(e.core, writeCore(root.reactor()));
        setDirty();
    }

    public static CompoundTag writeCore(SingularityCore c) {
        CompoundTag t = new CompoundTag();
        // Enums are stored as ordinals, so reordering SingularityCore's enums changes the meaning
        // of saved data.
        t.putInt("mode", c.mode().ordinal()); t.putInt("reason", c.reason().ordinal());
        t.putInt("elapsed", c.elapsed()); t.putInt("heat", c.heat()); t.putLong("reserve", c.reserve());
        t.putLong("output", c.output().stored()); t.putLong("phase", c.phase()); t.putInt("formation", c.formation());
        t.putInt("stability", c.stability()); t.putInt("danger", c.danger()); t.putInt("fault_ticks", c.faultTicks());
        return t;
    }

    public static void readCore(SingularityCore c, CompoundTag t) {
        // Missing keys fall back to ambient heat, stability 1000 and zeros elsewhere.
        c.restore(t.getIntOr("mode", 0), t.getIntOr("reason", 0), t.getIntOr("elapsed", 0),
                t.getIntOr("heat", SingularityCore.AMBIENT), t.getLongOr("reserve", 0), t.getLongOr("output", 0),
                t.getLongOr("phase", 0), t.getIntOr("formation", 0));
        c.restoreSafety(t.getIntOr("stability", 1000), t.getIntOr("danger", 0), t.getIntOr("fault_ticks", 0));
    }

    public CompoundTag write() {
        CompoundTag t = new CompoundTag(); ListTag list = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag n = writeCore(e.core);
            n.putLong("pos", e.pos.asLong()); n.putLong("token", e.token); n.putInt("facing", e.facing.ordinal());
            n.putInt("cursor", e.cursor); n.putInt("radius", e.radius); n.putBoolean("detonating", e.detonating);
            n.putBoolean("entities_done", e.entitiesDone); n.putBoolean("destructive", e.destructive); list.add(n);
        }
        t.put("entries", list); return t;
    }

    public static StabilizerHazards read(CompoundTag t) {
        StabilizerHazards out = new StabilizerHazards();
        for (Tag tag : t.getListOrEmpty("entries")) if (tag instanceof CompoundTag n) {
            // Direction.values() is DOWN, UP, NORTH, SOUTH, WEST, EAST, so clamping to 2..5 always
            // yields a horizontal facing, defaulting to north.
            Direction face = Direction.values()[Math.clamp(n.getIntOr("facing", 2), 2, 5)];
            Entry e = new Entry(BlockPos.of(n.getLongOr("pos", 0L)), face, n.getLongOr("token", 0L));
            // The radius is held to 16..32 and the cursor to the cube's cell count; radius 32
            // gives 65³ = 274625.
            readCore(e.core, n); e.radius = Math.clamp(n.getIntOr("radius", 32), 16, 32);
            e.cursor = Math.clamp(n.getIntOr("cursor", 0), 0, (e.radius * 2 + 1) * (e.radius * 2 + 1) * (e.radius * 2 + 1));
            e.detonating = n.getBooleanOr("detonating", false); e.entitiesDone = n.getBooleanOr("entities_done", false);
            e.destructive = n.getBooleanOr("destructive", true);
            out.entries.put(key(e.pos, e.token), e);
        }
        return out;
    }

    public static void tick(ServerLevel level) { get(level).advance(level); }

    public void advance(ServerLevel level) { advance(level, StabilizerSafety.settings); }

    public void advance(ServerLevel level, StabilizerSafety.Settings settings) {
        // One budget serves every entry this tick, so entries earlier in insertion order can use
        // it all up.
        int budget = settings.blocksPerTick();
        // The loop iterates a copy because finish and removal change the map mid-loop.
        for (Entry e : new ArrayList<>(entries.values())) {
            if (!StabilizerStructure.simulationReady(level, e.pos, e.facing)) continue;
            if (!e.detonating) {
                BlockEntity be = level.getBlockEntity(e.pos);
                if (be instanceof StabilizerControllerBlockEntity root && root.token() == e.token) {
                    if (root.reactor().mode() != SingularityCore.Mode.COLLAPSED) continue;
                } else {
                    // A controller block without its block entity yet, or a chunk not ticking
                    // entities, means waiting rather than treating the reactor as orphaned.
                    if (be == null && level.getBlockState(e.pos).is(StabilizerBlocks.CONTROLLER)
                            || !level.isPositionTickingWithEntitiesLoaded(ChunkPos.pack(e.pos))) continue;
                    // Orphaned reactor: keep simulating it until it collapses on its own
                    e.core.tick(true, false, false); setDirty();
                    if (e.core.mode() != SingularityCore.Mode.COLLAPSED) continue;
                }
                // Radius and destructiveness are fixed here and saved, so a later settings change
                // cannot resize a running blast.
                e.detonating = true; e.radius = settings.radius(); e.destructive = settings.destructive()
                        && level.getGameRules().get(GameRules.TNT_EXPLODES); setDirty();
                if (be instanceof StabilizerControllerBlockEntity root && root.token() == e.token)
                    root.collapse();
            }
            BlockEntity owner = level.getBlockEntity(e.pos);
            if (owner instanceof StabilizerControllerBlockEntity root && root.token() == e.token) {
                // A controller that already finished its own collapse ends the entry without a
                // blast.
                if (root.collapseComplete()) { entries.remove(key(e.pos, e.token)); setDirty(); continue; }
                if (root.reactor().mode() != SingularityCore.Mode.COLLAPSED) root.collapse();
            }
            Direction back = e.facing.getOpposite();
            // The blast centres 3 blocks up and 3 behind the controller, the middle of the 7x7x7
            // structure; facing north, back is south (+z), so the centre is pos + (0, 3, 3).
            BlockPos center = e.pos.offset(back.getStepX() * 3, 3, back.getStepZ() * 3);
            Vec3 v = Vec3.atCenterOf(center);
            // Rechecked every tick: turning off destruction or TNT_EXPLODES mid-blast makes it
            // finish on the next step.
            boolean damage = e.destructive && settings.destructive()
                    && level.getGameRules().get(GameRules.TNT_EXPLODES);
            // A damaging blast waits until every chunk under its radius is loaded and ticking.
            if (damage && !blastLoaded(level, center, e.radius)) continue;
            // The explosion is never detonated; it only serves as the damage source and as context
            // for onExplosionHit.
            ServerExplosion explosion = new ServerExplosion(
                    level, null, null, null, v, e.radius, false, Explosion.BlockInteraction.DESTROY);
            // The flag is set before the effects, so the flash, sound and entity damage happen
            // once, even across reloads.
            if (!e.entitiesDone) { e.entitiesDone = true; setDirty();
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, v.x, v.y, v.z, 1, 0, 0, 0, 0);
                level.playSound(null, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 4F, 0.7F);
                if (damage) for (Entity entity : level.getEntities(null, new AABB(center).inflate(e.radius))) {
                    double distance = entity.position().distanceTo(v);
                    // Damage falls linearly with distance: radius 32 at distance 8 gives 80 × 0.75
                    // = 60, and it reaches 0 at the edge.
                    if (distance <= e.radius && StabilizerSafety.ALLOW_COLLAPSE.invoker().allow(level, entity.blockPosition()))
                        entity.hurtServer(level, level.damageSources().explosion(explosion),
                                (float) (80.0 * (1.0 - distance / e.radius)));
                }
            }
            if (!damage) { finish(level, e); continue; }
            int edge = e.radius * 2 + 1, total = edge * edge * edge;
            while (budget > 0 && e.cursor < total) {
                int index = e.cursor++; budget--;
                // The index runs x fastest, then z, then y; with radius 16 (edge 33), index 1090
                // gives x = 1 − 16 = −15, z = 0 − 16 = −16 and y = 1 − 16 = −15.
                int x = index % edge - e.radius, z = (index / edge) % edge - e.radius,
                        y = index / (edge * edge) - e.radius;
                // Corners of the cube outside the sphere are skipped but still consume budget.
                if (x * x + y * y + z * z > e.radius * e.radius) continue;
                BlockPos p = center.offset(x, y, z);
                if (p.getY() < level.getMinY() || p.getY() >= level.getMinY() + level.getHeight()) continue;
                BlockState state = level.getBlockState(p);
                // Air, unbreakable blocks, blocks with resistance of at least 3.6 million, and
                // positions vetoed by ALLOW_COLLAPSE are left alone.
                if (state.isAir() || state.getDestroySpeed(level, p) < 0
                        || state.getBlock().getExplosionResistance() >= 3_600_000F
                        || !StabilizerSafety.ALLOW_COLLAPSE.invoker().allow(level, p)) continue;
                // TNT is removed without going through onExplosionHit; other blocks take the hit
                // with a drop consumer that discards every item.
                if (state.is(Blocks.TNT)) level.removeBlock(p, false);
                else state.onExplosionHit(level, p, explosion, (stack, at) -> {});
            }
            setDirty();
            if (e.cursor >= total) finish(level, e);
        }
    }

    private void finish(ServerLevel level, Entry e) {
        // The controller is told to finish only if its token still matches; the entry is removed
        // either way.
        BlockEntity owner = level.getBlockEntity(e.pos);
        if (owner instanceof StabilizerControllerBlockEntity root && root.token() == e.token)
            root.finishCollapse();
        entries.remove(key(e.pos, e.token)); setDirty();
    }

    private static boolean blastLoaded(ServerLevel l, BlockPos p, int r) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding down for
        // negatives, and the loop covers every chunk in the blast's square footprint.
        for (int x = (p.getX() - r) >> 4; x <= (p.getX() + r) >> 4; x++)
            for (int z = (p.getZ() - r) >> 4; z <= (p.getZ() + r) >> 4; z++)
                if (!l.hasChunk(x, z) || !l.isPositionTickingWithEntitiesLoaded(ChunkPos.pack(x, z))) return false;
        return true;
    }
}
