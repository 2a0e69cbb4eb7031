/*
 * Runs an energy cell block that keeps energy in an EnergyBuffer, holds up to three upgrade items,
 * and goes online only when its multiblock structure checks out. Energy comes in through the
 * RenroVel network receiver methods and through sided Energy API ports, and leaves through network
 * routing in serverTick and through the front face. Per-tick budgets in received and sent cap
 * input and output at the buffer's maxReceive and maxExtract for the current game tick. Changes to
 * slots go through setChanged, which calls reconfigure to rebuild the buffer and push the module
 * mask to clients in a render-only update tag.
 */
package pt.renrovel.block;

import java.util.Arrays;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.CellCore;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.machine.CellMultiblockLayout;
import pt.renrovel.machine.CellUpgrade;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.menu.QuantumCellMenu;
import pt.renrovel.network.RenroVelNetwork;
import pt.renrovel.network.RenroVelReceiver;

import team.reborn.energy.api.EnergyStorage;
import team.reborn.energy.api.EnergyStorageUtil;

public final class QuantumCellBlockEntity extends BlockEntity implements
		RenroVelReceiver,
		WorldlyContainer,
		MenuProvider {
	public static final long CAPACITY = 256000L;
	public static final long MAX_TRANSFER = 256L;

	/**
	 * Holds three slots, but moduleMask, capacityLevel and canPlaceItem only read the first
	 * upgradeSlots() of them.
	 */
	private final NonNullList<ItemStack> items =
			NonNullList.withSize(3, ItemStack.EMPTY);
	/**
	 * Holds a value before the constructor body runs; the constructor then replaces it with
	 * makeBuffer(0), which needs the block state.
	 */
	private EnergyBuffer energy = CellCore.buffer(1, 0, 0);
	/**
	 * Game tick that received and sent belong to; Long.MIN_VALUE makes the first refreshBudget
	 * reset the counters.
	 */
	private long budgetTick = Long.MIN_VALUE;
	/**
	 * Energy taken in and given out during budgetTick, subtracted from maxReceive and maxExtract
	 * by remainingInput and remainingOutput.
	 */
	private long received;
	private long sent;
	/**
	 * Lets Energy API transactions roll back stored energy and budget counters together.
	 */
	private final EnergyPort energyPort = new EnergyPort();
	/**
	 * One port per Direction, indexed by Direction.ordinal().
	 */
	private final EnergyStorage[] externalPorts = Arrays.stream(Direction.values()).map(ExternalSide::new).toArray(EnergyStorage[]::new);
	/**
	 * Comparator level last passed to neighbours; -1 until the first update or load.
	 */
	private int lastNotifiedComparator = -1;
	/**
	 * Round-robin positions handed to RenroVelNetwork.route and stored from its result, so
	 * successive ticks do not always start with the same target.
	 */
	private int consumerCursor;
	private int storageCursor;
	/**
	 * Client-side module mask read from the render-only update tag, because the client does not
	 * receive the item slots.
	 */
	private int renderMask;
	/**
	 * Starts at -1 so the first reconfigure always sends a sync.
	 */
	private int lastSyncedMask = -1;
	/**
	 * Starts true so the first isOnline or serverTick on the server inspects the structure.
	 */
	private boolean dirtyStructure = true;
	/**
	 * Re-entry guard: setBlock inside refreshStructure can lead back into isOnline or
	 * invalidateStructure while an inspection is running.
	 */
	private boolean checking;
	private java.util.UUID wearableLinkId;
	private QuantumCellStructure.Inspection inspection =
			new QuantumCellStructure.Inspection(QuantumCellStructure.MISSING, 0, 0);

	/**
	 * Menu view of cell state as 13 ints; longs are split into the low 16 bits and the bits above
	 * them, e.g. 256000 gives 59392 in the low index and 3 in the high index (3 × 65536 + 59392).
	 */
	private final ContainerData data = new ContainerData() {
		public int get(int index) {
			return switch (index) {
				case 0 -> (int) (energy.stored() & 0xFFFF);
				case 1 -> (int) (energy.stored() >>> 16);
				case 2 -> (int) (energy.capacity() & 0xFFFF);
				case 3 -> (int) (energy.capacity() >>> 16);
				case 4 -> (int) energy.maxReceive();
				case 5 -> (int) energy.maxExtract();
				case 6 -> initial() ? 0 : tier();
				// Status codes: 8 for creative, 7 for the initial cell, LEGACY for legacy cells,
				// otherwise the inspection status.
				case 7 -> creative() ? 8 : initial() ? 7 : legacy()
						? QuantumCellStructure.LEGACY : inspection.status();
				case 8 -> inspection.casings();
				case 9 -> inspection.capacitors();
				// Indices 10 to 12 give the CellUpgrade ordinal of slots 0 to 2.
				default -> index >= 10 && index < 13
						? CellUpgrade.fromStack(items.get(index - 10)).ordinal()
						: 0;
			};
		}

		// Ignores writes, since every value is derived from server state.
		public void set(int index, int value) {
		}

		public int getCount() {
			return 13;
		}
	};

	public QuantumCellBlockEntity(BlockPos pos, BlockState state) {
		super(RenroVel.QUANTUM_CELL_ENTITY, pos, state);
		this.energy = makeBuffer(0);
	}

	/**
	 * Hooks the sided Energy API lookup to externalPort, so neighbours query this cell per face.
	 */
	public static void registerEnergyPorts() {
		EnergyStorage.SIDED.registerForBlockEntity(
				(cell, direction) -> cell.externalPort(direction),
				RenroVel.QUANTUM_CELL_ENTITY);
	}

	/**
	 * External ports work only on the server, with the chunk loaded and the cell online.
	 */
	private boolean externalLive() { return level instanceof ServerLevel && level.hasChunkAt(worldPosition) && isOnline(); }
	/**
	 * Returns no port for a null side or an offline cell; a creative cell exposes only its front
	 * (output) face.
	 */
	private EnergyStorage externalPort(Direction side) { return side == null || !externalLive() ? null : (!isExternalOutput(side) && creative() ? null : externalPorts[side.ordinal()]); }
	private boolean isExternalOutput(Direction side) { return side == getBlockState().getValue(QuantumCellBlock.FACING); }
	/**
	 * Pushes up to remaining into the storage in front through this cell's own front port, so the
	 * per-tick budget and transaction snapshots still apply; a cell in front is skipped.
	 */
	private void pushExternal(Level level, BlockPos pos, long remaining) {
		if (remaining <= 0 || energy.stored() == 0) return;
		Direction front = getBlockState().getValue(QuantumCellBlock.FACING);
		BlockPos target = pos.relative(front);
		if (!level.hasChunkAt(target) || level.getBlockEntity(target) instanceof QuantumCellBlockEntity) return;
		EnergyStorage port = EnergyStorage.SIDED.find(level, target, front.getOpposite());
		if (port != null && port.supportsInsertion()) EnergyStorageUtil.move(externalPorts[front.ordinal()], port, remaining, null);
	}
	/**
	 * Snapshots include the budget fields, so an aborted transaction also restores the tick
	 * counters.
	 */
	private record EnergySnapshot(long stored, long tick, long received, long sent) {}
	private final class EnergyPort extends SnapshotParticipant<EnergySnapshot> {
		@Override protected EnergySnapshot createSnapshot() { return new EnergySnapshot(energy.stored(), budgetTick, received, sent); }
		@Override protected void readSnapshot(EnergySnapshot snapshot) { energy.restore(snapshot.stored()); budgetTick = snapshot.tick(); received = snapshot.received(); sent = snapshot.sent(); }
		/**
		 * Saves and updates block visuals only once the outer transaction commits, not on each
		 * nested change.
		 */
		@Override protected void onFinalCommit() { setChanged(); updateVisualState(lastNotifiedComparator); }
	}
	/**
	 * Every face except the front accepts insertion, unless the cell is creative; only the front
	 * face allows extraction.
	 */
	private final class ExternalSide implements EnergyStorage {
		private final Direction side;
		ExternalSide(Direction side) { this.side = side; }
		@Override public boolean supportsInsertion() { return externalLive() && !isExternalOutput(side) && !creative(); }
		@Override public boolean supportsExtraction() { return externalLive() && isExternalOutput(side); }
		@Override public long getAmount() { return externalLive() ? energy.stored() : 0; }
		@Override public long getCapacity() { return externalLive() ? energy.capacity() : 0; }
		@Override public long insert(long amount, TransactionContext transaction) {
			if (amount < 0) throw new IllegalArgumentException("negative energy amount");
			if (!supportsInsertion()) return 0;
			// Simulates first to learn the amount, then snapshots before any mutation;
			// refreshBudget runs after the snapshot so a counter reset is rolled back too. With
			// maxReceive 64 and 50 already received this tick, insert(100) moves at most 14.
			long moved = energy.receive(Math.min(amount, remainingInput()), true);
			if (moved == 0) return 0;
			energyPort.updateSnapshots(transaction);
			refreshBudget();
			received += energy.receive(moved, false);
			return moved;
		}
		@Override public long extract(long amount, TransactionContext transaction) {
			if (amount < 0) throw new IllegalArgumentException("negative energy amount");
			if (!supportsExtraction()) return 0;
			long moved = energy.extract(Math.min(amount, remainingOutput()), true);
			if (moved == 0) return 0;
			energyPort.updateSnapshots(transaction);
			refreshBudget();
			sent += energy.extract(moved, false);
			return moved;
		}
	}

	public boolean initial() {
		return getBlockState().getBlock() instanceof InitialCellBlock;
	}

	public boolean creative() {
		return getBlockState().is(RenroVel.CREATIVE_CELL);
	}

	/**
	 * Tier 1 to 3 gives that many upgrade slots; the initial cell gets none.
	 */
	public int upgradeSlots() {
		return initial() ? 0 : tier();
	}

	public long baseCapacity() {
		return initial()
				? 16000L
				: CellCore.capacity(tier());
	}

	/**
	 * Creative cells get an infinite source, tiered cells get a buffer from CellCore sized by
	 * tier, module mask and capacity upgrade level, and the initial cell gets fixed limits of
	 * 16000 capacity and 64 per tick each way.
	 */
	private EnergyBuffer makeBuffer(long stored) {
		if (creative()) return EnergyBuffer.infiniteSource(16000L, 8192L);
		if (!initial()) return CellCore.buffer(tier(), moduleMask(), capacityLevel(-1, ItemStack.EMPTY), stored);
		EnergyBuffer result = new EnergyBuffer(
				16000L,
				64L,
				64L);
		result.restore(stored);
		return result;
	}

	public ContainerData menuData() {
		return data;
	}

	public int tier() {
		return getBlockState().getValue(QuantumCellBlock.TIER);
	}

	public boolean legacy() {
		return getBlockState().getValue(QuantumCellBlock.LEGACY);
	}
	public java.util.UUID wearableLinkId() { return wearableLinkId; }
	/**
	 * Calls super.setChanged so a new id is saved without running this class's reconfigure.
	 */
	public java.util.UUID ensureWearableLinkId() { if (wearableLinkId == null) { wearableLinkId = java.util.UUID.randomUUID(); super.setChanged(); } return wearableLinkId; }

	@Override
	public EnergyBuffer energy() {
		return energy;
	}

	/**
	 * On the server, ORs the mask of each active upgrade slot; the client returns the synced
	 * renderMask.
	 */
	public int moduleMask() {
		if (level != null && level.isClientSide()) return renderMask;
		int mask = 0;
		for (int i = 0; i < upgradeSlots(); i++)
			mask |= CellUpgrade.fromStack(items.get(i)).mask();
		return mask;
	}

	public QuantumCellStructure.Inspection inspection() {
		return inspection;
	}

	/**
	 * With no level only the legacy flag counts; a replaced or removed entity is offline; legacy
	 * cells are always online; the client trusts FORMED; the server re-inspects a dirty structure
	 * and also needs the structure's chunks loaded.
	 */
	public boolean isOnline() {
		if (level == null) return legacy();
		if (isRemoved() || level.getBlockEntity(worldPosition) != this)
			return false;
		if (legacy()) return true;
		if (level.isClientSide())
			return getBlockState().getValue(QuantumCellBlock.FORMED);
		if (dirtyStructure && !checking)
			refreshStructure();
		return getBlockState().getValue(QuantumCellBlock.FORMED) && QuantumCellStructure.chunksLoaded(level, worldPosition, getBlockState().getValue(QuantumCellBlock.FACING));
	}

	/**
	 * Clears FORMED right away unless an inspection is running, which sets FORMED itself when
	 * done.
	 */
	public void invalidateStructure() {
		dirtyStructure = true;
		if (level != null && !level.isClientSide() && !checking
				&& getBlockState().getValue(QuantumCellBlock.FORMED))
			level.setBlock(worldPosition,
					getBlockState().setValue(QuantumCellBlock.FORMED, false),
					Block.UPDATE_ALL);
	}

	/**
	 * Does nothing for the initial cell. A READY inspection forms the cell, clears the legacy flag
	 * and binds the structure; otherwise a non-legacy cell is unbound. It syncs clients even when
	 * the state is unchanged, and the finally block clears checking even if inspection throws.
	 */
	public void refreshStructure() {
		if (level == null || level.isClientSide() || isRemoved() || checking
				|| initial())
			return;
		checking = true;
		try {
			inspection = QuantumCellStructure.inspect(level, worldPosition,
					getBlockState());
			boolean formed = inspection.status() == QuantumCellStructure.READY;
			BlockState state = getBlockState();
			if (formed && legacy())
				state = state.setValue(QuantumCellBlock.LEGACY, false);
			if (formed)
				QuantumCellStructure.bind(this);
			else if (!legacy())
				QuantumCellStructure.unbind(this);
			state = state.setValue(QuantumCellBlock.FORMED, formed);
			if (!state.equals(getBlockState()))
				level.setBlock(worldPosition, state, Block.UPDATE_ALL);
			dirtyStructure = false;
			sync();
		} finally {
			checking = false;
		}
	}

	public static void serverTick(Level level, BlockPos pos,
			BlockState state, QuantumCellBlockEntity cell) {
		if (level.isClientSide()) return;
		// Re-inspects when marked dirty and every 10 game ticks, catching structure changes that
		// did not invalidate the cell.
		if (cell.dirtyStructure || level.getGameTime() % 10L == 0)
			cell.refreshStructure();
		if (!cell.isOnline() || cell.energy.stored() == 0) return;
		// Resets the budget before routing so remainingOutput reflects only this tick's earlier
		// extraction.
		cell.refreshBudget();
		int before = cell.comparatorSignal();
		RenroVelNetwork.RoutingResult result =
				RenroVelNetwork.route(level, pos, cell.energy,
						cell.remainingOutput(), cell.creative(),
						cell.consumerCursor, cell.storageCursor);
		cell.consumerCursor = result.consumerCursor();
		cell.storageCursor = result.storageCursor();
		cell.sent += result.moved();
		if (result.moved() > 0) {
			cell.setChanged();
			cell.updateVisualState(before);
		}
		// Energy left in this tick's output budget after network routing goes out of the front
		// face.
		cell.pushExternal(level, pos, cell.remainingOutput());
	}

	/**
	 * Counters reset lazily on the first use in a new tick rather than every tick.
	 */
	private void refreshBudget() {
		if (level != null && budgetTick != level.getGameTime()) {
			budgetTick = level.getGameTime();
			sent = received = 0;
		}
	}

	/**
	 * Handheld extraction counts against the same per-tick output budget as network and external
	 * output.
	 */
	public long extractForHandheld(long requested) {
		if (requested < 0) throw new IllegalArgumentException("negative amount");
		if (level == null || level.isClientSide() || !isOnline()) return 0;
		refreshBudget();
		int before = comparatorSignal();
		long moved = energy.extract(Math.min(requested, remainingOutput()), false);
		if (moved > 0) {
			sent += moved;
			setChanged();
			updateVisualState(before);
		}
		return moved;
	}

	/**
	 * Counts received only if the budget belongs to the current tick; the floor at 0 covers a
	 * maxReceive lowered by reconfigure below what was already received.
	 */
	private long remainingInput() {
		return Math.max(0, energy.maxReceive() - (level != null
				&& budgetTick == level.getGameTime() ? received : 0));
	}

	private long remainingOutput() {
		return Math.max(0, energy.maxExtract() - (level != null
				&& budgetTick == level.getGameTime() ? sent : 0));
	}

	/**
	 * With no level the online check is skipped; a simulated call leaves the budget and counters
	 * untouched.
	 */
	public long receiveEnergy(long amount, boolean simulate) {
		if (amount < 0) throw new IllegalArgumentException("negative amount");
		if (level != null && (level.isClientSide() || !isOnline())) return 0;
		int before = comparatorSignal();
		long moved = energy.receive(Math.min(amount, remainingInput()), simulate);
		if (!simulate && moved > 0) {
			refreshBudget();
			received += moved;
			setChanged();
			updateVisualState(before);
		}
		return moved;
	}

	@Override
	public long receiveFrom(EnergyBuffer source, long budget) {
		if (budget < 0)
			throw new IllegalArgumentException("negative budget");
		// Refuses its own buffer as a source, so a cell cannot move energy into itself.
		if (source == energy || (level != null
				&& (level.isClientSide() || !isOnline())))
			return 0;
		int before = comparatorSignal();
		long moved = EnergyTransfer.move(source, energy,
				Math.min(budget, remainingInput()));
		if (moved > 0) {
			refreshBudget();
			received += moved;
			setChanged();
			updateVisualState(before);
		}
		return moved;
	}

	/**
	 * Gives a 0 to 4 charge level; e.g. 12000 of 16000 gives 48000 / 16000 = 3, and only a full
	 * buffer gives 4.
	 */
	public int chargeLevel() {
		return (int) (energy.stored() * 4 / energy.capacity());
	}

	/**
	 * Scales to 0 to 15; e.g. 8000 of 16000 gives 120000 / 16000 = 7.
	 */
	public int comparatorSignal() {
		return (int) (energy.stored() * 15 / energy.capacity());
	}

	/**
	 * Updates the CHARGE property only when it differs, and notifies comparators only when the
	 * signal changed; non-legacy cells also notify every multiblock cell position, since
	 * comparators may sit by those blocks.
	 */
	private void updateVisualState(int previousSignal) {
		if (level == null || level.isClientSide() || isRemoved()) return;
		BlockState state = getBlockState();
		if (state.getValue(QuantumCellBlock.CHARGE) != chargeLevel())
			level.setBlock(worldPosition, state.setValue(QuantumCellBlock.CHARGE,
					chargeLevel()), Block.UPDATE_CLIENTS);
		lastNotifiedComparator = comparatorSignal();
		if (previousSignal != lastNotifiedComparator) {
			level.updateNeighbourForOutputSignal(worldPosition, state.getBlock());
			if (!legacy()) for (var cell : CellMultiblockLayout.CELLS) {
				BlockPos neighborPos = QuantumCellStructure.position(worldPosition, state.getValue(QuantumCellBlock.FACING), cell);
				if (level.hasChunkAt(neighborPos)) level.updateNeighbourForOutputSignal(
						neighborPos, level.getBlockState(neighborPos).getBlock());
			}
		}
	}

	/**
	 * Rebuilds the buffer with the current stored energy and swaps it in only when a limit
	 * differs, so the comparator update runs only on real changes.
	 */
	private void reconfigure() {
		int mask = moduleMask();
		EnergyBuffer next = makeBuffer(energy.stored());
		if (next.capacity() != energy.capacity()
				|| next.maxReceive() != energy.maxReceive()
				|| next.maxExtract() != energy.maxExtract()) {
			int before = comparatorSignal();
			energy = next;
			updateVisualState(before);
		}
		if (mask != lastSyncedMask) {
			lastSyncedMask = mask;
			sync();
		}
	}

	private void sync() {
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(),
					getBlockState(), Block.UPDATE_CLIENTS);
	}

	/**
	 * Raises the tier by exactly one, up to 3, and only for a formed, non-legacy cell. Open menus
	 * for this cell are closed first because the slot count changes; the buffer is then rebuilt
	 * and the structure re-checked for the new tier.
	 */
	public boolean promote(Player player, int next) {
		if (level == null || level.isClientSide() || !player.getAbilities().mayBuild
				|| initial() || next != tier() + 1 || next > 3)
			return false;
		refreshStructure();
		if (legacy() || !isOnline()) return false;
		for (Player candidate : level.players())
			if (candidate.containerMenu instanceof QuantumCellMenu menu
					&& menu.references(this))
				((ServerPlayer) candidate).closeContainer();
		level.setBlock(worldPosition,
				getBlockState().setValue(QuantumCellBlock.TIER, next),
				Block.UPDATE_ALL);
		reconfigure();
		invalidateStructure();
		refreshStructure();
		setChanged();
		return true;
	}

	@Override
	public int[] getSlotsForFace(Direction side) {
		return new int[0];
	}

	@Override
	public boolean canPlaceItemThroughFace(int slot, ItemStack stack,
			Direction side) {
		return false;
	}

	@Override
	public boolean canTakeItemThroughFace(int slot, ItemStack stack,
			Direction side) {
		return false;
	}

	@Override
	public boolean canTakeItem(Container destination, int slot, ItemStack stack) {
		return false;
	}

	@Override
	public int getContainerSize() {
		return 3;
	}

	@Override
	public boolean isEmpty() {
		return items.stream().allMatch(ItemStack::isEmpty);
	}

	@Override
	public ItemStack getItem(int slot) {
		return slot >= 0 && slot < 3 ? items.get(slot) : ItemStack.EMPTY;
	}

	/**
	 * Returns the capacity-upgrade level across active slots, treating slot as holding
	 * replacement; slot -1 leaves every slot as it is.
	 */
	private int capacityLevel(int slot, ItemStack replacement) {
		int result = 0;
		for (int index = 0; index < upgradeSlots(); index++) {
			MachineUpgrade upgrade = MachineUpgrades.fromStack(
					index == slot ? replacement : items.get(index));
			if (upgrade.is(MachineUpgrade.CAPACITY))
				result = upgrade.level();
		}
		return result;
	}

	/**
	 * Allows removal only if stored energy still fits baseCapacity × UpgradeStats.capacity(level)
	 * with that slot emptied.
	 */
	public boolean canRemoveUpgrade(int slot) {
		return slot >= 0 && slot < upgradeSlots()
				&& energy.stored() <= baseCapacity()
				* UpgradeStats.capacity(capacityLevel(slot, ItemStack.EMPTY));
	}

	@Override
	public ItemStack removeItem(int slot, int count) {
		if (!canRemoveUpgrade(slot)) return ItemStack.EMPTY;
		ItemStack result = ContainerHelper.removeItem(items, slot, count);
		if (!result.isEmpty()) setChanged();
		return result;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		if (!canRemoveUpgrade(slot)) return ItemStack.EMPTY;
		ItemStack result = ContainerHelper.takeItem(items, slot);
		if (!result.isEmpty()) reconfigure();
		return result;
	}

	/**
	 * Accepts a known upgrade allowed for this tier (tier 1 maps to the first MachineTier),
	 * rejects a second upgrade of the same kind in another slot, and needs stored energy to fit
	 * the capacity the new item would give.
	 */
	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		if (slot < 0 || slot >= upgradeSlots() || stack.isEmpty())
			return false;
		CellUpgrade upgrade = CellUpgrade.fromStack(stack);
		if (upgrade == CellUpgrade.NONE || !MachineUpgrades.fromStack(stack)
				.allowed(MachineTier.values()[tier() - 1]))
			return false;
		for (int i = 0; i < upgradeSlots(); i++)
			if (i != slot && CellUpgrade.fromStack(items.get(i)) == upgrade)
				return false;
		return energy.stored() <= baseCapacity()
				* UpgradeStats.capacity(capacityLevel(slot, stack));
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (slot < 0 || slot >= 3
				|| !stack.isEmpty() && !canPlaceItem(slot, stack)
				|| stack.isEmpty() && !canRemoveUpgrade(slot)) return;
		// Stores a single item regardless of the given stack's count.
		items.set(slot,
				stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
		setChanged();
	}

	@Override
	public void setChanged() {
		super.setChanged();
		// Reconfigures only when stored energy fits the computed capacity, so the buffer is never
		// rebuilt smaller than its contents.
		if (energy != null && baseCapacity()
				* UpgradeStats.capacity(capacityLevel(-1, ItemStack.EMPTY)) >= energy.stored())
			reconfigure();
	}

	public void clearContent() {
		// Slots whose removal would strand energy keep their items.
		for (int i = 0; i < 3; i++)
			if (canRemoveUpgrade(i))
				items.set(i, ItemStack.EMPTY);
		setChanged();
	}

	@Override
	public boolean stillValid(Player player) {
		// 144 is the square of 12, so players must stay within 12 blocks of the block centre.
		return level != null && !isRemoved()
				&& level.getBlockEntity(worldPosition) == this
				&& player.distanceToSqr(
				worldPosition.getX() + 0.5,
				worldPosition.getY() + 0.5,
				worldPosition.getZ() + 0.5) <= 144;
	}

	@Override
	public Component getDisplayName() {
		if (initial())
			return getBlockState().getBlock().getName();
		String key = switch (tier()) {
			case 2 -> "item.renrovel.industrial_cell";
			case 3 -> "item.renrovel.advanced_cell";
			default -> "block.renrovel.quantum_cell";
		};
		return Component.translatable(key);
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inv,
			Player player) {
		refreshStructure();
		return new QuantumCellMenu(id, inv, this, data);
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putLong("energy", energy.stored());
		// The wearable link id is written only once one exists.
		if (wearableLinkId != null) out.store("wearable_link", UUIDUtil.CODEC, wearableLinkId);
		ContainerHelper.saveAllItems(out, items);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		// Client update tags carry only the module mask, kept to its low 3 bits, and must not wipe
		// slots or energy.
		if (in.getBooleanOr("render_only", false)) {
			renderMask = in.getIntOr("modules", 0) & 7;
			return;
		}
		wearableLinkId = in.read("wearable_link", UUIDUtil.CODEC).orElse(null);
		items.clear();
		ContainerHelper.loadAllItems(in, items);
		// A full load rebuilds the buffer from the saved energy and restarts budget and structure
		// tracking.
		energy = makeBuffer(in.getLongOr("energy", 0));
		budgetTick = Long.MIN_VALUE;
		sent = received = 0;
		dirtyStructure = true;
		// Records the loaded signal so the next updateVisualState notifies only on a real change.
		lastNotifiedComparator = comparatorSignal();
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("render_only", true);
		tag.putInt("modules", moduleMask());
		return tag;
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	protected void collectImplicitComponents(
			DataComponentMap.Builder builder) {
		super.collectImplicitComponents(builder);
		// Creative cells drop without items or energy; other drops carry slots as container
		// contents and energy under renrovel.energy in custom data.
		if (creative()) return;
		builder.set(DataComponents.CONTAINER,
				ItemContainerContents.fromItems(items));
		CompoundTag charge = new CompoundTag();
		charge.putLong("energy", energy.stored());
		CompoundTag tag = new CompoundTag();
		tag.put("renrovel", charge);
		builder.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	@Override
	protected void applyImplicitComponents(
			DataComponentGetter components) {
		super.applyImplicitComponents(components);
		// Slots are cleared first so an item without container contents yields empty slots, and a
		// missing energy value loads as 0.
		items.clear();
		components.getOrDefault(DataComponents.CONTAINER,
				ItemContainerContents.EMPTY).copyInto(items);
		CustomData data = components.getOrDefault(
				DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		long stored = data.copyTag().getCompoundOrEmpty("renrovel")
				.getLongOr("energy", 0);
		energy = makeBuffer(stored);
		setChanged();
		// Passing -1 makes comparator neighbours update after placement.
		updateVisualState(-1);
	}

	@Override
	public void removeComponentsFromTag(ValueOutput out) {
		// Drops keys already carried by item components so the item's block-entity data does not
		// duplicate them.
		super.removeComponentsFromTag(out);
		out.discard("energy");
		out.discard("wearable_link");
		out.discard("Items");
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos,
			BlockState oldState) {
		// Unbinds from the structure on the server when the block is removed.
		if (level != null && !level.isClientSide())
			QuantumCellStructure.unbind(this);
	}
}
