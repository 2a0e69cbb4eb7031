// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fired around a player's block break: BEFORE may cancel it (any false wins, then CANCELED runs),
 * AFTER follows a break that happened. The block entity is the one there before the break, or null.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class,
            listeners -> (level, player, pos, state, blockEntity) -> {
                for (Before l : listeners) if (!l.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
                return true;
            });
    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
            listeners -> (level, player, pos, state, blockEntity) -> {
                for (After l : listeners) l.afterBlockBreak(level, player, pos, state, blockEntity);
            });
    public static final Event<Canceled> CANCELED = EventFactory.createArrayBacked(Canceled.class,
            listeners -> (level, player, pos, state, blockEntity) -> {
                for (Canceled l : listeners) l.onBlockBreakCanceled(level, player, pos, state, blockEntity);
            });

    private PlayerBlockBreakEvents() {}

    @FunctionalInterface public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface public interface Canceled {
        void onBlockBreakCanceled(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
