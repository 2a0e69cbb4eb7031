/*
 * Records which controller owns this part, as the controller's position, a copied token and a role
 * index into the 7^3 layout, and rechecks that record whenever it is used. controller() is the
 * gate: port(), interact() and the storage's per-transaction check all pass through it.
 * StabilizerStructure drives bind() and unbind(), which keep the BOUND, FACING and PORT_KIND
 * blockstate properties in step with the stored fields. tick() clears leftover bindings every 20
 * game ticks, and preRemoveSideEffects() tells a still-matching owner to invalidate.
 */
package pt.renrovel.stabilizer;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorageUtil;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.fluid.FluidPort;

/** Binds one controlled part to its owning controller. */
public final class StabilizerPartBlockEntity extends BlockEntity {
    /**
     * Null while unbound; it is saved only when non-null, so an absent key on load means unbound.
     */
    private BlockPos owner;
    /**
     * Copied from the controller at bind time; the link fails as soon as the controller reports a
     * different token.
     */
    private long token;
    /**
     * Layout role from 0 to 342, or -1 when unbound.
     */
    private int role = -1;

    public StabilizerPartBlockEntity(BlockPos pos, BlockState state) {
        super(StabilizerBlocks.PART_ENTITY, pos, state);
    }
    public BlockPos owner() { return owner; } public long ownerToken() { return token; } public int role() { return role; }

    /** Revalidates this part's complete binding; returns null when any link of it no longer holds. */
    public StabilizerControllerBlockEntity controller() {
        // The owner's chunk must be loaded before its entity is looked up, and the entity at this
        // position must still be this instance.
        if (level == null || isRemoved() || owner == null || !level.hasChunkAt(owner) || level.getBlockEntity(worldPosition) != this) return null;
        if (!(level.getBlockEntity(owner) instanceof StabilizerControllerBlockEntity root) || root.isRemoved() || root.token() != token || role < 0 || role >= 343) return null;
        StabilizerLayout.Cell c = StabilizerLayout.cell(role);
        // The expected position is recomputed from the controller's current facing, so turning the
        // controller breaks the link; the block must also still be the layout's block for that
        // cell.
        if (!StabilizerStructure.position(owner, root.facing(), c).equals(worldPosition) || !getBlockState().is(StabilizerBlocks.block(c.kind()))) return null;
        return root;
    }

    /** Ask the cell for its port semantics rather than the stateful block used for display. */
    public StabilizerPorts.Kind portKind() {
        // Derived from role rather than the PORT_KIND property, so an unbound part (role -1)
        // reports NONE.
        return role >= 0 && role < 343 ? StabilizerPorts.kind(StabilizerLayout.cell(role)) : StabilizerPorts.Kind.NONE;
    }

    /** Exposes coolant ports only through the part->owner relationship and only on the port's outside face. */
    public Storage<FluidVariant> port(Direction side) {
        StabilizerControllerBlockEntity root = controller();
        if (root == null || side == null || side != StabilizerPorts.outside(root.facing(), StabilizerLayout.cell(role))) return null;
        StabilizerPorts.Kind kind = portKind();
        if (kind != StabilizerPorts.Kind.COLD && kind != StabilizerPorts.Kind.HOT) return null;
        // Cold ports back onto the controller's inlet tank, hot ports onto its outlet.
        FluidPort backing =
                kind == StabilizerPorts.Kind.COLD ? root.fluids().inlet : root.fluids().outlet;
        // The lambda repeats the checks above against the captured root, kind and side; the
        // identity test rejects a different controller entity at the same position.
        return new FluidPort(backing,
                kind == StabilizerPorts.Kind.COLD, kind == StabilizerPorts.Kind.HOT,
                // Revalidated on every transaction.
                () -> controller() == root && root.transferReady() && portKind() == kind &&
                        side == StabilizerPorts.outside(root.facing(), StabilizerLayout.cell(role)));
    }

    /** Handles fluid insertion/extraction with a held container for whichever functional port was clicked. */
    public boolean interact(Player playerEntity, InteractionHand hand, Direction side) {
        Storage<FluidVariant> storage = port(side);
        // False without touching the held item when the clicked face has no storage.
        return storage != null && FluidStorageUtil.interactWithFluidStorage(storage, playerEntity, hand);
    }

