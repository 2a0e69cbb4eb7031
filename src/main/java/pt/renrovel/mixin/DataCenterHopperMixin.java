/*
 * Runs after the hopper's block-container lookup and replaces its result with null when that
 * container is a quantum storage in unlimited mode, or a storage part whose base is one. Hoppers
 * then see no container at that position, and any other result passes through unchanged.
 */
package pt.renrovel.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.block.StoragePartBlockEntity;

/// Hides quantum storage in unlimited mode, and its parts, from hoppers
/// looking up a block container.
@Mixin(HopperBlockEntity.class)
abstract class DataCenterHopperMixin {
    @Inject(method = "getBlockContainer", at = @At("RETURN"), cancellable = true)
    private static void renrovel$useSidedStorage(Level level, BlockPos pos, BlockState state,
            CallbackInfoReturnable<Container> result) {
        // A part stands for its base storage; null and any other container type give no root.
        QuantumStorageBlockEntity root = switch (result.getReturnValue()) {
            case QuantumStorageBlockEntity storage -> storage;
            case StoragePartBlockEntity part -> part.base();
            case null, default -> null;
        };

        if (root != null && root.unlimited()) {
            result.setReturnValue(null);
        }
    }
}
