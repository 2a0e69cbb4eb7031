/*
 * Stores the position of the controller a part belongs to, saves it under the key "mining" and
 * sends it to clients in the update tag. root turns that position into a live MiningBlockEntity,
 * or null when the position is unset, its chunk is not loaded, or the entity there is missing, of
 * another type or removed. A controller calls claim to take or release the part and to set its
 * FORMED state. Removing the part tells a resolved controller to invalidate its structure.
 */
package pt.renrovel.mining;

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

/** Part entity that remembers the controller it belongs to. */
public final class MiningPartBlockEntity extends BlockEntity {
    private BlockPos owner;

    public MiningPartBlockEntity(BlockPos pos, BlockState state) {
        super(MiningBlocks.PART_ENTITY, pos, state);
    }

    public BlockPos owner() { return owner; }
    public MiningBlockEntity root() {
        // The chunk is checked for loading before the block entity lookup.
        return owner != null && level != null && level.hasChunkAt(owner)
                && level.getBlockEntity(owner) instanceof MiningBlockEntity entity && !entity.isRemoved()
                ? entity : null;
    }

    public void claim(BlockPos root, boolean formed) {
        // changed records whether saved data differs, so setChanged runs only when needed.
        boolean changed = !Objects.equals(owner, root);
        // immutable() is used because the caller's position may be a mutable one that changes
        // later.
        owner = root == null ? null : root.immutable();
        // Only the server changes the block state. UPDATE_CLIENTS sends the new state to clients
        // without notifying neighbours.
        if (level != null && !level.isClientSide() && getBlockState().getValue(MiningPartBlock.FORMED) != formed) {
            level.setBlock(worldPosition, getBlockState().setValue(MiningPartBlock.FORMED, formed), Block.UPDATE_CLIENTS);
            changed = true;
        }
        if (changed) setChanged();
    }

    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (owner != null) output.putLong("mining", owner.asLong());
    }

    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key leaves the part without an owner.
        owner = input.getLong("mining").map(BlockPos::of).orElse(null);
    }

    /**
     * The update tag carries only the owner, and it is empty when there is none.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putLong("mining", owner.asLong());
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * This runs before the part is gone, while root() can still resolve, so the controller learns
     * its structure is broken.
     */
    public void preRemoveSideEffects(BlockPos pos, BlockState old) {
        var root = root();
        if (root != null) root.invalidateStructure();
        super.preRemoveSideEffects(pos, old);
    }
}
