/*
 * Turns each quantum cell part into an energy endpoint that forwards to its controller, storing
 * only the controller position. controller() checks the link again on each call, and base() also
 * requires the controller to be online. Without one, energy() returns a zero buffer and
 * receiveFrom accepts nothing. bind and unbind set or clear the link and rewrite the part's block
 * state. The owner is saved to disk and sent to clients.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.network.RenroVelReceiver;

/** Proxy fisico de energia: qualquer bloco do molde delega para o controller. */
public final class CellPartBlockEntity extends BlockEntity implements RenroVelReceiver {
    /**
     * Null while unbound; set by bind and restored by loadAdditional.
     */
    private BlockPos owner;
    /**
     * Zero-capacity buffer handed out when no online controller resolves, so energy() never
     * returns null.
     */
    private final EnergyBuffer empty = new EnergyBuffer(0L, 0L, 0L);

    public CellPartBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.CELL_PART_ENTITY, pos, state);
    }

    public BlockPos owner() {
        return owner;
    }

    public QuantumCellBlockEntity controller() {
        // Rejects a stale entity (removed, or no longer the one at its own position), an unbound
        // part and an unloaded controller chunk.
        if (level == null || isRemoved() || level.getBlockEntity(worldPosition) != this ||
                owner == null || !level.hasChunkAt(owner)) return null;
        // The controller must be live, not legacy, and its structure must still contain this
        // position, so a leftover owner from a rebuilt structure resolves to null.
        return level.getBlockEntity(owner) instanceof QuantumCellBlockEntity controller &&
                !controller.isRemoved() && !controller.legacy() &&
                QuantumCellStructure.contains(controller, worldPosition) ? controller : null;
    }

    public QuantumCellBlockEntity base() {
        QuantumCellBlockEntity controller = controller();
        return controller == null || !controller.isOnline() ? null : controller;
    }

    /** Liga a parte ao controlador e atualiza papel, tier e orientacao no estado. */
    public void bind(BlockPos controller, int part, int tier, Direction facing) {
        BlockState state = getBlockState().setValue(CellPartBlock.PART, part)
                .setValue(CellPartBlock.TIER, tier).setValue(CellPartBlock.FACING, facing);
        // No-op when already bound to the same controller with the same state, avoiding a
        // redundant save and block updates.
        if (controller.equals(this.owner) && state.equals(getBlockState())) return;
        // Copied with immutable() because the caller may pass a mutable position.
        owner = controller.immutable();
        setChanged();
        // The state is written first so the following client update reads the new state;
        // sendBlockUpdated then runs even when only the owner changed, so clients receive the new
        // owner.
        if (!state.equals(getBlockState())) level.setBlock(worldPosition, state, Block.UPDATE_ALL);
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public void unbind(BlockPos controller) {
        // Calls from a controller that does not own this part are ignored.
        if (!controller.equals(owner)) return;
        owner = null;
        setChanged();
        // Resets part to 0 and tier to 1 but keeps the facing.
        level.setBlock(worldPosition, getBlockState().setValue(CellPartBlock.PART, 0)
                .setValue(CellPartBlock.TIER, 1), Block.UPDATE_ALL);
    }

    @Override
    public EnergyBuffer energy() {
        QuantumCellBlockEntity controller = base();
        return controller == null ? empty : controller.energy();
    }

    @Override
    public long receiveFrom(EnergyBuffer source, long budget) {
        // A negative budget is rejected before any controller lookup.
        if (budget < 0) throw new IllegalArgumentException("negative budget");
        QuantumCellBlockEntity controller = base();
        return controller == null ? 0L : controller.receiveFrom(source, budget);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (owner != null) output.putLong("controller", owner.asLong());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Long.MIN_VALUE is the fallback when the key is absent and loads as unbound.
        long packed = input.getLongOr("controller", Long.MIN_VALUE);
        owner = packed == Long.MIN_VALUE ? null : BlockPos.of(packed);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client tag carries only the owner, and leaves the key out when unbound.
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putLong("controller", owner.asLong());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // On the server, removing a part notifies nearby structures through
        // QuantumCellStructure.invalidateNearby.
        if (level != null && !level.isClientSide())
            QuantumCellStructure.invalidateNearby(level, pos);
    }
}
