/*
 * Spreads structure rechecks over a 20-tick period by giving each controller a phase taken from
 * its position hash.
 */
package pt.renrovel.machine;

import net.minecraft.core.BlockPos;

public final class StructureCheck {
    private static final int PERIOD = 20;

    public static int phase(BlockPos controller) {
        return Math.floorMod(controller.hashCode(), PERIOD);
    }

    public static boolean due(long gameTime, long lastCheck, int phase) {
        // A check is due the first time (lastCheck is MIN_VALUE), after a gap of 20 ticks, or on
        // the phase tick: phase 7 checks at ticks 7, 27, 47 and so on.
        return lastCheck == Long.MIN_VALUE || gameTime - lastCheck >= PERIOD || Math.floorMod(gameTime, PERIOD) == phase;
    }

    private StructureCheck() {}
}
