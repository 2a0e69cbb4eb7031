/*
 * Produces and draws deterministic arc bursts for a containment display. sample turns a clock,
 * seed, phase, size and particle setting into bursts, each a seven-point jagged line running from
 * an outer radius toward the centre, with an opacity. All of the randomness comes from hashing the
 * seed and cycle, so equal inputs give equal bursts. submit then draws every segment as three
 * nested square tubes with the lightning render type.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.phys.Vec3;

/** Deterministic, staggered containment discharges. */
public final class ContainmentArcs {
 	/**
 	 * Each lane starts a burst every PERIOD clock units. LIFETIME is longer, so a burst overlaps
 	 * the start of the next one.
 	 */
 	public static final int PERIOD = 12, LIFETIME = 16;
 
 	public record Burst(Vec3[] points, int rgb, float opacity) {}
 
 	private ContainmentArcs() {}

 	public static List<Burst> sample(final double clock, final long seed, final double phase, final double size,
									 final ParticleStatus particles) {
 		// There are no bursts below size 0.25 or on MINIMAL particles. DECREASED uses one lane;
 		// other settings use two.
 		if (size < 0.25D || particles == ParticleStatus.MINIMAL) return List.of();
 		final var bursts = new ArrayList<Burst>(3);
 		for (int lane = 0; lane < (particles == ParticleStatus.DECREASED ? 1 : 2); lane++) {
 			// The seed offset staggers machines and lane 1 is shifted by half a period. For
 			// example, clock 30, seed mod 12 = 5 and lane 1 give 41, which is cycle 3 at age 5.
 			final double shifted = clock + Math.floorMod(seed, PERIOD) + lane * PERIOD / 2.0D;
 			final long cycle = (long) Math.floor(shifted / PERIOD);
 			final double age = shifted - cycle * PERIOD;
 			// The second pass revives the previous cycle's burst at age + 12. It survives only
 			// while that stays under 16, that is, while age is below 4.
 			for (int previous = 0; previous < 2; previous++) {
				final double lived = age + previous * PERIOD;
				if (lived >= LIFETIME) continue;
				// Fades in over 2 units and out over the last 3. For example, lived 1 gives 0.5
				// and lived 14 gives 2/3.
				final double fade = Math.clamp(Math.min(lived / 2.0D, (LIFETIME - lived) / 3.0D), 0D, 1D);
				// Multiplies in a slight sine swell and a size factor that stops growing at about
				// size 0.714.
				final float opacity = (float) (0.9D * fade * (0.88D + 0.12D * Math.sin(Math.PI * lived / LIFETIME)) * Math.min
						(1D, size * 1.4D));
				// The negated test also rejects NaN.
				if (!(opacity >= 0.01D)) continue;
				// Lane 1 gets its own seed and the cross flag, which lays its arc in the
				// horizontal plane instead of the vertical.
				bursts.add(burst(seed + lane * 7146057691288625177L, cycle - previous, phase, size, lived,
								 opacity, lane == 1));
			}
 		}
		return List.copyOf(bursts);
 	}

 	private static Burst burst(final long seed, final long cycle, final double phase, final double size,
							   final double age, final float opacity, final boolean cross) {
 		// The shape hash, fixed per cycle, sets the angle. jitterSeed changes every 2 units of
 		// age, so the line reshapes in steps.
 		final long shape = mix(seed + cycle * 0x9E37_79B9_7F4A_7C15L);
 		final long jitterSeed = shape + (long) (age / 2.0D) * 0x27D4_EB2DL;
 		// The angle is one of eight 45 degree steps plus phase degrees.
 		final double angle = Math.floorMod(shape >>> 8, 8) * Math.PI / 4.0D + Math.toRadians(phase);
 		final double cos = Math.cos(angle), sin = Math.sin(angle), radius = cross ? 1.125D : 1.375D;
 		final Vec3 radial = cross ? new Vec3(cos, 0D, sin) : new Vec3(cos, sin, 0D), tangent = cross ? new Vec3(-sin,
				0D, cos) : new Vec3(-sin, cos, 0D), normal = cross ? new Vec3(0D, 1D, 0D) : new Vec3(0D, 0D, 1D);
 		final Vec3 center = new Vec3(3.5D, 3.5D, 3.5D);
 		// The arc starts at radius 1.375, or 1.125 when crossed, and ends at 0.65 * size from the
 		// centre.
 		final Vec3 start = center.add(radial.scale(radius)), end = center.add(radial.scale(0.65D * size));
 		final Vec3[] points = new Vec3[7];
 		for (int i = 0; i < points.length; i++) {
 			// The sin taper is zero at both ends, so the endpoints stay fixed. Offsets reach ±0.11
 			// along the tangent and ±0.045 along the normal.
 			final double t = i / 6.0D, taper = Math.sin(Math.PI * t);
 			final double jitter = noise(jitterSeed + i * 37L) * 0.11D * taper;
 			final double depth = noise(jitterSeed + i * 97L + 7L) * 0.045D * taper;
 			points[i] = start.lerp(end, t).add(tangent.scale(jitter)).add(normal.scale(depth));
 		}
 		return new Burst(points, cross ? 0xC9B9FA : 0xA9EAFF, opacity);
 	}

