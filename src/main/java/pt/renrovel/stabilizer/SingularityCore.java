/*
 * Runs the core as a state machine over Mode: ignite starts IGNITING, which becomes RUNNING after
 * 200 ticks; stop or 20 consecutive threat ticks lead to STOPPING, then COOLING until heat reaches
 * AMBIENT and IDLE again, while unchecked instability ends in COLLAPSED. tick is the step
 * function: each loaded call clears gross, own and net, applies fault rules while visible, then
 * runs the mode's step. The reserve pays the field, and the output buffer receives generated
 * energy.
 */
package pt.renrovel.stabilizer;

import pt.renrovel.energy.EnergyBuffer;

public final class SingularityCore {
	public static final long RESERVE = 4_194_304L;
	public static final long GROSS = 32_768L;
	public static final long FIELD = 4_096L;
	public static final long NET = GROSS - FIELD;
	public static final long OUTPUT_CAPACITY = RESERVE;
	public static final long OUTPUT_LIMIT = GROSS;

	public static final int IGNITION_TICKS = 200;
	public static final int STOP_TICKS = 100;
	public static final int AMBIENT = 200;
	public static final int OPERATING = 12_000;
	public static final int MAX_HEAT = 24_000;
	public static final int FINAL_TICKS = 400;
	public static final int FAULT_GRACE = 20;
	public static final int PASSIVE_COOLING = 2;
	public static final int ACTIVE_COOLING = 100;

	public static final long SUPPRESSION_COST = RESERVE / 16L;

	public enum Mode {
		IDLE,
		IGNITING,
		RUNNING,
		STOPPING,
		COOLING,
		COLLAPSED
	}

	public enum Reason {
		NONE,
		MANUAL,
		REDSTONE,
		COOLANT,
		STRUCTURE,
		RESERVE,
		TRANSPORT,
		SUPPRESSION
	}

	private final EnergyBuffer output = new EnergyBuffer(
		OUTPUT_CAPACITY,
		OUTPUT_LIMIT,
		OUTPUT_LIMIT
	);

	private Mode mode = Mode.IDLE;
	private Reason reason = Reason.NONE;

	private int elapsed;
	private int heat = AMBIENT;
	private int formation;
	private int stability = 1_000;
	private int danger;
	private int faultTicks;

	private long reserve;
	private long phase;
	private long gross;
	private long own;
	private long net;

	public Mode mode() {
		return mode;
	}

	public Reason reason() {
		return reason;
	}

	public int elapsed() {
		return elapsed;
	}

	public int heat() {
		return heat;
	}

	public int formation() {
		return formation;
	}

	public long reserve() {
		return reserve;
	}

	public long phase() {
		return phase;
	}

	public long gross() {
		return gross;
	}

	public long own() {
		return own;
	}

	public long net() {
		return net;
	}

	public EnergyBuffer output() {
		return output;
	}

	/**
	 * True in any mode but IDLE or COLLAPSED, or in IDLE while above AMBIENT; a collapsed core
	 * counts as unlocked.
	 */
	public boolean locked() {
		return mode != Mode.COLLAPSED
			&& (mode != Mode.IDLE || heat > AMBIENT);
	}

	public boolean visible() {
		return mode == Mode.IGNITING
			|| mode == Mode.RUNNING
			|| mode == Mode.STOPPING;
	}

	public boolean needsCooling() {
		return locked();
	}

	/**
	 * reserve stays within 0..RESERVE, so this lies between 27,805,696 and 32,000,000, inside the
	 * range CommissioningCore.payStartup accepts.
	 */
	public long startupCost() {
		return CommissioningCore.STARTUP - reserve;
	}

	public boolean canIgnite() {
		return mode == Mode.IDLE && !locked();
	}

