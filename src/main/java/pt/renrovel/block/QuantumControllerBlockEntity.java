/*
 * Runs a tiered controller that stores energy, holds up to three upgrade modules and periodically
 * scans the attached cable network into a snapshot and diagnostics. Each server tick, serverTick
 * spends energy through the core, rescans once the core's interval has elapsed, and mirrors the
 * online state into the block's ACTIVE property. receiveFrom accepts energy only up to the core's
 * input limit per game tick. Module edits go through capacity checks and then setChanged, which
 * reconfigures the core when the modules or tier no longer match it. Clients receive only a
 * render-only tag holding the module mask, alarm and animation values, and read the network
 * figures through the menu's ContainerData.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.CableTraversal;
import pt.renrovel.energy.ControllerCore;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.menu.QuantumControllerMenu;
import pt.renrovel.network.ControllerDiagnostics;
import pt.renrovel.network.RenroVelReceiver;
import pt.renrovel.network.QuantumItemNetwork;
import pt.renrovel.network.StorageNetworkSnapshot;

/**
 * Acts as a sided container so modules can sit in slots, but it exposes no face to automation, so
 * only the menu and code paths in this class move modules.
 */
public final class QuantumControllerBlockEntity extends BlockEntity
        implements MenuProvider, WorldlyContainer, RenroVelReceiver {
    public static final long CAPACITY = 16000L;
    public static final long MAX_INPUT = 256L;
    public static final long MAINTENANCE = 4L;
    public static final int REFRESH_INTERVAL = 20;
    /**
     * Three slots exist at every tier, but the loops below only read indexes below tier(), so
     * slots at or above the tier stay inert; each stored stack has a count of one.
     */
    private final NonNullList<ItemStack> modules = NonNullList.withSize(3, ItemStack.EMPTY);
    private ControllerCore core;
    private StorageNetworkSnapshot snapshot = StorageNetworkSnapshot.EMPTY;
    private ControllerDiagnostics diagnostics = ControllerDiagnostics.EMPTY;
    /**
     * Long.MIN_VALUE is a sentinel meaning no scan or no transfer has happened yet; it forces a
     * rescan on the next online tick and resets the per-tick input counter.
     */
    private long lastScanTick = Long.MIN_VALUE;
    private long lastReceiveTick = Long.MIN_VALUE;
    /**
     * Sums the energy accepted during the game tick recorded in lastReceiveTick; it only counts
     * while the two match.
     */
    private long receivedThisTick;
    /**
     * Grows by the core's animation step on each tick that spends energy, and is saved and sent to
     * clients as the base angle for rendering.
     */
    private long animationDegrees;
    /**
     * Game time at which the client last applied a render-only tag; clientAnimation extrapolates
     * forward from it.
     */
    private long clientSnapshotAt;
    /**
     * Client-only copies of the mask, alarm and step, filled from the update tag and returned on
     * the client in place of values computed on the server.
     */
    private int renderMask;
    private int renderAlarm;
    private int renderStep = 6;
    /**
     * Set once removal begins; it makes the controller count as offline, refuses energy and menus,
     * and stops setChanged from reconfiguring the core.
     */
    private boolean dismantling;
    // Wide values are split into 16-bit parts to fit the menu data sync.
    private final ContainerData menuData = new ContainerData() {
        // Example of the split: stored energy 70000 gives index 0 = 70000 & 0xffff = 4464 and
        // index 11 = 70000 >>> 16 = 1, and 1 * 65536 + 4464 rebuilds 70000.
        @Override public int get(int index) {
            var snap = snapshot();
            var diag = diagnostics();
            return switch (index) {
                case 0 -> (int) energy().stored() & 0xffff;
                // Status code: 0 when offline, 2 when the snapshot overflowed, otherwise 1.
                case 1 -> !isOnline() ? 0 : snap.overflowed() ? 2 : 1;
                case 2 -> snap.cableCount(); case 3 -> snap.unitCount(); case 4 -> snap.poweredUnits();
                case 5 -> snap.totalSlots() & 0xffff; case 6 -> snap.totalSlots() >>> 16;
                case 7 -> snap.occupiedSlots() & 0xffff; case 8 -> snap.occupiedSlots() >>> 16;
                case 9 -> snap.totalItems() & 0xffff; case 10 -> snap.totalItems() >>> 16;
                case 11 -> (int) (energy().stored() >>> 16);
                case 12 -> (int) energy().capacity() & 0xffff; case 13 -> (int) (energy().capacity() >>> 16);
                case 14 -> tier(); case 15 -> core.maintenance();
                case 16 -> core.interval(); case 17 -> core.inputLimit();
                case 18 -> moduleMask();
                case 19 -> (canRemoveModule(0) ? 1 : 0) | (canRemoveModule(1) ? 2 : 0) | (canRemoveModule(2) ? 4 : 0);
                case 20 -> diag.devices();
                // Diagnostic stored energy is a long spread over four 16-bit parts, with index 21
                // holding the lowest part; capacity follows the same layout at 25 to 28.
                case 21, 22, 23, 24 -> (int) (diag.stored() >>> ((index - 21) * 16)) & 0xffff;
                case 25, 26, 27, 28 -> (int) (diag.capacity() >>> ((index - 25) * 16)) & 0xffff;
                case 29 -> diag.unpoweredStorages();
                case 30 -> diag.dataCenters();
                case 31 -> diag.maxTemperature();
                case 32 -> diag.dry();
                case 33 -> diag.overheated();
                case 34 -> diag.incomplete();
                case 35 -> alarm();
                // Ticks since the last scan, 0 when none has happened; the clamp keeps the value
                // within a signed 16-bit range.
                case 36 -> level == null || lastScanTick == Long.MIN_VALUE ? 0
                        : Math.clamp(level.getGameTime() - lastScanTick, 0, Short.MAX_VALUE);
                // Upper 16 bits of the input limit, paired with index 17.
                case 37 -> core.inputLimit() >>> 16;
                case 38 -> snap.unlimited() ? 1 : 0;
                default -> 0;
            };
        }
        // Writes from the menu are ignored, so these values flow only from the block entity
        // outward.
        @Override public void set(int index, int value) {}
        @Override public int getCount() { return 39; }
    };

    public QuantumControllerBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.QUANTUM_CONTROLLER_ENTITY, pos, state);
        // The core's tier comes from the block state; loadAdditional later replaces this core with
        // one built from saved modules.
        core = new ControllerCore(state.getValue(QuantumControllerBlock.TIER));
    }
    public int tier() { return getBlockState().getValue(QuantumControllerBlock.TIER); }
    public ControllerCore core() { return core; }
    @Override public EnergyBuffer energy() { return core.energy(); }
    public boolean isOnline() { return !dismantling && core.online(); }

    /**
     * When offline, the empty snapshot is returned without discarding the cached one.
     */
    public StorageNetworkSnapshot snapshot() {
        return isOnline() ? snapshot : StorageNetworkSnapshot.EMPTY;
    }

    public ControllerDiagnostics diagnostics() {
        return isOnline() ? diagnostics : ControllerDiagnostics.EMPTY;
    }

    public ContainerData menuData() { return menuData; }

    /**
     * On the server, each installed upgrade sets bit id - 1; for example, upgrades with ids 1 and
     * 3 give 0b101 = 5.
     */
    public int moduleMask() {
        if (level != null && level.isClientSide()) return renderMask;
        int mask = 0;
        for (int i = 0; i < tier(); i++) {
            MachineUpgrade upgrade = MachineUpgrades.fromStack(modules.get(i));
            if (upgrade != MachineUpgrade.NONE) mask |= 1 << (upgrade.id() - 1);
        }
        return mask;
    }

    /**
     * Level 2 means overflow or overheating, level 1 means unpowered units, dry or incomplete
     * devices, and 0 means no problem or offline.
     */
    public int alarm() {
        if (level != null && level.isClientSide()) return renderAlarm;
        if (!isOnline()) return 0;
        if (snapshot.overflowed() || diagnostics.overheated() > 0) return 2;
        return snapshot.poweredUnits() < snapshot.unitCount()
                || diagnostics.dry() > 0 || diagnostics.incomplete() > 0 ? 1 : 0;
    }

    /**
     * Clears cached results whenever a scan cannot run, so stale data never survives going
     * offline.
     */
    public void refreshNetwork() {
        if (level == null || level.isClientSide() || !isOnline()) {
            snapshot = StorageNetworkSnapshot.EMPTY;
            diagnostics = ControllerDiagnostics.EMPTY;
            lastScanTick = Long.MIN_VALUE;
            return;
        }
        // The alarm is read before the new results replace the old ones, so a change can be
        // detected; clients see the alarm only through the update tag, hence the sync.
        int previousAlarm = alarm();
        CableTraversal.Result<BlockPos> graph = QuantumItemNetwork.discover(level, worldPosition);
        snapshot = StorageNetworkSnapshot.inspect(level, graph);
        diagnostics = ControllerDiagnostics.inspect(level, worldPosition, graph, tier());
        lastScanTick = level.getGameTime();
        if (previousAlarm != alarm()) sync();
    }

    @Override
    public long receiveFrom(EnergyBuffer source, long budget) {
        if (budget < 0) throw new IllegalArgumentException("negative budget");
        // Rejects transfers on the client, after removal or dismantling, and when the level holds
        // a different block entity at this position.
        if (level != null && (level.isClientSide() || level.getBlockEntity(worldPosition) != this)
                || isRemoved() || dismantling) return 0;
        long remaining = Math.max(0, core.inputLimit()
                - (level != null && lastReceiveTick == level.getGameTime()
                ? receivedThisTick : 0));
        long moved = EnergyTransfer.move(source, energy(), Math.min(budget, remaining));
        if (moved > 0) {
            if (level != null) {
                // The counter restarts on the first transfer of a new game tick, which is why
                // remaining ignores the stale counter when the ticks differ.
                if (lastReceiveTick != level.getGameTime()) {
                    lastReceiveTick = level.getGameTime();
                    receivedThisTick = 0;
                }
                receivedThisTick += moved;
            }
            setChanged();
            // Incoming energy can bring the core online, so the ACTIVE property is rechecked at
            // once instead of waiting for the next tick.
            updateActivation();
        }
        return moved;
    }

    /**
     * Order matters: the core spends energy first, the scan then decides on the resulting online
     * state, and activation and sync follow.
     */
    public static void serverTick(Level level, BlockPos position, BlockState state,
                                  QuantumControllerBlockEntity blockEntity) {
        if (level.isClientSide()) return;
        long spent = blockEntity.core.tick();
        if (spent > 0) {
            blockEntity.animationDegrees += blockEntity.core.animationStep();
            blockEntity.setChanged();
        }
        if (!blockEntity.isOnline()) {
            blockEntity.snapshot = StorageNetworkSnapshot.EMPTY;
            blockEntity.diagnostics = ControllerDiagnostics.EMPTY;
            blockEntity.lastScanTick = Long.MIN_VALUE;
        } else if (blockEntity.lastScanTick == Long.MIN_VALUE
                || level.getGameTime() - blockEntity.lastScanTick >= blockEntity.core.interval()) {
            blockEntity.refreshNetwork();
        }
        blockEntity.updateActivation();
        // While energy is being spent, clients are refreshed every 20 game ticks, which keeps
        // their extrapolated animation close to the server angle.
        if (spent > 0 && level.getGameTime() % 20 == 0) blockEntity.sync();
    }

    /**
     * Writes the block state only when ACTIVE differs from isOnline, which avoids a block update
     * on every tick.
     */
    private void updateActivation() {
        if (level == null || level.isClientSide() || isRemoved()) return;
        BlockState state = getBlockState();
        if (state.getValue(QuantumControllerBlock.ACTIVE) != isOnline()) {
            level.setBlock(worldPosition, state.setValue(QuantumControllerBlock.ACTIVE, isOnline()), Block.UPDATE_CLIENTS);
            sync();
        }
    }

    /**
     * Sending a block update makes the client receive getUpdatePacket, which carries the
     * render-only tag.
     */
    private void sync() {
        if (level == null || level.isClientSide()) return;
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Returns the highest level among usable slots matching the kind, or 0 when none match.
     */
    public int moduleLevel(MachineUpgrade kind) {
        int value = 0;
        for (int i = 0; i < tier(); i++) {
            MachineUpgrade upgrade = MachineUpgrades.fromStack(modules.get(i));
            if (upgrade.is(kind)) value = Math.max(value, upgrade.level());
        }
        return value;
    }

    /**
     * Computes the buffer capacity the controller would have if the slot held the replacement; the
     * last capacity module in slot order sets the level, and an empty replacement models removal.
     */
    private long replacementCapacity(int slot, ItemStack replacement) {
        int capacityLevel = 0;
        for (int i = 0; i < tier(); i++) {
            MachineUpgrade upgrade = MachineUpgrades.fromStack(i == slot ? replacement : modules.get(i));
            if (upgrade.is(MachineUpgrade.CAPACITY)) capacityLevel = upgrade.level();
        }
        return (long) ControllerCore.baseCapacity(tier()) * UpgradeStats.capacity(capacityLevel);
    }

    /**
     * Removal is refused when stored energy would exceed the capacity left without that module,
     * such as taking out a capacity module while the buffer is above the base capacity.
     */
    public boolean canRemoveModule(int slot) {
        return slot >= 0 && slot < tier() && energy().stored() <= replacementCapacity(slot, ItemStack.EMPTY);
    }

    public boolean canInstallModule(int slot, ItemStack stack) {
        if (slot < 0 || slot >= tier()) return false;
        MachineUpgrade next = MachineUpgrades.fromStack(stack);
        // The upgrade must be real and allowed at this tier; tier() - 1 maps tiers 1 to 3 onto
        // MachineTier indexes 0 to 2.
        if (next == MachineUpgrade.NONE || !next.allowed(MachineTier.values()[tier() - 1])) return false;
        // Only one module of each kind may be installed; the slot being replaced is skipped so a
        // module can be swapped for another level of the same kind.
        for (int i = 0; i < tier(); i++) {
            if (i != slot && MachineUpgrades.fromStack(modules.get(i)).is(next)) return false;
        }
        return energy().stored() <= replacementCapacity(slot, stack);
    }

    @Override public int getContainerSize() { return 3; }
    @Override public boolean isEmpty() { return modules.stream().allMatch(ItemStack::isEmpty); }
    /**
     * Bounds-checks against all three slots rather than the tier, so slots above the tier read as
     * whatever they hold, normally empty.
     */
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < 3 ? modules.get(slot) : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Refuses removal whenever the remaining capacity could not hold the stored energy.
        if (!canRemoveModule(slot)) return ItemStack.EMPTY;
        ItemStack result = ContainerHelper.removeItem(modules, slot, amount);
        if (!result.isEmpty()) setChanged();
        return result;
    }

    /**
     * Since modules hold one item, an amount of 1 takes the whole stack and still passes through
     * the capacity check.
     */
    @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 1); }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return canInstallModule(slot, stack); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Invalid writes are dropped silently; an empty stack counts as a removal and must pass
        // canRemoveModule.
        if (slot < 0 || slot >= tier() || !stack.isEmpty() && !canInstallModule(slot, stack)
                || stack.isEmpty() && !canRemoveModule(slot)) return;
        // Only a single-item copy is stored.
        modules.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        setChanged();
    }

    @Override public void clearContent() {
        // Slots whose removal would strand energy are left in place.
        for (int i = 0; i < tier(); i++) if (canRemoveModule(i)) modules.set(i, ItemStack.EMPTY);
        setChanged();
    }

    /**
     * No face exposes slots and every automated insert or extract is refused.
     */
    @Override public int[] getSlotsForFace(Direction side) { return new int[0]; }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return false; }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return false; }
    @Override public boolean canTakeItem(Container target, int slot, ItemStack stack) { return false; }

    @Override
    public void setChanged() {
        super.setChanged();
        if (core != null && !dismantling && (core.tier() != tier() || core.mask() != moduleMask()
                || core.efficiencyLevel() != moduleLevel(MachineUpgrade.EFFICIENCY)
                || core.speedLevel() != moduleLevel(MachineUpgrade.SPEED)
                || core.capacityLevel() != moduleLevel(MachineUpgrade.CAPACITY))) {
            if (!core.configure(tier(), moduleMask(), moduleLevel(MachineUpgrade.EFFICIENCY),
                    moduleLevel(MachineUpgrade.SPEED), moduleLevel(MachineUpgrade.CAPACITY))) {
                throw new IllegalStateException("Unsafe controller capacity change");
            }
            updateActivation();
            refreshNetwork();
            sync();
        }
    }

    /**
     * Requires that this instance still be the live block entity at its position and that removal
     * has not begun.
     */
    @Override public boolean stillValid(Player player) {
        return level != null && !isRemoved() && !dismantling
                && level.getBlockEntity(worldPosition) == this
                && Container.stillValidBlockEntity(this, player);
    }

    /**
     * Promotes one tier at a time up to 3, on the server only, for a player who may build and is
     * still in range.
     */
    public boolean promote(Player player, int nextTier) {
        if (level == null || level.isClientSide() || !player.getAbilities().mayBuild || !stillValid(player)
                || nextTier != tier() + 1 || nextTier > 3) return false;
        // Menus showing this controller are closed before the tier changes.
        for (Player viewer : level.players()) {
            if (viewer instanceof ServerPlayer server
                    && viewer.containerMenu instanceof QuantumControllerMenu menu && menu.references(this)) server.closeContainer();
        }
        // UPDATE_ALL notifies neighbours as well as clients of the new tier.
        level.setBlock(worldPosition, getBlockState().setValue(QuantumControllerBlock.TIER, nextTier), Block.UPDATE_ALL);
        core.configure(nextTier, moduleMask(), moduleLevel(MachineUpgrade.EFFICIENCY),
                moduleLevel(MachineUpgrade.SPEED), moduleLevel(MachineUpgrade.CAPACITY));
        setChanged();
        refreshNetwork();
        return true;
    }

    @Override public Component getDisplayName() {
        // Picks a translation key by tier; tier 1 and any other value use the base key.
        return Component.translatable(switch (tier()) {
            case 2 -> "item.renrovel.industrial_controller";
            case 3 -> "item.renrovel.advanced_controller";
            default -> "block.renrovel.quantum_controller";
        });
    }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Rescans before the menu opens so its first data reflects the current network.
        refreshNetwork();
        return new QuantumControllerMenu(id, inventory, this, menuData,
                level == null ? ContainerLevelAccess.NULL
                        : ContainerLevelAccess.create(level, worldPosition));
    }

    /**
     * Only energy, animation angle and modules are saved; scan results are rebuilt after loading.
     */
    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("energy", energy().stored()); output.putLong("animation_degrees", animationDegrees);
        ContainerHelper.saveAllItems(output, modules);
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Render-only tags come from getUpdateTag, so only the client render fields change and the
        // module inventory and core stay untouched.
        if (input.getBooleanOr("render_only", false)) {
            // Masking with 7 keeps the three module bits.
            renderMask = input.getIntOr("modules", 0) & 7;
            renderAlarm = input.getIntOr("alarm", 0);
            renderStep = input.getIntOr("step", 6);
            animationDegrees = input.getLongOr("animation_degrees", 0);
            clientSnapshotAt = level == null ? Long.MIN_VALUE : level.getGameTime();
            return;
        }
        // Sanitizes loaded modules: slots at or above the tier, non-upgrades and repeats of a kind
        // in an earlier slot are emptied, and counts are capped at one; for example, speed, speed,
        // efficiency at tier 3 becomes speed, empty, efficiency.
        modules.clear();
        ContainerHelper.loadAllItems(input, modules);
        for (int i = 0; i < 3; i++) {
            if (i >= tier() || MachineUpgrades.fromStack(modules.get(i)) == MachineUpgrade.NONE) modules.set(i, ItemStack.EMPTY);
            for (int j = 0; j < i; j++) {
                if (MachineUpgrades.fromStack(modules.get(j)).is(MachineUpgrades.fromStack(modules.get(i)))) modules.set(i, ItemStack.EMPTY);
            }
            modules.get(i).setCount(Math.min(1, modules.get(i).getCount()));
        }
        // The core is rebuilt and configured before energy is restored, so the restored amount
        // sits in a buffer already sized by the capacity modules.
        core = new ControllerCore(tier());
        core.configure(tier(), moduleMask(), moduleLevel(MachineUpgrade.EFFICIENCY),
                moduleLevel(MachineUpgrade.SPEED), moduleLevel(MachineUpgrade.CAPACITY));
        energy().restore(input.getLongOr("energy", 0));
        animationDegrees = Math.max(0, input.getLongOr("animation_degrees", 0));
        snapshot = StorageNetworkSnapshot.EMPTY; diagnostics = ControllerDiagnostics.EMPTY;
        // Transient per-tick and scan state starts fresh, so the first tick after loading triggers
        // a scan.
        lastReceiveTick = Long.MIN_VALUE; lastScanTick = Long.MIN_VALUE; receivedThisTick = 0;
    }

    /**
     * On the server this runs once per live instance; it returns early when dismantling already
     * began or another block entity now occupies the position.
     */
    @Override public void preRemoveSideEffects(BlockPos position, BlockState state) {
        if (level == null || level.isClientSide()) {
            super.preRemoveSideEffects(position, state);
            return;
        }
        BlockEntity current = level.getBlockEntity(position);
        if (dismantling || current != null && current != this) {
            return;
        }
        // Flagging first makes isOnline false and stops setChanged from reconfiguring while slots
        // are emptied.
        dismantling = true;
        for (Player viewer : level.players()) {
            if (viewer instanceof ServerPlayer server
                    && viewer.containerMenu instanceof QuantumControllerMenu menu
                    && menu.references(this)) server.closeContainer();
        }
        for (int i = 0; i < 3; i++) {
            ItemStack stack = modules.set(i, ItemStack.EMPTY);
            // Modules drop at the block centre.
            if (!stack.isEmpty()) Containers.dropItemStack(level, position.getX() + 0.5,
                    position.getY() + 0.5, position.getZ() + 0.5, stack);
        }
        // Stored energy is discarded, not dropped.
        energy().restore(0);
        snapshot = StorageNetworkSnapshot.EMPTY; diagnostics = ControllerDiagnostics.EMPTY;
        super.preRemoveSideEffects(position, state);
    }

    /**
     * Adds extrapolated spin to the last synced angle while the block is ACTIVE; for example, 10.5
     * ticks after a tag at step 6 adds 63 degrees. The clamp caps extrapolation at 25 ticks, 150
     * degrees at the default step.
     */
    public double clientAnimation(float partialTick) {
        if (level == null) return animationDegrees;
        if (clientSnapshotAt == Long.MIN_VALUE) clientSnapshotAt = level.getGameTime();
        return animationDegrees + (getBlockState().getValue(QuantumControllerBlock.ACTIVE)
                ? Math.clamp(level.getGameTime() + partialTick - clientSnapshotAt, 0, 25) * renderStep
                : 0);
    }

    /**
     * The tag carries only render fields and the render_only flag, so loadAdditional on the client
     * takes its render branch.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("render_only", true);
        tag.putInt("modules", moduleMask());
        tag.putInt("alarm", alarm());
        tag.putInt("step", core.animationStep());
        tag.putLong("animation_degrees", animationDegrees);
        return tag;
    }

    /**
     * The packet is built from getUpdateTag.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
