/*
 * Computes per-bone offsets and rotations of the assembly animation at a tick. Each bone starts
 * displaced and eases to zero over its own tick window through ramp; bones not named here get an
 * all-zero Transform.
 */
package pt.renrovel.stabilizer;

public final class AssemblyPose {
	public record Transform(
		double x,
		double y,
		double z,
		double rx,
		double ry,
		double rz
	) {
	}

	private AssemblyPose() {
	}

	/**
	 * Smoothstep over the window from..to: 0 at or before from, 1 at or after to, 0.5 halfway,
	 * e.g. tick 32 in the window 10..54.
	 */
	public static double ramp(
		final double tick,
		final double from,
		final double to
	) {
		final var t = Math.clamp(
			(tick - from) / (to - from),
			0,
			1
		);

		return t * t * (3 - 2 * t);
	}

	public static Transform transform(
		final String bone,
		final double tick
	) {
		var x = 0D;
		var y = 0D;
		var z = 0D;
		var rx = 0D;
		var ry = 0D;
		var rz = 0D;

		if (
			bone.startsWith("base_")
				|| bone.startsWith("power_ports_")
				|| bone.equals("cold_port")
				|| bone.equals("hot_port")
		) {
			// Names starting base_ or power_ports_ must end in an integer row, otherwise parseInt
			// throws; both ports use row 6. Row n settles over ticks 4n to 4n+32, so base_2 and
			// power_ports_2 move together over 8..40.
			final var row = bone.startsWith("base_")
				? Integer.parseInt(bone.substring(5))
				: bone.startsWith("power_ports_")
				? Integer.parseInt(bone.substring(12))
				: 6;

			y = 3 * (1 - ramp(tick, row * 4, row * 4 + 32));
		} else if (bone.equals("frame")) {
			y = 3 * (1 - ramp(tick, 10, 55));
		} else if (bone.equals("crown") || bone.equals("coil_top")) {
			y = -4 * (1 - ramp(tick, 135, 215));
		} else if (bone.equals("coil_back")) {
			z = -2 * (1 - ramp(tick, 40, 130));
		} else if (bone.equals("glass_front")) {
			y = -8 * (1 - ramp(tick, 55, 165));
			z = 6 * (1 - ramp(tick, 55, 165));
		} else if (bone.equals("glass_left") || bone.equals("glass_right")) {
			final var t = 1 - ramp(tick, 65, 170);
			x = (bone.equals("glass_left") ? 4 : -4) * t;
			y = -8 * t;
		} else if (bone.equals("clamp_left") || bone.equals("clamp_right")) {
			x = (bone.equals("clamp_left") ? -6 : 6) * (1 - ramp(tick, 72, 144));
		} else if (bone.equals("ring_front")) {
			final var t = 1 - ramp(tick, 96, 210);
			y = -32 * t;
			rx = 90 * t;
			rz = -45 * (1 - ramp(tick, 170, 240));
		} else if (bone.equals("ring_cross")) {
			y = -30 * (1 - ramp(tick, 112, 220));
			ry = -90 * (1 - ramp(tick, 170, 240));
		}

		return new Transform(x, y, z, rx, ry, rz);
	}
}
