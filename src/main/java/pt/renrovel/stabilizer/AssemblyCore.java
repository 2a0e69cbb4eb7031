/*
 * Tracks a timed assembly sequence: progress runs 0 to DURATION while direction is -1, 0 or 1.
 * validate and hold take the structure's completeness and loaded state, tick moves one step while
 * moving, and replay runs the sequence down to zero and then forward again.
 */
package pt.renrovel.stabilizer;

public final class AssemblyCore {
	public static final int DURATION = 240;

	private boolean established;
	private boolean paused;

	private int progress;
	private int direction;

	public int progress() {
		return progress;
	}

	public int direction() {
		return direction;
	}

	public boolean established() {
		return established;
	}

	public boolean paused() {
		return paused;
	}

	public boolean moving() {
		return established && !paused && direction != 0;
	}

	public boolean ready() {
		return established
			&& !paused
			&& progress == DURATION
			&& direction == 0;
	}

	public void validate(final boolean complete, final boolean loaded) {
		paused = !loaded;

		if (!loaded) {
			return;
		}

		if (!complete) {
			invalidate();
			return;
		}

		if (!established) {
			established = true;
			progress = 0;
			direction = 1;
		}
	}

	public void invalidate() {
		established = false;
		paused = false;
		progress = 0;
		direction = 0;
	}

	public void hold(final boolean loaded) {
		paused = !loaded;
	}

	/**
	 * Allowed only when fully assembled and idle; tick then counts down 240 steps, flips forward
	 * at 0 and counts back up, so a replay takes 480 ticks.
	 */
	public boolean replay() {
		if (!ready()) {
			return false;
		}

		direction = -1;
		return true;
	}

	public void tick() {
		if (!moving()) {
			return;
		}

		progress = Math.clamp(
			progress + direction,
			0,
			DURATION
		);

		if (direction < 0 && progress == 0) {
			direction = 1;
		} else if (direction > 0 && progress == DURATION) {
			direction = 0;
		}
	}

	public void restore(
		final boolean established,
		final int progress,
		final int direction
	) {
		this.established = established;
		this.progress = Math.clamp(
			progress,
			0,
			DURATION
		);
		this.direction = Math.clamp(
			direction,
			-1,
			1
		);
		paused = false;

		// An established core restored short of DURATION with direction 0 resumes forward, e.g.
		// progress 100 gets direction 1.
		if (!established) {
			invalidate();
		} else if (
			this.direction == 0
				&& this.progress < DURATION
		) {
			this.direction = 1;
		}
	}
}
