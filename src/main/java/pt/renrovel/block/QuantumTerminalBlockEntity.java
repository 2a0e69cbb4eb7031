/*
 * Block entity for a terminal that pulls energy from the network into a bounded buffer, pays a
 * fixed upkeep each server tick, and holds two media item slots. receiveFrom limits intake per
 * game tick with lastReceiveTick and receivedThisTick, and serverTick charges upkeep; both then
 * call updateActivation, which copies the online status into the block's ACTIVE state. Saving and
 * loading keep the identity, the stored energy and both slots. On removal, preRemoveSideEffects
 * sets dismantling, closes menus that reference this terminal and drops the media; after that,
 * remotelyAvailable and stillValid return false.
 */
package pt.renrovel.block;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.CraftingTerminalMenu;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.menu.QuantumTerminalMenu;
import pt.renrovel.network.RenroVelReceiver;

/** Network energy receiver with an internal buffer, a terminal menu and two encoder media slots. */
public final class QuantumTerminalBlockEntity extends BlockEntity implements MenuProvider, RenroVelReceiver {
    /**
     * MAX_INPUT is one ceiling shared by every receiveFrom call in the same game tick. MAINTENANCE
     * is both the upkeep charged per tick and the minimum stored amount for the terminal to count
     * as online.
     */
    public static final long CAPACITY = 16_000, MAX_INPUT = 256, MAINTENANCE = 8;
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, MAX_INPUT, MAINTENANCE);
    /**
     * Long.MIN_VALUE never equals a game time, so the first receive after creation or load gets
     * the full window.
     */
    private long lastReceiveTick = Long.MIN_VALUE, receivedThisTick;
    private boolean dismantling;
    /**
     * Random on construction; loadAdditional replaces it with the saved value, so the identity
     * survives reloads.
     */
    private UUID remoteIdentity = UUID.randomUUID();

    public UUID remoteIdentity() { return remoteIdentity; }

    /** False while the block entity is not the live one at its position or is being removed. */
    public boolean remotelyAvailable() {
        // The identity comparison rejects a stale instance once another block entity has taken
        // this position.
        return level != null && !isRemoved() && !dismantling && level.getBlockEntity(worldPosition) == this
                && getBlockState().is(RenroVel.QUANTUM_TERMINAL);
    }

    /** Two-slot encoder media container; changes mark this block entity dirty. */
    private final SimpleContainer encoderMedia = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Marking the outer block entity dirty makes slot edits reach its saved data.
            QuantumTerminalBlockEntity.this.setChanged();
        }
    };

    /** Live internal media container. */
    public Container encoderMedia() { return encoderMedia; }

    public QuantumTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.QUANTUM_TERMINAL_ENTITY, pos, state);
    }

    @Override public EnergyBuffer energy() { return energy; }
    /**
     * With MAINTENANCE 8, a buffer holding 8 is online and one holding 7 is offline.
     */
    public boolean isOnline() { return energy.stored() >= MAINTENANCE; }

    /** Valid only for the live terminal block and a player within vanilla container range. */
    public boolean stillValid(Player player) {
        return level != null && !isRemoved() && !dismantling && level.getBlockEntity(worldPosition) == this
                && getBlockState().is(RenroVel.QUANTUM_TERMINAL) && Container.stillValidBlockEntity(this, player);
    }

    @Override public long receiveFrom(EnergyBuffer source, long budget) {
        if (budget < 0) throw new IllegalArgumentException("budget must be non-negative");
        if (level != null && level.isClientSide()) return 0;
        // With MAX_INPUT 256, if 200 has already arrived this tick the window is 56; on a new tick
        // it is 256 again. Without a level the window is always full.
        long window = level != null && lastReceiveTick == level.getGameTime() ? MAX_INPUT - receivedThisTick : MAX_INPUT;
        // A budget of 100 against a window of 56 asks for at most 56.
        long moved = EnergyTransfer.move(source, energy, Math.min(budget, window));
        if (moved > 0) {
            if (level != null) {
                long tick = level.getGameTime();
                // The counter restarts on the first successful transfer of a new tick.
                if (lastReceiveTick != tick) { lastReceiveTick = tick; receivedThisTick = 0; }
                receivedThisTick += moved;
            }
            // Updating activation here lets a terminal turn active as soon as it crosses the
            // threshold, without waiting for its tick.
            setChanged(); updateActivation();
        }
        return moved;
    }

    /** Maintenance is charged server-side each tick while online. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, QuantumTerminalBlockEntity terminal) {
        if (level.isClientSide()) return;
        if (terminal.isOnline()) {
            // Upkeep is only charged while online, so a terminal with no income goes offline once
            // its stored energy falls below 8.
            terminal.energy.extract(MAINTENANCE, false); terminal.setChanged();
        }
        // Runs even when offline so ACTIVE clears after upkeep drains the buffer.
        terminal.updateActivation();
    }

    private void updateActivation() {
        if (level == null || level.isClientSide() || isRemoved()) return;
        BlockState state = getBlockState();
        // The block is only written when the flag actually differs, which avoids a block update
        // every tick.
        if (state.getValue(QuantumTerminalBlock.ACTIVE) != isOnline())
            level.setBlock(worldPosition, state.setValue(QuantumTerminalBlock.ACTIVE, isOnline()), Block.UPDATE_CLIENTS);
    }

    @Override public Component getDisplayName() { return Component.translatable("block.renrovel.quantum_terminal"); }
    @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new QuantumTerminalMenu(containerId, inventory, this);
    }

    @Override protected void saveAdditional(ValueOutput output) {
        // The per-tick intake counters are not saved; only the stored amount is.
        super.saveAdditional(output); output.putString("remote_identity", remoteIdentity.toString()); output.putLong("energy", energy.stored());
        ContainerHelper.saveAllItems(output.child("encoder"), NonNullList.of(ItemStack.EMPTY, encoderMedia.getItem(0), encoderMedia.getItem(1)));
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing or unparseable identity is caught and replaced with a new random one.
        try { remoteIdentity = UUID.fromString(input.getStringOr("remote_identity", "")); }
        catch (IllegalArgumentException ignored) { remoteIdentity = UUID.randomUUID(); }
        energy.restore(input.getLongOr("energy", 0));
        NonNullList<ItemStack> loaded = NonNullList.withSize(2, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input.childOrEmpty("encoder"), loaded);
        // setItem passes through the container override, so loading also marks this block entity
        // changed.
        for (int slot = 0; slot < 2; slot++) encoderMedia.setItem(slot, loaded.get(slot));
        // Transient state is reset so a reloaded terminal starts with a full intake window and is
        // not flagged as dismantling.
        lastReceiveTick = Long.MIN_VALUE; receivedThisTick = 0; dismantling = false;
    }

    /** Close open menus and recover the two media before the backing block entity disappears. */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
        // Returns early on re-entry, or when a different block entity already occupies the
        // position, meaning this instance is stale.
        if (dismantling || level != null && level.getBlockEntity(pos) != null && level.getBlockEntity(pos) != this) return;
        // Set before any side effect so that availability checks fail from this point and nested
        // calls return early.
        dismantling = true;
        if (level != null && !level.isClientSide()) {
            // Only menus of the two terminal menu types that reference this instance are closed;
            // other players' menus are left alone.
            for (Player player : level.players()) if (player instanceof ServerPlayer serverPlayer
                    && (serverPlayer.containerMenu instanceof CraftingTerminalMenu crafting && crafting.references(this)
                    || serverPlayer.containerMenu instanceof QuantumTerminalMenu storage && storage.references(this)))
                serverPlayer.closeContainer();
            // Each slot is emptied and any non-empty stack is dropped at the block's centre.
            for (int slot = 0; slot < 2; slot++) { ItemStack stack = encoderMedia.removeItemNoUpdate(slot);
                if (!stack.isEmpty()) Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack); }
        }
        super.preRemoveSideEffects(pos, oldState);
    }
}
