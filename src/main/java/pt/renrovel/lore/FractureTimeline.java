/*
 * Keeps one world-wide clock that starts the first time the End's dragon fight reports a killed
 * dragon. From overworld game time it works out which dimensions may open rifts and which intruder
 * cycle is current. observeDragon fixes the origin once; elapsed, allowsRifts and cycle read it;
 * start and finish record which intruder holds the latest cycle and whether one was defeated. Each
 * mutator calls setDirty so the change is saved, and CODEC converts the state to and from a
 * CompoundTag.
 */
package pt.renrovel.lore;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import pt.renrovel.RenroVel;

/**
 * World-wide fracture chronology, saved on the overworld: when the dragon first fell,
 * the last cycle that brought an intruder, whether one was defeated, and which intruder
 * is currently active.
 */
public final class FractureTimeline extends SavedData {
    /**
     * Game ticks per day. SPREAD is three of these, and CYCLE is 72,000 + 4 × 24,000 = 168,000
     * ticks, seven days.
     */
    public static final long DAY = 24_000L;
    /** Three overworld days before rifts spread beyond the End. */
    static final long SPREAD = 72_000L;
    /** One intruder cycle every 7 days. */
    static final long CYCLE = SPREAD + 4 * DAY;

    /**
     * Saving goes through write and loading through read, so both must agree on the tag keys.
     */
    static final Codec<FractureTimeline> CODEC = CompoundTag.CODEC.xmap(FractureTimeline::read, FractureTimeline::write);
    /**
     * A fresh world gets the no-argument constructor's state, with origin still -1.
     */
    private static final SavedDataType<FractureTimeline> TYPE =
            new SavedDataType<>(RenroVel.id("fracture_timeline"), FractureTimeline::new, CODEC, null);

    /**
     * Negative means no dragon kill has been observed yet, and every query treats it as "not
     * started".
     */
    private long origin = -1L;
    /**
     * Starts at 0, so cycle 0 is never due and the first intruder can only arrive in cycle 1, at
     * 168,000 ticks elapsed.
     */
    private long lastCycle;
    private boolean victory;
    private UUID active;

    public static FractureTimeline get(MinecraftServer server) {
        // The data is held by the overworld's storage, so every dimension shares one instance,
        // created on first access.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Starts the timeline once the dragon has been killed; later calls keep the first origin. */
    static void observeDragon(MinecraftServer server) {
        ServerLevel end = server.getLevel(Level.END);
        // Does nothing if the End is not loaded, has no dragon fight, or its dragon was never
        // killed; the origin is then taken from overworld time.
        if (end == null || end.getDragonFight() == null || !end.getDragonFight().hasPreviouslyKilledDragon()) return;
        get(server).begin(server.overworld().getGameTime());
    }

    void begin(long now) {
        // Only the first call sets the origin.
        if (origin >= 0) return;
        origin = now;
        setDirty();
    }

    long elapsed(long now) {
        // Returns -1 before the start, and 0 rather than a negative value if now is earlier than
        // the origin.
        return origin < 0 ? -1 : Math.max(0L, now - origin);
    }

    boolean allowsRifts(ResourceKey<Level> dimension, long now) {
        long elapsed = elapsed(now);
        // The End opens as soon as the timeline starts, and the Nether and overworld open only
        // from SPREAD onward. At 50,000 ticks elapsed only the End qualifies; at 80,000 all three
        // do; other dimensions never do.
        return elapsed >= 0 && (dimension.equals(Level.END)
                || elapsed >= SPREAD && (dimension.equals(Level.NETHER) || dimension.equals(Level.OVERWORLD)));
    }

    long cycle(long now) {
        // Before the start, -1 is clamped to 0, giving cycle 0. At 400,000 ticks elapsed: 400,000
        // / 168,000 = cycle 2.
        return Math.max(0L, elapsed(now)) / CYCLE;
    }

    public boolean hasVictory() {
        return victory;
    }

    boolean due(long cycle) {
        // The comparison is strict, so once start records a cycle, that same cycle is no longer
        // due.
        return cycle > lastCycle;
    }

    UUID active() {
        return active;
    }

    boolean owns(UUID entity) {
        // Objects.equals lets a null active value be compared without error.
        return Objects.equals(active, entity);
    }

    void start(long cycle, UUID entity) {
        // Overwrites the previous active intruder; the caller deals with the old entity.
        lastCycle = cycle;
        active = entity;
        setDirty();
    }

    boolean finish(UUID entity, boolean defeated) {
        if (!owns(entity)) return false;
        active = null;
        // Victory only accumulates: once a defeat has been recorded it stays true.
        victory |= defeated;
        setDirty();
        return true;
    }

    private CompoundTag write() {
        CompoundTag data = new CompoundTag();
        data.putLong("origin", origin);
        data.putLong("lastCycle", lastCycle);
        data.putBoolean("victory", victory);
        // Written only when an intruder is active; read leaves active null when the key is
        // missing.
        if (active != null) data.putString("active", active.toString());
        return data;
    }

    private static FractureTimeline read(CompoundTag data) {
        FractureTimeline state = new FractureTimeline();
        state.origin = data.getLongOr("origin", -1L);
        // A missing origin loads as -1 (not started), and lastCycle is clamped to be non-negative.
        state.lastCycle = Math.max(0L, data.getLongOr("lastCycle", 0L));
        state.victory = data.getBooleanOr("victory", false);
        // A string that is not a valid UUID is ignored, leaving active null.
        data.getString("active").ifPresent(id -> {
            try {
                state.active = UUID.fromString(id);
            } catch (IllegalArgumentException ignored) {
            }
        });
        return state;
    }
}
