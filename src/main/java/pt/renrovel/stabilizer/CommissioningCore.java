/*
 * Holds the energy and test state for commissioning. The buffer fills until charged, testing
 * spends COST per worked tick to build proof, and payStartup withdraws the startup cost and clears
 * charging, testing and proof. proof counts consecutive worked ticks; interrupted, turning testing
 * off and restore also zero it.
 */
package pt.renrovel.stabilizer;

import pt.renrovel.energy.EnergyBuffer;

public final class CommissioningCore {
	public static final long STARTUP = 32_000_000L;
	public static final long AUXILIARY = 64_000L;
	public static final long INPUT = 8_192L;
	public static final long COST = 64L;

	public static final int PROOF_TICKS = 100;

	private final EnergyBuffer energy = new EnergyBuffer(
		STARTUP + AUXILIARY,
		INPUT,
		STARTUP
	);

	private boolean charging;
	private boolean testing;
	private int proof;
	private long phase;

	public EnergyBuffer energy() {
		return energy;
	}

	public boolean charging() {
		return charging;
	}

	public boolean testing() {
		return testing;
	}

	public void setCharging(final boolean value) {
		charging = value;
	}

	public void setTesting(final boolean value) {
		testing = value;

		if (!value) {
			proof = 0;
		}
	}

	public int proof() {
		return proof;
	}

	public long phase() {
		return phase;
	}

	public boolean charged() {
		return energy.stored() >= STARTUP;
	}

	public boolean payStartup(final long cost) {
		if (cost < 0 || cost > STARTUP) {
			throw new IllegalArgumentException("startup cost");
		}

		// The call passing true must return the full cost before the call passing false is made;
		// with too little stored, every field here stays unchanged.
		if (energy.extract(cost, true) != cost) {
			return false;
		}

		energy.extract(cost, false);
		testing = false;
		charging = false;
		proof = 0;

		return true;
	}

	public void setPhase(final long phase) {
		this.phase = Math.floorMod(phase, 360);
	}

	public boolean qualified() {
		return testing && proof == PROOF_TICKS;
	}

	public boolean canWork() {
		return testing && energy.stored() >= COST;
	}

	/**
	 * Each call spends 64, adds a proof tick and turns the phase 6 degrees, so qualifying takes
	 * 100 calls and 6,400 energy. Phase stays in 0..359 because setPhase and restore floorMod it,
	 * e.g. -30 becomes 330.
	 */
	public boolean worked() {
		if (!canWork()) {
			return false;
		}

		energy.extract(COST, false);
		proof = Math.min(PROOF_TICKS, proof + 1);
		phase = (phase + 6) % 360;

		return true;
	}

	public void interrupted() {
		proof = 0;
	}

	public void restore(
		final long stored,
		final boolean charging,
		final boolean testing,
		final long phase
	) {
		energy.restore(stored);
		this.charging = charging;
		this.testing = testing;
		this.phase = Math.floorMod(phase, 360);
		proof = 0;
	}
}
