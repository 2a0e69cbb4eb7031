/*
 * Block entity behind each non-controller part; it stores its controller's position, saves it and
 * sends it to clients. controller() checks that position again on every call, and base() also
 * requires the structure to be formed. Every energy and container method forwards to base(),
 * falling back to empty or zero values when there is none. bind and unbind change the stored
 * position and the part's block state. Removing a part asks its controller to invalidate the
 * structure.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.network.RenroVelReceiver;

/** Back-reference and energy/inventory delegate for the non-controller structure blocks. */
public final class StoragePartBlockEntity extends BlockEntity implements WorldlyContainer, RenroVelReceiver {
    /**
     * Position of the controller, or null when unbound; saved as a packed long.
     */
    private BlockPos owner;
    /**
     * A zero-capacity buffer is returned while there is no formed controller, so energy() never
     * returns null.
     */
    private final EnergyBuffer empty = new EnergyBuffer(0, 0, 0);

    public StoragePartBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.STORAGE_PART_ENTITY, pos, state);
    }

    public BlockPos owner() { return owner; }

    /** A stored position is only a hint; topology and owner revalidate it before it can be exposed. */
    public QuantumStorageBlockEntity controller() {
        // Rejects a stale instance and avoids reading an unloaded chunk.
        if (level == null || isRemoved() || !level.hasChunkAt(worldPosition)
                || level.getBlockEntity(worldPosition) != this) return null;
        if (owner == null || !level.hasChunkAt(owner)
                || !(level.getBlockEntity(owner) instanceof QuantumStorageBlockEntity controller)
                || controller.isRemoved() || controller.tier() != 3) return null;
        // The controller's current layout must still include this position, so an old owner left
        // over from an earlier layout is not exposed.
        return StorageStructure.contains(controller, worldPosition) ? controller : null;
    }

    /** Unformed structures expose no inventory or energy. */
    public QuantumStorageBlockEntity base() {
        QuantumStorageBlockEntity controller = controller();
        return controller == null || !controller.isStructureFormed() ? null : controller;
    }

    /** Binds this part to a controller and updates its role and facing. */
    public void bind(BlockPos controller, int index, Direction facing) {
        BlockState desired = getBlockState().setValue(StoragePartBlock.PART, index).setValue(StoragePartBlock.FACING, facing);
        // When nothing changes, the call returns without marking the part changed or updating the
        // block.
        if (controller.equals(owner) && desired.equals(getBlockState())) return;
        // immutable() stores a copy that cannot change if the caller passed a mutable position.
        owner = controller.immutable(); setChanged();
        // The block is only rewritten when the role or facing differs.
        if (!desired.equals(getBlockState())) level.setBlock(worldPosition, desired, Block.UPDATE_CLIENTS);
    }

    /** Removes the controller reference and resets the part to role 0, inactive. */
    public void unbind(BlockPos controller) {
        // A controller other than the recorded owner cannot detach this part.
        if (owner == null || !owner.equals(controller)) return;
        owner = null; setChanged();
        BlockState state = getBlockState();
        if (state.hasProperty(StoragePartBlock.PART))
            level.setBlock(worldPosition, state.setValue(StoragePartBlock.PART, 0).setValue(StoragePartBlock.ACTIVE, false),
                    Block.UPDATE_CLIENTS);
    }

    /** Asks the current controller, if any, to invalidate its structure. */
    public void invalidateOwner() {
        QuantumStorageBlockEntity controller = controller();
        if (controller != null) controller.invalidateStructure();
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // No key is written for an unbound part, and loading treats a missing key as unbound.
        if (owner != null) output.putLong("controller", owner.asLong());
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        long raw = input.getLongOr("controller", Long.MIN_VALUE);
        owner = raw == Long.MIN_VALUE ? null : BlockPos.of(raw);
    }

    /** Sends the controller reference to clients. */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client tag carries only the controller position.
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putLong("controller", owner.asLong());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * While the structure is unformed, network transfers see the empty buffer.
     */
    @Override public EnergyBuffer energy() { QuantumStorageBlockEntity b = base(); return b == null ? empty : b.energy(); }
    @Override public long receiveFrom(EnergyBuffer source, long budget) {
        if (budget < 0) throw new IllegalArgumentException("negative budget");
        QuantumStorageBlockEntity b = base(); return b == null ? 0 : b.receiveFrom(source, budget);
    }

    /**
     * While the structure is unformed, automation sees size 0 and an empty inventory, and writes
     * are ignored.
     */
    @Override public int getContainerSize() { QuantumStorageBlockEntity b = base(); return b == null ? 0 : b.getContainerSize(); }
    @Override public boolean isEmpty() { QuantumStorageBlockEntity b = base(); return b == null || b.isEmpty(); }
    @Override public ItemStack getItem(int slot) { QuantumStorageBlockEntity b = base(); return b == null ? ItemStack.EMPTY : b.getItem(slot); }
    @Override public ItemStack removeItem(int slot, int amount) { QuantumStorageBlockEntity b = base(); return b == null ? ItemStack.EMPTY : b.removeItem(slot, amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { QuantumStorageBlockEntity b = base(); return b == null ? ItemStack.EMPTY : b.removeItemNoUpdate(slot); }
    @Override public void setItem(int slot, ItemStack stack) { QuantumStorageBlockEntity b = base(); if (b != null) b.setItem(slot, stack); }
    @Override public void setChanged() { super.setChanged(); }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { QuantumStorageBlockEntity b = base(); return b != null && b.canPlaceItem(slot, stack); }
    @Override public boolean stillValid(Player player) { QuantumStorageBlockEntity b = base(); return b != null && b.stillValid(player); }
    @Override public void clearContent() { QuantumStorageBlockEntity b = base(); if (b != null) b.clearContent(); }
    /**
     * A new empty array is returned on each call while unformed.
     */
    @Override public int[] getSlotsForFace(Direction face) { QuantumStorageBlockEntity b = base(); return b == null ? new int[0] : b.getSlotsForFace(face); }
    /**
     * The side is ignored; placement through any face uses the controller's canPlaceItem.
     */
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return canPlaceItem(slot, stack); }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { QuantumStorageBlockEntity b = base(); return b != null && b.canTakeItemThroughFace(slot, stack, side); }

    /** Invalidates the owning structure before this part is removed; contents stay with the controller. */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
        // Skipped on the client and when a different block entity already occupies the position.
        if (level == null || level.isClientSide() || level.getBlockEntity(pos) != null && level.getBlockEntity(pos) != this) return;
        invalidateOwner();
    }
}
