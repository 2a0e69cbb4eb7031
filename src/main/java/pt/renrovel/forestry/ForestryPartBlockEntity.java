/*
 * Stores which controller has claimed this shell part. The owner is saved as a packed long under
 * "forestry", sent to clients in the update tag, and resolved back to the live controller entity
 * on demand. claim also switches the block's FORMED state, and removing the block tells the
 * controller its structure is broken.
 */
package pt.renrovel.forestry;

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

public final class ForestryPartBlockEntity extends BlockEntity {
    /**
     * Null while the part is unclaimed.
     */
    private BlockPos owner;

    public ForestryPartBlockEntity(BlockPos position, BlockState state) {
        super(ForestryBlocks.PART_ENTITY, position, state);
    }

    public BlockPos owner() { return owner; }

    /**
     * Yields null unless the owner's chunk is loaded and it holds a ForestryBlockEntity that has
     * not been removed, so callers must handle null.
     */
    public ForestryBlockEntity root() {
        return owner != null && level != null && level.hasChunkAt(owner)
                && level.getBlockEntity(owner) instanceof ForestryBlockEntity found
                && !found.isRemoved() ? found : null;
    }

    /**
     * Passing a null root with formed false releases the part. The FORMED state changes only on
     * the server, and clients are notified. Any change to owner or state marks the entity dirty so
     * it is saved.
     */
    public void claim(BlockPos root, boolean formed) {
        boolean changed = !Objects.equals(owner, root);
        // immutable() keeps a mutable position passed by the caller from changing the stored owner
        // later.
        owner = root == null ? null : root.immutable();
        if (level != null && !level.isClientSide()
                && getBlockState().getValue(ForestryPartBlock.FORMED) != formed) {
            level.setBlock(worldPosition, getBlockState().setValue(ForestryPartBlock.FORMED, formed), Block.UPDATE_CLIENTS);
            changed = true;
        }
        if (changed) setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (owner != null) output.putLong("forestry", owner.asLong());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A save without the key leaves the part unclaimed.
        owner = input.getLong("forestry").map(BlockPos::of).orElse(null);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive only the owner. An unclaimed part sends an empty tag.
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putLong("forestry", owner.asLong());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos position, BlockState state) {
        // The controller is looked up before the block goes, while the stored owner still
        // resolves.
        ForestryBlockEntity root = root();
        if (root != null) root.invalidateStructure();
        super.preRemoveSideEffects(position, state);
    }
}