	public boolean ignite(final long initialPhase) {
		if (!canIgnite()) {
			return false;
		}

		reserve = RESERVE;
		faultTicks = 0;
		danger = 0;
		formation = 0;
		elapsed = 0;
		stability = 1_000;
		mode = Mode.IGNITING;
		reason = Reason.NONE;
		phase = Math.floorMod(initialPhase, 1_440);
		net = 0L;
		own = 0L;
		gross = 0L;

		return true;
	}

	public boolean stop(final Reason cause) {
		if (mode != Mode.IGNITING && mode != Mode.RUNNING) {
			return false;
		}

		mode = Mode.STOPPING;
		reason = cause;
		elapsed = 0;
		net = 0L;
		own = 0L;
		gross = 0L;

		return true;
	}

	/**
	 * Integer division: ignition speed is 6 at elapsed 0, 12 at 100, 17 at 199; stopping falls
	 * from 18 to 0, 9 at elapsed 50.
	 */
	public int speed() {
		return switch (mode) {
			case IGNITING -> 6 + (12 * elapsed / IGNITION_TICKS);
			case RUNNING -> 18;
			case STOPPING -> Math.max(
				0,
				18 * (STOP_TICKS - elapsed) / STOP_TICKS
			);

			default -> 0;
		};
	}

	public int stability() {
		return visible() ? stability : 0;
	}

	public int danger() {
		return danger;
	}

	public int faultTicks() {
		return faultTicks;
	}

	public int remaining() {
		return Math.max(0, FINAL_TICKS - danger);
	}

	/**
	 * From OPERATING this is (12,000 - 200) / 100 = 118 ticks with active cooling, 5,900 passive.
	 */
	public static int cooldownTicks(
		final int temperature,
		final boolean cooled
	) {
		var rate = cooled ? ACTIVE_COOLING : PASSIVE_COOLING;
		var delta = Math.clamp(temperature, AMBIENT, MAX_HEAT)
			- AMBIENT;

		return Math.ceilDiv(delta, rate);
	}

	/**
	 * Visible modes give 15 below 500 stability, 8 when fault-free at 900 or more, else 12;
	 * cooling gives 1..7 by remaining heat, e.g. heat 12,000 gives ceil(7 * 11,800 / 23,800) = 4.
	 */
	public int comparatorSignal() {
		if (visible()) {
			return stability < 500
				? 15
				: faultTicks <= 0 && stability >= 900
				? 8
				: 12;
		}

		if (mode == Mode.COOLING && heat > AMBIENT) {
			return Math.clamp(
				Math.ceilDiv(7 * (heat - AMBIENT), MAX_HEAT - AMBIENT),
				1,
				7
			);
		}

		return 0;
	}

	public boolean canSuppress(final boolean structure) {
		return visible()
			&& structure
			&& reserve >= SUPPRESSION_COST;
	}

	/**
	 * Skips the stop sequence and goes straight to COOLING for 262,144 reserve; heat, danger and
	 * stability stay as they are until cooling reaches AMBIENT.
	 */
	public boolean suppress(final boolean structure) {
		if (!canSuppress(structure)) {
			return false;
		}

		reserve -= SUPPRESSION_COST;
		mode = Mode.COOLING;
		reason = Reason.SUPPRESSION;
		elapsed = 0;
		formation = 0;
		net = 0L;
		own = 0L;
		gross = 0L;

		return true;
	}

