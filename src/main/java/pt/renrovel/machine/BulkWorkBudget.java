/*
 * Gives each multiblock controller its work allowance for the current game tick. It keeps one
 * BurstScheduler per Level in a weak-keyed map, and clear drops every scheduler at once.
 */
package pt.renrovel.machine;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class BulkWorkBudget {
    private static final Map<Level, BurstScheduler<BlockPos>> WORLDS = new WeakHashMap<>();

    public static int claim(Level level, BlockPos controller) {
        return WORLDS.computeIfAbsent(level, ignored -> new BurstScheduler<>())
                .claim(level.getGameTime(), controller.immutable());
    }

    public static void clear() { WORLDS.clear(); }

    private BulkWorkBudget() {}
}
