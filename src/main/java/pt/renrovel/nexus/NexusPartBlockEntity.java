/*
 * Remembers which controller position owns a structure part, saves it under the key nexus, and
 * resolves it to a live controller on demand. The controller binds and releases parts through
 * claim, and removing a bound part tells its controller the structure is broken.
 */
package pt.renrovel.nexus;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class NexusPartBlockEntity extends BlockEntity {
    private BlockPos owner;

    public NexusPartBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlocks.PART_ENTITY, pos, state);
    }

    public BlockPos owner() {
        return owner;
    }

    public NexusBlockEntity root() {
        // Returns null without loading chunks when the owner is unset, its chunk is unloaded, or
        // no live controller stands there.
        return owner != null && level != null && level.hasChunkAt(owner)
                && level.getBlockEntity(owner) instanceof NexusBlockEntity entity && !entity.isRemoved() ? entity
                : null;
    }

    /**
     * A null root releases the part. On the server, FORMED is synced to hidden, and the entity is
     * marked dirty only if the owner or the state changed.
     */
    public void claim(BlockPos root, boolean hidden) {
        boolean changed = !Objects.equals(owner, root);
        owner = root == null ? null : root.immutable();
        if (level != null && !level.isClientSide()
                && getBlockState().getValue(NexusPartBlock.FORMED) != hidden) {
            level.setBlock(worldPosition, getBlockState().setValue(NexusPartBlock.FORMED, hidden), Block.UPDATE_CLIENTS);
            changed = true;
        }
        if (changed)
            setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (owner != null)
            output.putLong("nexus", owner.asLong());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        owner = input.getLong("nexus").map(BlockPos::of).orElse(null);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
        var root = root();
        if (root != null)
            root.invalidateStructure();
        super.preRemoveSideEffects(pos, oldState);
    }
}
