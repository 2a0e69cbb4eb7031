// Stand-in for Team Reborn Energy: written from this mod's calls; not the real class.
package team.reborn.energy.api;

import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public final class EnergyStorageUtil {
    private EnergyStorageUtil() {}

    /**
     * Moves what the source can give and the target accepts, up to maxAmount; all or nothing. A
     * null transaction makes the move open and commit its own.
     */
    public static long move(EnergyStorage from, EnergyStorage to, long maxAmount, TransactionContext transaction) {
        if (from == null || to == null) return 0;
        StoragePreconditions.notNegative(maxAmount);
        try (Transaction move = Transaction.openNested(transaction)) {
            long extractable;
            try (Transaction test = move.openNested()) {
                extractable = from.extract(maxAmount, test);
            }
            long accepted = to.insert(extractable, move);
            if (accepted > 0 && from.extract(accepted, move) == accepted) {
                move.commit();
                return accepted;
            }
        }
        return 0;
    }
}
