package pt.renrovel.energy;

import java.util.Objects;

/**
 * Moves energy between two buffers; the target never receives more than its
 * own reported insertion limit.
 */
public final class EnergyTransfer {
    private EnergyTransfer() {}

    /**
     * Both sides are simulated first, and then only the amount the target accepts is committed.
     * The result is the energy moved, at most the budget.
     */
    public static long move(EnergyBuffer source, EnergyBuffer target, long budget) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(target, "target");
        if (budget < 0) throw new IllegalArgumentException("budget must be non-negative");
        // Moving into the same buffer, or with no budget, does nothing.
        if (source == target || budget == 0) return 0L;
        long available = source.extract(budget, true);
        long accepted = target.receive(available, true);
        if (accepted == 0) return 0L;
        source.extract(accepted, false);
        target.receive(accepted, false);
        return accepted;
    }
}
