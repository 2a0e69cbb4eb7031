/*
 * Moves fluid between two storages in two transactions. A probe extracts up to limit, offers it to
 * the target, and is closed without commit. The accepted amount is then moved for real only if
 * both sides handle exactly that amount again; otherwise nothing commits and the result is 0.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;

/** Bounded transactional fluid transfer between two independent storages. */
public final class FluidMoves {
	private FluidMoves() {
	}

	public static long move(Storage<FluidVariant> from, Storage<FluidVariant> to, FluidVariant fluid,
			long limit) {
		if (from == to || fluid.isBlank() || limit <= 0)
			return 0;
		long accepted;
		try (Transaction probe = Transaction.openOuter()) {
			long extracted = from.extract(fluid, limit, probe);
			accepted = to.insert(fluid, extracted, probe);
		}
		if (accepted == 0)
			return 0;
		try (Transaction tx = Transaction.openOuter()) {
			long extracted = from.extract(fluid, accepted, tx);
			if (extracted != accepted || to.insert(fluid, accepted, tx) != accepted)
				return 0;
			tx.commit();
			return accepted;
		}
	}
}
