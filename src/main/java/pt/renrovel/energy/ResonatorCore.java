/*
 * Runs a generator fed from a counted queue of up to 64 fragments on top of the inherited
 * combustion logic. Each tick runs the parent with fuel available whenever the queue is non-empty,
 * and one fragment is removed only when a burn starts from empty and yields energy. A listener
 * hears the queue count on every change.
 */
package pt.renrovel.energy;

import java.util.Objects;
import java.util.function.IntConsumer;

import pt.renrovel.machine.MachineTier;

/** Resonator generator fed from a queued fuel inventory. */
public final class ResonatorCore extends CombustionCore {
    public static final long CAPACITY = 64_000, GENERATION_PER_TICK = 64, MAX_EXTRACTION = 256;
    public static final int TICKS_PER_FRAGMENT = 200, MAX_QUEUED_FUEL = 64;
    private int queuedFuel;
    private IntConsumer queueListener = count -> {};

    public ResonatorCore() { this(MachineTier.BASIC); }
    public ResonatorCore(MachineTier tier) { super(tier, GeneratorProfile.RESONANCE); }

    public int queuedFuel() { return queuedFuel; }
    /**
     * Rounds up: 100 remaining energy at a rate of 64 reports 2 ticks.
     */
    public int burnTicksRemaining() { return remainingFuelEnergy() == 0 ? 0
            : (remainingFuelEnergy() + generationRate() - 1) / generationRate(); }
    public void observeQueue(IntConsumer listener) { queueListener = Objects.requireNonNull(listener); queueListener.accept(queuedFuel); }

    public int insertFuel(int amount) {
        if (amount < 0) throw new IllegalArgumentException("amount must be non-negative");
        // Only what fits under 64 is accepted; the listener hears nothing when nothing was
        // accepted.
        int accepted = Math.min(amount, MAX_QUEUED_FUEL - queuedFuel);
        queuedFuel += accepted;
        if (accepted > 0) queueListener.accept(queuedFuel);
        return accepted;
    }
    public void restoreQueuedFuel(int amount) { queuedFuel = Math.clamp(amount, 0, MAX_QUEUED_FUEL); queueListener.accept(queuedFuel); }

    private long convert() {
        boolean starting = remainingFuelEnergy() == 0;
        long produced = super.tick(queuedFuel > 0);
        // Deducting only when a burn starts and yields energy means a start that produces nothing
        // consumes no fragment.
        if (produced > 0 && starting) { queuedFuel--; queueListener.accept(queuedFuel); }
        return produced;
    }

    /** Run one logical machine tick against the queued fragment inventory. */
    public boolean tick() { return convert() > 0; }

    @Override
    public long tick(boolean ignored) { return convert(); }

    public void restoreState(long stored, int queued, int burnTicks) {
        int ticks = Math.clamp(burnTicks, 0, TICKS_PER_FRAGMENT);
        // Burn ticks are clamped to one fragment and scaled by 64, so 150 ticks pass 9,600 against
        // 12,800; the current modules are kept.
        super.restoreState(stored, ticks * 64, ticks > 0 ? TICKS_PER_FRAGMENT * 64 : 0,
                upgrade(0), upgrade(1), upgrade(2), 64);
        restoreQueuedFuel(queued);
    }
}