    /**
     * Needs level to be set. Returns early when owner, token, role and derived state already
     * match, so repeated StabilizerStructure.bind passes do not mark the part dirty or resend it.
     */
    public void bind(StabilizerControllerBlockEntity root, int roleId) {
        BlockState desired = getBlockState()
                .setValue(StabilizerPartBlock.BOUND, true)
                .setValue(StabilizerPartBlock.FACING, root.facing())
                .setValue(StabilizerPartBlock.PORT_KIND, StabilizerPorts.kind(StabilizerLayout.cell(roleId)));
        if (root.getBlockPos().equals(owner) && root.token() == token && role == roleId && desired.equals(getBlockState())) return;
        owner = root.getBlockPos().immutable(); token = root.token(); role = roleId;
        setChanged();
        // The client update is sent even when setBlock is skipped, so new owner/token/role fields
        // reach clients through getUpdateTag.
        if (!desired.equals(getBlockState())) level.setBlock(worldPosition, desired, Block.UPDATE_ALL);
        level.sendBlockUpdated(worldPosition, desired, desired, Block.UPDATE_CLIENTS);
    }

    /**
     * Ignored unless both the position and the token match the current binding, so an older
     * controller cannot release a part now bound elsewhere.
     */
    public void unbind(BlockPos root, long expected) {
        if (owner == null || !owner.equals(root) || token != expected) return;
        owner = null; token = 0L; role = -1; setChanged();
        // The fields are cleared regardless, but the blockstate is reset only while this instance
        // is still the entity at its position.
        if (level != null && level.getBlockEntity(worldPosition) == this) {
            BlockState clean = getBlockState().setValue(StabilizerPartBlock.BOUND, false)
                    .setValue(StabilizerPartBlock.PORT_KIND, StabilizerPorts.Kind.NONE);
            level.setBlock(worldPosition, clean, Block.UPDATE_ALL); level.sendBlockUpdated(worldPosition, clean, clean, Block.UPDATE_CLIENTS);
        }
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (owner != null) {
            output.putLong("owner", owner.asLong());
            output.putLong("token", token);
            output.putInt("role", role);
        }
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Long.MIN_VALUE marks an absent owner; token and role fall back to the unbound values 0
        // and -1.
        long packedOwner = input.getLongOr("owner", Long.MIN_VALUE);
        owner = packedOwner == Long.MIN_VALUE ? null : BlockPos.of(packedOwner);
        token = input.getLongOr("token", 0L); role = input.getIntOr("role", -1);
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveCustomOnly(lookup); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    /** Low-frequency self-healing for orphaned bound blocks. */
    public static void tick(Level level, BlockPos pos, BlockState state, StabilizerPartBlockEntity entity) {
        if (!level.isClientSide() && level.getGameTime() % 20L == 0L) {
            if (entity.owner == null) {
                if (state.getValue(StabilizerPartBlock.BOUND))
                    level.setBlock(pos, state.setValue(StabilizerPartBlock.BOUND, false), Block.UPDATE_CLIENTS);
                return;
            }
            // Acts only when the owner's chunk is loaded but controller() fails; the two returns
            // below keep bindings whose controller is not yet ticking or has no entity yet.
            if (level.hasChunkAt(entity.owner) && entity.controller() == null) {
                // A merely unloaded owner is not evidence that the binding is orphaned.
                if (level instanceof ServerLevel serverLevel && !serverLevel.isPositionTickingWithEntitiesLoaded(ChunkPos.pack(entity.owner))) return;
                // A controller block whose entity is not present yet is not treated as orphaned.
                if (level.getBlockEntity(entity.owner) == null && level.getBlockState(entity.owner).is(StabilizerBlocks.CONTROLLER)) return;
                // Passing the part's own owner and token satisfies unbind's guard.
                entity.unbind(entity.owner, entity.token);
            }
        }
    }

    /** Some edits delete a part directly; tell its owner so it invalidates itself. */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Like controller(), but checked against the removed position, without the block-type
        // test; a null entity at pos is allowed.
        if (level == null || level.isClientSide() || (level.getBlockEntity(pos) != null && level.getBlockEntity(pos) != this)
                || owner == null || !level.hasChunkAt(owner) || !(level.getBlockEntity(owner) instanceof StabilizerControllerBlockEntity root)
                || root.token() != token || role < 0 || role >= 343
                || !StabilizerStructure.position(owner, root.facing(), StabilizerLayout.cell(role)).equals(pos)) return;
        root.invalidate();
    }
}
