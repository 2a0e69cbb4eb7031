// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A block entity's update tag, taken when the packet is made, for the client copy at its position. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        // Without a level this passes null registries, where Minecraft reads them from the level.
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getType(),
                entity.getUpdateTag(entity.getLevel() == null ? null : entity.getLevel().registryAccess()));
    }
}
