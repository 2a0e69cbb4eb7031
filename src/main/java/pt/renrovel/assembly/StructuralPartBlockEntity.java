/*
 * Stores the controller position this part belongs to, saves it under "machine" and sends it to
 * clients. claim is the only method here that changes the owner and the FORMED state. When the
 * part is removed, its controller is told to invalidate its structure.
 */
package pt.renrovel.assembly;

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

import pt.renrovel.enchanting.ChamberBlockEntity;
import pt.renrovel.fishing.FishingBlockEntity;
import pt.renrovel.ranch.RanchBlockEntity;
import pt.renrovel.teleporter.TeleporterBlockEntity;

/** Links one structural part to its controller position. */
public final class StructuralPartBlockEntity extends BlockEntity {
    /**
     * Null while the part is unclaimed.
     */
    private BlockPos owner;

    public StructuralPartBlockEntity(BlockPos pos, BlockState state) {
        super(StructuralParts.ENTITY, pos, state);
    }

    public BlockPos owner() {
        return owner;
    }

    /** The controller's block entity, or null when there is no owner or its chunk is not loaded. */
    public BlockEntity root() {
        return owner == null || level == null || !level.hasChunkAt(owner)
            ? null : level.getBlockEntity(owner);
    }

    /**
     * Sets the owner (null releases the part) and, on the server, sets FORMED to hidden. The part
     * is marked changed and clients are updated only if the owner or FORMED actually changed. For
     * example, claiming the same root again with the same flag does nothing.
     */
    public void claim(BlockPos root, boolean hidden) {
        boolean changed = !java.util.Objects.equals(owner, root);
        // Stored as an immutable copy so later changes to a mutable position passed in cannot move
        // the owner.
        owner = root == null ? null : root.immutable();
        if (level != null && !level.isClientSide()
                && getBlockState().getValue(StructuralPartBlock.FORMED) != hidden) {
            // Sets the block with UPDATE_CLIENTS only.
            level.setBlock(worldPosition, getBlockState().setValue(StructuralPartBlock.FORMED, hidden), Block.UPDATE_CLIENTS);
            changed = true;
        }
        if (changed) {
            setChanged();
            if (level != null && !level.isClientSide()) {
                // Sends the update packet to clients so they receive the new owner from
                // getUpdateTag.
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The position is packed into a long; if the key is absent on load, owner becomes null.
        if (owner != null) output.putLong("machine", owner.asLong());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        owner = input.getLong("machine").map(BlockPos::of).orElse(null);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // The update tag carries only the owner position.
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putLong("machine", owner.asLong());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Invalidates the controller's structure when this part is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
        // Only these four controller types are notified; any other block entity at the owner
        // position is ignored.
        BlockEntity machine = root();
        if (machine instanceof FishingBlockEntity pod) pod.invalidateStructure();
        if (machine instanceof RanchBlockEntity ranch) ranch.invalidateStructure();
        if (machine instanceof ChamberBlockEntity chamber) chamber.invalidate();
        if (machine instanceof TeleporterBlockEntity portal) portal.invalidate();
        super.preRemoveSideEffects(pos, oldState);
    }
}
