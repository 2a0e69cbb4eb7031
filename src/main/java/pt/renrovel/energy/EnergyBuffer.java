/*
 * Stores energy as a long, with separate per-call limits for receiving and extracting. Callers can
 * simulate a transfer first and then commit it, as EnergyTransfer does. An infinite source reports
 * itself as always full, accepts nothing and never drains.
 */
package pt.renrovel.energy;

/**
 * Bounded, transaction-free energy buffer.
 */
public final class EnergyBuffer {
    private final long capacity;
    private final long maxReceive;
    private final long maxExtract;
    private final boolean infinite;
    private long stored;

    public EnergyBuffer(long capacity, long maxReceive, long maxExtract) {
        this(capacity, maxReceive, maxExtract, false);
    }

    private EnergyBuffer(long capacity, long maxReceive, long maxExtract, boolean infinite) {
        requireNonNegative(capacity, "capacity");
        requireNonNegative(maxReceive, "maxReceive");
        requireNonNegative(maxExtract, "maxExtract");
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.maxExtract = maxExtract;
        this.infinite = infinite;
        // An infinite buffer starts full at its display capacity and stays there.
        if (infinite) this.stored = capacity;
    }

    public static EnergyBuffer infiniteSource(long displayCapacity, long output) {
        return new EnergyBuffer(displayCapacity, 0L, output, true);
    }

    public long capacity() { return capacity; }
    public long stored() { return stored; }
    public long maxReceive() { return maxReceive; }
    public long maxExtract() { return maxExtract; }

    public long receive(long requested, boolean simulate) {
        requireNonNegative(requested, "requested");
        // With capacity 1000, 900 stored, maxReceive 256 and a request of 500, the call accepts
        // min(500, 256, 100) = 100.
        long accepted = Math.min(Math.min(requested, maxReceive), capacity - stored);
        if (!simulate) stored += accepted;
        return accepted;
    }

    public long extract(long requested, boolean simulate) {
        requireNonNegative(requested, "requested");
        long extracted = Math.min(Math.min(requested, maxExtract), stored);
        // An infinite source reports the extracted amount but keeps its stored value unchanged.
        if (!simulate && !infinite) stored -= extracted;
        return extracted;
    }

    public void restore(long savedAmount) {
        // Saved amounts are clamped into 0 to capacity, and an infinite source ignores the saved
        // value.
        stored = infinite ? capacity : Math.clamp(savedAmount, 0L, capacity);
    }

    private static void requireNonNegative(long value, String name) {
        if (value < 0) throw new IllegalArgumentException(name + " must be non-negative");
    }
}
