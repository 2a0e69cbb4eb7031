/*
 * Turns elapsed work ticks into rotation angles in radians and small offsets for the animated
 * parts, doubling the rate when speed is set.
 */
package pt.renrovel.machine;

public final class InfusionAnimation {
    public record Pose(float lower, float upper, float crystal, float motor, float bob, float pulse) {}

    public static Pose pose(double workTicks, boolean speed) {
        double time = Math.max(0.0, workTicks) * (speed ? 2.0 : 1.0);
        // One full turn takes 120 time units. The motor turns once every 30, and pulse swings
        // between 0.56 and 1.0 twice per turn.
        double fast = (time % 120.0) / 120.0 * Math.PI * 2.0;
        return new Pose(
                (float) fast,
                (float) -fast,
                (float) fast,
                (float) ((time % 30.0) / 30.0 * Math.PI * 2.0),
                (float) (Math.sin(fast) * 0.75 / 16.0),
                (float) (0.78 + 0.22 * Math.sin(fast * 2.0))
        );
    }

    private InfusionAnimation() {}
}
