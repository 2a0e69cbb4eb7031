/*
 * Links a part block to its controller by storing the controller's position. That position is
 * saved under the "fishing" key and also sent in the client update tag. root resolves the stored
 * position to a live controller entity on every call. claim sets both the owner and the FORMED
 * state. Removing a part tells its controller to invalidate the structure.
 */
package pt.renrovel.fishing;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class FishingPartBlockEntity extends BlockEntity {
    private BlockPos owner;
    public FishingPartBlockEntity(BlockPos pos, BlockState state) { super(FishingBlocks.PART_ENTITY, pos, state); }
    public BlockPos owner() { return owner; }
    /**
     * Returns null in any of these cases: no owner, no level, the owner's chunk is not loaded, the
     * block there is not a FishingBlockEntity, or that entity was removed.
     */
    public FishingBlockEntity root() { return owner == null || level == null || !level.hasChunkAt(owner) || !(level.getBlockEntity(owner) instanceof FishingBlockEntity root) || root.isRemoved() ? null : root; }
    /**
     * Passing null releases the part, and a stored position is made immutable. The block state is
     * changed only on the server, with UPDATE_CLIENTS. setChanged runs only when the owner or the
     * state actually differs.
     */
    public void claim(BlockPos root, boolean formed) { boolean changed = !Objects.equals(owner, root); owner = root == null ? null : root.immutable(); if (level != null && !level.isClientSide() && getBlockState().getValue(FishingPartBlock.FORMED) != formed) { level.setBlock(worldPosition, getBlockState().setValue(FishingPartBlock.FORMED, formed), Block.UPDATE_CLIENTS); changed = true; } if (changed) setChanged(); }
    @Override protected void saveAdditional(ValueOutput output) { super.saveAdditional(output); if (owner != null) output.putLong("fishing", owner.asLong()); }
    /**
     * A missing key clears the owner.
     */
    @Override protected void loadAdditional(ValueInput input) { super.loadAdditional(input); owner = input.getLong("fishing").map(BlockPos::of).orElse(null); }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { var tag = new CompoundTag(); if (owner != null) tag.putLong("fishing", owner.asLong()); return tag; }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Runs before the removal itself, while the controller is still reachable through this entity.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState) { var root = root(); if (root != null) root.invalidateStructure(); super.preRemoveSideEffects(pos, oldState); }
}