	public void tick(
		final boolean loaded,
		final boolean structure,
		final boolean cooled
	) {
		if (!loaded) {
			return;
		}

		net = 0L;
		own = 0L;
		gross = 0L;

		var threat = !structure
			|| !cooled
			|| reserve < FIELD;

		// Threat priority for reason and stability loss is structure (3 per tick), then reserve
		// (10), then coolant (1). After 20 threat ticks stop is called, but in STOPPING it
		// refuses, so stability keeps falling: without structure it drops below 500 on the 167th
		// tick, and danger reaches 400 and collapses the core on the 566th.
		if (visible()) {
			faultTicks = threat
				? Math.min(FAULT_GRACE, faultTicks + 1)
				: 0;

			if (threat) {
				reason = !structure
					? Reason.STRUCTURE
					: reserve < FIELD
					? Reason.RESERVE
					: Reason.COOLANT;

				stability = Math.max(
					0,
					stability
						- (!structure
							? 3
							: reserve < FIELD
							? 10
							: 1)
				);

				if (!cooled) {
					heat = Math.min(MAX_HEAT, heat + 5);
				}

				if (faultTicks >= FAULT_GRACE) {
					stop(reason);
				}
			} else {
				stability = Math.min(1_000, stability + 2);

				if (
					mode == Mode.IGNITING
						|| mode == Mode.RUNNING
				) {
					reason = Reason.NONE;
				}
			}

			if (stability < 500) {
				danger = Math.min(FINAL_TICKS, danger + 1);
			}

			if (danger >= FINAL_TICKS) {
				mode = Mode.COLLAPSED;
				net = 0L;
				own = 0L;
				gross = 0L;

				return;
			}

			// Under a threat, ignition and running only pay the field and turn the phase. Because
			// this returns whenever reserve < FIELD, the IGNITING step below never takes the
			// reserve negative.
			if (
				threat
					&& (
					mode == Mode.IGNITING
						|| mode == Mode.RUNNING
				)
			) {
				var field = Math.min(reserve, FIELD);

				reserve -= field;
				own = field;
				phase = (phase + speed()) % 1_440;

				return;
			}
		}

		var speed = speed();

		phase = (phase + speed) % 1_440;

		switch (mode) {
			case IDLE -> {
				elapsed = 0;
			}

			// 200 ignition ticks cost 819,200 reserve while heat climbs 59 per tick from 200 to
			// 12,000.
			case IGNITING -> {
				reserve -= FIELD;
				own = FIELD;
				elapsed++;

				heat = Math.min(
					OPERATING,
					AMBIENT + (OPERATING - AMBIENT) * elapsed
						/ IGNITION_TICKS
				);

				// The singularity forms between ticks 60 and 180 of ignition.
				formation = (int) (1_000 * smooth((elapsed - 60) / 120.0));

				if (elapsed >= IGNITION_TICKS) {
					mode = Mode.RUNNING;
					elapsed = 0;
				}
			}

			// Refills the reserve by up to FIELD per tick out of the requested energy. After a
			// full ignition the reserve is 819,200 short, so for 200 ticks maintenance is 4,096
			// and generated 24,576; gross is 32,768 either way while stability is at least 900 and
			// the output has room. Stability 800 requests 22,937.
			case RUNNING -> {
				var maintenance = Math.min(
					FIELD,
					RESERVE - reserve
				);

				var requested = stability < 900
					? NET * stability / 1_000L
					: NET;

				var generated = Math.max(
					0L,
					requested - maintenance
				);

				generated = Math.min(
					generated,
					output.capacity() - output.stored()
				);

				gross = FIELD + maintenance + generated;
				own = FIELD;
				reserve += maintenance;
				net = output.receive(generated, false);
				heat = Math.max(
					OPERATING,
					heat
						- (cooled ? ACTIVE_COOLING : 0)
				);
			}

			// Stopping advances only on ticks with structure, coolant and a full FIELD paid, each
			// removing 100 heat; from 12,000 the 100 ticks leave 2,000, so the core moves to
			// COOLING.
			case STOPPING -> {
				var field = Math.min(reserve, FIELD);
				reserve -= field;
				own = field;

				if (structure && cooled && field == FIELD) {
					elapsed++;
					heat = Math.max(
						AMBIENT,
						heat - ACTIVE_COOLING
					);
				}

				if (elapsed >= STOP_TICKS) {
					mode = heat > AMBIENT
						? Mode.COOLING
						: Mode.IDLE;
					elapsed = 0;
				}
			}

			case COOLING -> {
				heat = Math.max(
					AMBIENT,
					heat
						- (cooled
							? ACTIVE_COOLING
							: PASSIVE_COOLING)
				);

				elapsed++;

				if (heat == AMBIENT) {
					mode = Mode.IDLE;
					faultTicks = 0;
					danger = 0;
					elapsed = 0;
					stability = 1_000;
				}
			}

			case COLLAPSED -> {
			}
		}
	}