 	/**
 	 * Xor-shift and multiply rounds spread every input bit across the whole result.
 	 */
 	private static long mix(long x) {
 		x = (x ^ (x >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
 		x = (x ^ (x >>> 27)) * 0x94D0_49BB_1331_11EBL;
 		return x ^ (x >>> 31);
 	}

 	private static double noise(final long x) {
 		// The top 53 bits become a double in [0, 1), which is then mapped onto [-1, 1).
 		return ((mix(x) >>> 11) * 0x1.0p-53) * 2D - 1D;
 	}

	public static void submit(final List<Burst> bursts, final PoseStack pose, final SubmitNodeCollector queue) {
		if (bursts.isEmpty()) return;
		queue.submitCustomGeometry(pose, RenderTypes.lightning(), (matrix, out) -> {
			for (final Burst burst : bursts) for (int i = 0; i < burst.points.length - 1; i++) {
				final Vec3 a = burst.points[i];
				final Vec3 b = burst.points[i + 1];
				final Vec3 direction = b.subtract(a).normalize();
				// The vertical axis is avoided when the segment is nearly vertical, because a
				// near-parallel cross product would be degenerate.
				final Vec3 reference = Math.abs(direction.y) < 0.9D ? new Vec3(0D, 1D, 0D) : new Vec3(0D, 0D, 1D);
				final Vec3 edge = direction.cross(reference).normalize();
				final Vec3 other = direction.cross(edge).normalize();
				// Each later segment is 0.055 dimmer; segment 5 gets 0.725.
				final float taper = 1.0F - i * 0.055F;
				// The computed alpha goes into the top byte above the RGB.
				final int core = (int) (255F * burst.opacity * taper) << 24 | burst.rgb;
				final int glow = (int) (255F * burst.opacity * 0.28D * taper) << 24 | burst.rgb;
				final int center = (int) (255F * burst.opacity * 0.85D * taper) << 24 | 0xEAFFFF;
				// Three tubes are drawn: a bright thin centre, the core, and a faint wide glow,
				// with half-widths of 0.008, 0.024 and 0.060.
				tube(out, matrix, a, b, edge.scale(0.008D), other.scale(0.008D), center);
				tube(out, matrix, a, b, edge.scale(0.024D), other.scale(0.024D), core);
				tube(out, matrix, a, b, edge.scale(0.060D), other.scale(0.060D), glow);
			}
		});
	}

 	/**
 	 * Emits four side quads joining the square cross sections at a and b, with no end caps.
 	 */
 	private static void tube(final VertexConsumer out, final PoseStack.Pose pose, final Vec3 a, final Vec3 b,
							 final Vec3 edge, final Vec3 other, final int color) {
 		// The corners run in order around the square, so each consecutive pair forms one side.
 		final Vec3[] corners = {edge.scale(-1D).subtract(other), edge.subtract(other), edge.add(other),
				other.subtract(edge)};
 		for (int i = 0; i < 4; i++) {
 			final Vec3 first = corners[i], next = corners[(i + 1) % 4];
 			vertex(out, pose, a.add(first), color);
 			vertex(out, pose, a.add(next), color);
 			vertex(out, pose, b.add(next), color);
 			vertex(out, pose, b.add(first), color);
 		}
	}

	private static void vertex(final VertexConsumer out, final PoseStack.Pose pose, final Vec3 p, final int color) {
		out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(color);
	}
}
