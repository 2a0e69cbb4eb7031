/*
 * Provides the block entity shared by casing blocks and the legacy infuser top. It persists only
 * the owning controller's position and forwards energy, inventory and side-access calls to a
 * QuantumInfuserBlockEntity. controller() checks the owner again on every call and base() also
 * requires a formed structure. When base() is null, each forwarding method falls back to an empty
 * stack, zero, false or the placeholder buffer. bind and unbind set or clear ownership and sync
 * the PART, FACING and ACTIVE block state, and removing the part invalidates its owner's
 * structure.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import pt.renrovel.machine.MachineTier;
import pt.renrovel.network.RenroVelReceiver;

/** Proxy part: stores only its controller position and delegates all behaviour to the controller. */
public final class InfusionPartBlockEntity extends BlockEntity implements WorldlyContainer, RenroVelReceiver {
    /**
     * This is null while unbound. controller() ignores it for legacy tops.
     */
    private BlockPos owner;
    /**
     * Placeholder buffer returned by energy() when there is no formed base, so callers never
     * receive null.
     */
    private final EnergyBuffer empty = new EnergyBuffer(0, 0, 0);

    public InfusionPartBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.INFUSION_PART_ENTITY, pos, state);
    }

    public BlockPos owner() { return owner; }

    /** Returns the claimed controller only if it is loaded, a quantum-tier infuser and contains this part. */
    public QuantumInfuserBlockEntity controller() {
        // This rejects a stale entity: one outside a level, already removed, in an unloaded chunk,
        // or no longer the entity at its own position.
        if (level == null || isRemoved() || !level.hasChunkAt(worldPosition)
                || level.getBlockEntity(worldPosition) != this) {
            return null;
        }
        BlockPos rootPos = owner;
        if (getBlockState().is(RenroVel.LEGACY_INFUSER_TOP)) {
            // A legacy top always belongs to the base directly below it.
            rootPos = worldPosition.below();
        }
        // The root must be a loaded QuantumInfuserBlockEntity that is neither removed nor
        // dismantling, and whose core tier is QUANTUM.
        if (rootPos == null || !level.hasChunkAt(rootPos)
                || !(level.getBlockEntity(rootPos) instanceof QuantumInfuserBlockEntity root)
                || root.isRemoved() || root.isDismantling()
                || root.core().tier() != MachineTier.QUANTUM) return null;
        // The final membership check makes an owner position that now belongs to a structure not
        // containing this part resolve to null.
        return AdvancedInfuserStructure.contains(root, worldPosition) ? root : null;
    }

    /** The controller, but only while its structure is formed. */
    public QuantumInfuserBlockEntity base() {
        var root = controller();
        return root != null && root.isStructureFormed() ? root : null;
    }

    public void bind(BlockPos root, int role, Direction facing) {
        BlockState next = getBlockState().setValue(InfusionCasingBlock.PART, role)
                .setValue(InfusionCasingBlock.FACING, facing);
        // Rebinding to the same root with the same role and facing returns early, which avoids
        // marking the entity dirty and sending a block update.
        if (root.equals(owner) && next.equals(getBlockState())) return;
        // BlockPos.immutable() guards against a mutable position passed in by the caller.
        this.owner = root.immutable();
        setChanged();
        // The block is rewritten only when PART or FACING actually differ, and UPDATE_CLIENTS
        // syncs the new state to clients.
        if (!next.equals(getBlockState())) level.setBlock(worldPosition, next, Block.UPDATE_CLIENTS);
    }

    public void unbind(BlockPos root) {
        // Only the current owner can unbind. A call from any other root is ignored, so a part
        // claimed by another structure stays with it.
        if (owner == null || !owner.equals(root)) return;
        owner = null;
        setChanged();
        BlockState state = getBlockState();
        // The legacy top has no PART property, so its state is left as it is and only the owner is
        // cleared.
        if (state.hasProperty(InfusionCasingBlock.PART))
            level.setBlock(worldPosition, state
                    .setValue(InfusionCasingBlock.PART, 0)
                    .setValue(InfusionCasingBlock.ACTIVE, false),
                    Block.UPDATE_CLIENTS);
    }

    public void invalidateOwner() {
        var root = controller();
        if (root != null) root.invalidateStructure();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The owner is packed into a long under "controller". Nothing is written when unbound,
        // which load reads back as null.
        if (owner != null) out.putLong("controller", owner.asLong());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Long.MIN_VALUE serves as the missing-key sentinel that restores a null owner.
        long packed = in.getLongOr("controller", Long.MIN_VALUE);
        owner = packed == Long.MIN_VALUE ? null : BlockPos.of(packed);
    }

    @Override public EnergyBuffer energy() { var base = base(); return base == null ? empty : base.energy(); }
    @Override public long receiveFrom(EnergyBuffer source, long requested) {
        // A negative budget is rejected before the base lookup, even when there is no base to
        // forward to.
        if (requested < 0) throw new IllegalArgumentException("negative budget");
        var base = base(); return base == null ? 0 : base.receiveFrom(source, requested);
    }

    @Override public int getContainerSize() { var base = base(); return base == null ? 0 : base.getContainerSize(); }
    /**
     * With no base the part reports itself as empty.
     */
    @Override public boolean isEmpty() { var base = base(); return base == null || base.isEmpty(); }
    @Override public ItemStack getItem(int slot) { var base = base(); return base == null ? ItemStack.EMPTY : base.getItem(slot); }
    @Override public ItemStack removeItem(int slot, int amount) { var base = base(); return base == null ? ItemStack.EMPTY : base.removeItem(slot, amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { var base = base(); return base == null ? ItemStack.EMPTY : base.removeItemNoUpdate(slot); }
    @Override public void setItem(int slot, ItemStack stack) { var base = base(); if (base != null) base.setItem(slot, stack); }
    @Override public void setChanged() { super.setChanged(); }
    /**
     * Insertion is allowed only into slot 0, and only when the base itself accepts the stack.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { var base = base(); return base != null && slot == 0 && base.canPlaceItem(slot, stack); }
    @Override public boolean stillValid(Player player) { var base = base(); return base != null && base.stillValid(player); }
    @Override public void clearContent() { var base = base(); if (base != null) base.clearContent(); }

    /**
     * The face is ignored. A formed part exposes slots 0 and 1 on every side and exposes nothing
     * otherwise.
     */
    @Override public int[] getSlotsForFace(Direction face) {
        return base() == null ? new int[0] : new int[]{0, 1};
    }

    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction face) {
        return canPlaceItem(slot, stack);
    }

    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face) {
        // Extraction is allowed only from slot 1, whatever the stack or face.
        return base() != null && slot == 1;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
        // This runs server side only, and only when the position holds no block entity or still
        // holds this one, so it is skipped when a different entity has taken the spot.
        if (level != null && !level.isClientSide()
                && (level.getBlockEntity(pos) == null || level.getBlockEntity(pos) == this))
            invalidateOwner();
    }
}
