// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public final class FluidStorageUtil {
    private FluidStorageUtil() {}

    /**
     * Fills the held container from the storage, or else empties it into the storage; true when
     * anything moved. A player with infinite materials keeps the held item as it was.
     */
    public static boolean interactWithFluidStorage(Storage<FluidVariant> storage, Player player, InteractionHand hand) {
        // No sound plays here. Fabric API plays the fluid's fill or empty sound for the player.
        Storage<FluidVariant> held = ContainerItemContext.forPlayerInteraction(player, hand).find(FluidStorage.ITEM);
        if (held == null) return false;
        return StorageUtil.move(storage, held, fluid -> true, Long.MAX_VALUE, null) > 0
                || StorageUtil.move(held, storage, fluid -> true, Long.MAX_VALUE, null) > 0;
    }
}
