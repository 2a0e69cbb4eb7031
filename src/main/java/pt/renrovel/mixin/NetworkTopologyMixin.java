/*
 * Hooks the end of chunk block-state changes and forwards each one made on a server level to the
 * network graph cache, with the old state before the new.
 */
package pt.renrovel.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pt.renrovel.network.NetworkGraphCache;

/// Reports every server-side chunk block change, with the old and new state,
/// to the network graph cache.
@Mixin(LevelChunk.class)
abstract class NetworkTopologyMixin {
    @Shadow public abstract Level getLevel();

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void renrovel$invalidateNetwork(BlockPos pos, BlockState state, int flags,
            CallbackInfoReturnable<BlockState> result) {
        // setBlockState returns null when it changed nothing, so only real changes are reported;
        // the returned value is the previous state.
        if (result.getReturnValue() != null && getLevel() instanceof ServerLevel level) {
            NetworkGraphCache.blockChanged(level, pos, result.getReturnValue(), state);
        }
    }
}