	public double size() {
		return visualSize(0);
	}

	/**
	 * delta adds a fraction of a tick between steps; at delta 0 during ignition this equals
	 * formation / 1000 before its int truncation.
	 */
	public double visualSize(final double delta) {
		return switch (mode) {
			case IGNITING -> smooth((elapsed + delta - 60) / 120.0);

			case STOPPING -> formation / 1_000.0
				* (1 - smooth((elapsed + delta) / 100.0));

			case RUNNING -> 1;
			default -> 0;
		};
	}

	private static double smooth(final double value) {
		final var t = Math.clamp(value, 0.0, 1.0);

		return t * t * (3 - 2 * t);
	}

	/**
	 * Out-of-range mode and reason indices clamp to the first or last constant. Safety values are
	 * reset here, so restoreSafety must come after restore or it is undone. IDLE above AMBIENT
	 * becomes COOLING so the heat can fall.
	 */
	public void restore(
		final int mode,
		final int reason,
		final int elapsed,
		final int heat,
		final long reserve,
		final long output,
		final long phase,
		final int formation
	) {
		this.mode = Mode.values()[Math.clamp(
			mode,
			0,
			Mode.values().length - 1
		)];

		this.reason = Reason.values()[Math.clamp(
			reason,
			0,
			Reason.values().length - 1
		)];

		this.elapsed = Math.clamp(
			elapsed,
			0,
			this.mode == Mode.IGNITING
				? IGNITION_TICKS
				: this.mode == Mode.STOPPING
				? STOP_TICKS
				: Integer.MAX_VALUE
		);

		this.heat = Math.clamp(
			heat,
			AMBIENT,
			MAX_HEAT
		);

		this.reserve = Math.clamp(
			reserve,
			0L,
			RESERVE
		);

		this.output.restore(output);
		this.phase = Math.floorMod(phase, 1_440);
		net = 0L;
		own = 0L;
		gross = 0L;
		stability = 1_000;
		faultTicks = 0;
		danger = 0;

		this.formation = this.mode == Mode.RUNNING
			? 1_000
			: Math.clamp(
			formation,
			0,
			1_000
		);

		if (
			this.mode == Mode.IDLE
				&& this.heat > AMBIENT
		) {
			this.mode = Mode.COOLING;
		}
	}

	public void restoreSafety(
		final int stability,
		final int danger,
		final int faultTicks
	) {
		this.stability = Math.clamp(
			stability,
			0,
			1_000
		);

		this.danger = Math.clamp(
			danger,
			0,
			FINAL_TICKS
		);

		this.faultTicks = Math.clamp(
			faultTicks,
			0,
			FAULT_GRACE
		);
	}

	/**
	 * A collapsed core loses reserve and output and has its safety values reset; any other locked
	 * core keeps reserve, output, stability and danger and only drops to COOLING or IDLE. An
	 * unlocked core is left as is.
	 */
	public void transported() {
		if (mode == Mode.COLLAPSED) {
			reserve = 0L;
			output.restore(0L);
			formation = 0;
			mode = heat > AMBIENT
				? Mode.COOLING
				: Mode.IDLE;

			reason = Reason.TRANSPORT;
			faultTicks = 0;
			danger = 0;
			elapsed = 0;
			stability = 1_000;
		} else if (locked()) {
			mode = heat > AMBIENT
				? Mode.COOLING
				: Mode.IDLE;

			reason = Reason.TRANSPORT;
			elapsed = 0;
			net = 0L;
			own = 0L;
			gross = 0L;
		}
	}
}
