/*
 * Keeps, for one shell cell, the position of the controller that claimed it. The owner is saved
 * and synced to clients as a single long under the key "echo". root() turns that position back
 * into a live controller only when one can be found there. claim() is the single writer of the
 * owner, and on the server it also sets the cell's FORMED flag. Breaking a claimed cell tells its
 * controller to drop its structure.
 */
package pt.renrovel.echo;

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

/** One shell cell.  It stores only the controller's position. */
public final class EchoPartBlockEntity extends BlockEntity {
    /**
     * Null while the cell is unclaimed; claim stores an immutable copy.
     */
    private BlockPos owner;

    public EchoPartBlockEntity(BlockPos pos, BlockState state) {
        super(EchoBlocks.PART_ENTITY, pos, state);
    }

    public BlockPos owner() {
        return owner;
    }

    /**
     * Returns null when there is no owner or level, when the owner's chunk is not loaded, or when
     * the block entity there is not a live EchoBlockEntity. Checking hasChunkAt first keeps the
     * lookup away from unloaded positions.
     */
    public EchoBlockEntity root() {
        return owner != null && level != null && level.hasChunkAt(owner)
                        && level.getBlockEntity(owner) instanceof EchoBlockEntity node && !node.isRemoved()
                ? node : null;
    }

    /** Sets the owning controller and, on the server, the cell's formed flag. */
    public void claim(BlockPos root, boolean assembled) {
        // Objects.equals treats two nulls as equal, so claim(null, false) on an unclaimed,
        // unformed cell marks nothing dirty.
        boolean changed = !Objects.equals(owner, root);
        owner = root == null ? null : root.immutable();
        // Only the server rewrites the state, and UPDATE_CLIENTS carries it out. For example,
        // claim(samePos, true) on an unformed cell keeps the owner but still flips FORMED and sets
        // changed.
        if (level != null && !level.isClientSide() && getBlockState().getValue(EchoPartBlock.FORMED) != assembled) {
            level.setBlock(worldPosition, getBlockState().setValue(EchoPartBlock.FORMED, assembled), Block.UPDATE_CLIENTS);
            changed = true;
        }
        if (changed) setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // With no owner no key is written, and loadAdditional's orElse(null) restores the null.
        if (owner != null)
            output.putLong("echo", owner.asLong());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        owner = input.getLong("echo").map(BlockPos::of).orElse(null);
    }

    // The owner is sent to clients when the shell chunk loads.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Same key and encoding as saveAdditional, so the client reads the owner exactly as a
        // saved cell is loaded.
        if (owner != null) tag.putLong("echo", owner.asLong());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Removing any shell cell invalidates its controller's structure.
        EchoBlockEntity root = root();
        // Runs before super so the controller is told while this block entity still exists.
        if (root != null) root.invalidateStructure();
        super.preRemoveSideEffects(pos, state);
    }
}
