/*
 * Runs the energy side of a mixer, which pays 160 per tick for 400 ticks and then waits for
 * complete, or a cooler, which pays 32 per tick with no progress.
 */
package pt.renrovel.energy;

/** Deterministic battery logic for the Mixer and Cooling Chamber. */
public final class ThermalProcessCore {
    public static final int MIX_TICKS = 400, MIX_QF = 160, COOL_QF = 32;
    private final boolean mixer; private final EnergyBuffer energy = new EnergyBuffer(64_000, 512, 160); private int progress;

    public ThermalProcessCore(boolean mixer) { this.mixer = mixer; }
    public EnergyBuffer energy() { return energy; }
    public int progress() { return progress; }
    public int cost() { return mixer ? MIX_QF : COOL_QF; }
    /**
     * A finished mix blocks further ticks until complete resets progress.
     */
    public boolean ready() { return mixer && progress == MIX_TICKS; }
    public long tick(boolean possible) {
        if (!possible || energy.stored() < cost() || ready()) return 0L;
        long spent = energy.extract(cost(), false); if (mixer) progress++; return spent;
    }
    public void complete() { if (!ready()) throw new IllegalStateException("unfinished recipe"); progress = 0; }
    public void restore(long stored, int progress) { energy.restore(stored); this.progress = mixer ? Math.clamp(progress, 0, MIX_TICKS) : 0; }
}
