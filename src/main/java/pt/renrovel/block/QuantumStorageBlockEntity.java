/*
 * Stores items and energy for a block that can be promoted through three tiers. Only the first
 * core.slots() of MAX_SLOTS item stacks are exposed, and three module slots feed upgrade levels
 * and masks into a StorageCore whenever setChanged runs. Energy arrives through receiveFrom under
 * a per-tick limit. serverTick refreshes the tier-3 multiblock, runs cooling and the core, keeps
 * the ACTIVE block state in step and syncs clients. At tier 3, the INFINITY module adds an
 * overflow archive keyed by archiveId. Saves pack 252 item slots plus the modules into 255 entries
 * and put the other slots under "expanded_items"; clients receive only a render snapshot.
 */
package pt.renrovel.block;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorageUtil;
import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.energy.StorageCore;
import pt.renrovel.fluid.DataCenterCooling;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.StorageMultiblockLayout;
import pt.renrovel.machine.StorageUpgrade;
import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.menu.QuantumStorageMenu;
import pt.renrovel.network.DataCenterArchives;
import pt.renrovel.network.RenroVelReceiver;

public final class QuantumStorageBlockEntity extends BlockEntity
	implements WorldlyContainer, MenuProvider, RenroVelReceiver {
	public static final int SIZE = 54;
	public static final int CONTAINER_SIZE = SIZE;
	/**
	 * Size of the backing item list; getContainerSize is core.slots(), and canFitReplacement
	 * refuses any module change that would leave a stack past the new size.
	 */
	public static final int MAX_SLOTS = 1368;
	/**
	 * 252 item slots followed by the 3 module slots, as laid out by packed and unpack.
	 */
	public static final int PACKED_SIZE = 255;
	/**
	 * Matches the 24 indices 0-23 served by menuData.get.
	 */
	public static final int DATA_COUNT = 24;
	public static final long CAPACITY = 16_000L;
	public static final long MAX_INPUT = 256L;
	public static final long MAINTENANCE = 2L;

	/**
	 * Holds MAX_SLOTS entries whatever the tier; slots past getContainerSize stay stored and are
	 * still checked by isEmpty and canFitReplacement, but getItem reports them as empty.
	 */
	private final NonNullList<ItemStack> items = NonNullList.withSize(MAX_SLOTS, ItemStack.EMPTY);
	/**
	 * Only the first tier() entries are read by moduleMask, moduleLevel and canFitReplacement.
	 */
	private final NonNullList<ItemStack> modules = NonNullList.withSize(3, ItemStack.EMPTY);
	/**
	 * Not final because unpack replaces it with a fresh core on every full load.
	 */
	private StorageCore core;
	/**
	 * Null until overflow first claims an archive; persisted so the same archive is claimed again
	 * after a reload.
	 */
	private UUID archiveId;
	private final DataCenterCooling externalCooling = new DataCenterCooling(this);
	/**
	 * Start at Long.MIN_VALUE so the first receive never matches a real game time and starts a
	 * fresh tick budget.
	 */
	private long lastReceiveTick = Long.MIN_VALUE;
	private long receivedThisTick;
	private long animationTicks;
	private long fanDegrees;
	/**
	 * Game time when the last render snapshot arrived; clientDelta interpolates from it.
	 */
	private long clientSnapshotAt;
	/**
	 * Kept at 0 or 1000: useCoolant only sets those values, and both load paths clamp to 0..1000.
	 */
	private int water;
	/**
	 * The render fields are filled only from the render_only update tag and are read on the client
	 * in place of server state.
	 */
	private int renderMask;
	private int renderWater;
	private int renderTemperature = StorageCore.AMBIENT;
	private boolean renderCooling, renderFans;
	/**
	 * Starts true so the first isStructureFormed or serverTick call on the server runs an
	 * inspection.
	 */
	private boolean dirtyStructure = true;
	/**
	 * Set while refreshStructure runs, so isStructureFormed and invalidateStructure called during
	 * it neither start a nested inspection nor clear FORMED.
	 */
	private boolean checking;
	/**
	 * Placeholder with MISSING status until refreshStructure stores a real inspection.
	 */
	private StorageStructure.Inspection inspection = new StorageStructure.Inspection(StorageStructure.MISSING, 16, 6, 2, 0);
	/**
	 * Read-only view sent to the menu; values wider than 16 bits are split into halves, e.g. 70000
	 * stored energy gives index 0 = 70000 & 0xFFFF = 4464 and index 3 = 70000 >>> 16 = 1, and 1 *
	 * 65536 + 4464 = 70000.
	 */
	private final ContainerData menuData = new ContainerData() {
		@Override
		public int get(int index) {
			return switch (index) {
				case 0 -> (int) energy().stored() & 0xFFFF;
				case 1 -> isOnline() ? 1 : 0;
				case 2 -> occupiedSlots();
				case 3 -> (int) (energy().stored() >>> 16);
				case 4 -> (int) energy().capacity() & 0xFFFF;
				case 5 -> (int) (energy().capacity() >>> 16);
				case 6 -> tier();
				case 7 -> getContainerSize();
				case 8 -> core.maintenance();
				case 9 -> core.inputLimit();
				case 10 -> moduleMask();
				case 11 -> core.temperature();
				case 12 -> water;
				case 13 -> core.overheated() ? 1 : 0;
				case 14 -> inspection.status();
				case 15 -> inspection.casings();
				case 16 -> inspection.banks();
				case 17 -> inspection.coolers();
				// Bit 1, 2 and 4 each say whether module slot 0, 1 or 2 may be removed now.
				case 18 -> (canRemoveModule(0) ? 1 : 0)
					| (canRemoveModule(1) ? 2 : 0)
					| (canRemoveModule(2) ? 4 : 0);
				case 19 -> externalCooling.external() ? 1 : 0;
				// Tank amounts use 81000 units per bucket and are scaled to 1000 per bucket, so
				// 81000 becomes 1000.
				case 20 -> (int) (externalCooling.fluids.input.amount * 1000L / 81000L);
				case 21 -> (int) (externalCooling.fluids.output.amount * 1000L / 81000L);
				case 22 -> externalCooling.status();
				case 23 -> (int) (externalCooling.moved() * 20_000L / 81000L);
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
		}

		@Override
		public int getCount() {
			return DATA_COUNT;
		}
	};
	/**
	 * Container view of the module slots for the menu; every write passes through canInstallModule
	 * or canRemoveModule, so the menu cannot bypass the capacity and archive checks.
	 */
	private final Container moduleInventory = new Container() {
		@Override
		public int getContainerSize() {
			return 3;
		}

		@Override
		public boolean isEmpty() {
			return modules.stream().allMatch(ItemStack::isEmpty);
		}

		@Override
		public ItemStack getItem(int slot) {
			return slot >= 0 && slot < 3 ? modules.get(slot) : ItemStack.EMPTY;
		}

		@Override
		public ItemStack removeItem(int slot, int amount) {
			// Refused when pulling the module would strand items, energy or archive contents, as
			// judged by canFitReplacement.
			if (!canRemoveModule(slot)) return ItemStack.EMPTY;
			var removed = ContainerHelper.removeItem(modules, slot, amount);
			if (!removed.isEmpty()) setChanged();
			return removed;
		}

		@Override
		public ItemStack removeItemNoUpdate(int slot) {
			// Routed through removeItem, so the removal check and the core reconfiguration in
			// setChanged still apply; modules hold one item each.
			return removeItem(slot, 1);
		}

		@Override
		public void setItem(int slot, ItemStack stack) {
			// Rejects slots beyond the current tier, stacks that may not be installed here, and
			// clearing a module that canRemoveModule locks.
			if (slot < 0 || slot >= tier() || !stack.isEmpty() && !canPlaceItem(slot, stack)
				|| stack.isEmpty() && !canRemoveModule(slot)) return;
			// Stores a one-item copy, so the caller's stack is not kept.
			modules.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
			setChanged();
		}

		@Override
		public boolean canPlaceItem(int slot, ItemStack stack) {
			return canInstallModule(slot, stack);
		}

		@Override
		public void setChanged() {
			QuantumStorageBlockEntity.this.setChanged();
		}

		@Override
		public boolean stillValid(Player player) {
			return QuantumStorageBlockEntity.this.stillValid(player);
		}

		@Override
		public void clearContent() {
			// Only modules whose removal is allowed are cleared; locked ones stay.
			for (int index = 0; index < tier(); index++)
				if (canRemoveModule(index)) modules.set(index, ItemStack.EMPTY);
			setChanged();
		}
	};

	public QuantumStorageBlockEntity(BlockPos pos, BlockState state) {
		super(RenroVel.QUANTUM_STORAGE_ENTITY, pos, state);
		// The core is sized from the TIER property of the placed state.
		core = new StorageCore(state.getValue(QuantumStorageBlock.TIER));
	}

	public int tier() {
		// Tier comes from the block state, not from core; setChanged compares the two to decide
		// when to reconfigure.
		return getBlockState().getValue(QuantumStorageBlock.TIER);
	}

	public StorageCore core() {
		return core;
	}

	public DataCenterCooling externalCooling() {
		return externalCooling;
	}

	public boolean hasCoolant() {
		return externalCooling.available();
	}

	public void syncCooling() {
		sync();
	}

	@Override
	public EnergyBuffer energy() {
		return core.energy();
	}

	public ContainerData menuData() {
		return menuData;
	}

	public Container modules() {
		return moduleInventory;
	}

	public int moduleMask() {
		// The client has no module stacks to read, so it returns the mask from the last update
		// tag; the server ORs each installed module's mask.
		if (level != null && level.isClientSide()) return renderMask;
		var mask = 0;
		for (var index = 0; index < tier(); index++)
			mask |= StorageUpgrade.fromStack(modules.get(index)).mask();
		return mask;
	}

	public int water() {
		return level != null && level.isClientSide() ? renderWater : water;
	}

	public int temperature() {
		return level != null && level.isClientSide() ? renderTemperature : core.temperature();
	}

	public boolean cooling() {
		return level != null && level.isClientSide() ? renderCooling : core.cooling();
	}

	private double clientDelta(float partialTick) {
		// Ticks since the snapshot plus the partial tick, clamped to 0..25 so a late snapshot does
		// not run the animation on forever; e.g. snapshot at 100, time 103, partial 0.5 gives 3.5.
		return level == null ? 0 : Math.clamp(level.getGameTime() + partialTick - clientSnapshotAt, 0, 25);
	}

	public double clientAnimation(float partialTick) {
		// Advances only while the block is ACTIVE or cooling.
		return animationTicks + (getBlockState().getValue(QuantumStorageBlock.ACTIVE) || renderCooling
			? clientDelta(partialTick) : 0);
	}

	public double clientFanDegrees(float partialTick) {
		// Fan speed is 6 + (temperature - AMBIENT) / 25 degrees per tick, clamped to 6..30; 100
		// above ambient gives 10, and 600 or more above gives the 30 cap.
		return fanDegrees + (renderFans ? Math.clamp(6 + (temperature() - StorageCore.AMBIENT) / 25, 6, 30)
			* clientDelta(partialTick) : 0);
	}

	public StorageStructure.Inspection inspection() {
		return inspection;
	}

	public boolean isStructureFormed() {
		// Tiers below 3 have no multiblock and count as formed.
		if (tier() < 3) return true;
		if (level == null || isRemoved()) return false;
		// The server re-inspects lazily when marked dirty; a call made during an inspection uses
		// the current state.
		if (!level.isClientSide() && dirtyStructure && !checking) refreshStructure();
		// Also needs the structure's chunks loaded, so an unloaded part takes the block offline.
		return getBlockState().getValue(QuantumStorageBlock.FORMED)
			&& StorageStructure.chunksLoaded(level, worldPosition, getBlockState().getValue(QuantumStorageBlock.FACING));
	}

	public boolean isOnline() {
		return core.online(isStructureFormed());
	}

	public boolean unlimited() {
		// Only tier 3 with the INFINITY bit in the module mask gets overflow storage.
		return tier() == 3 && (moduleMask() & StorageUpgrade.INFINITY.mask()) != 0;
	}

	public DataCenterArchives.Archive overflow() {
		// Null on the client, without the INFINITY module, or once removed.
		if (!unlimited() || !(level instanceof ServerLevel server) || isRemoved()) return null;
		var archives = DataCenterArchives.get(server);
		// Reclaims the saved archive first; a failed claim falls through to a new id.
		if (archiveId != null) {
			var claimed = archives.claim(archiveId, server, worldPosition);
			if (claimed != null) return claimed;
		}
		archiveId = UUID.randomUUID();
		// Calls the base setChanged so the new id gets saved without the core reconfiguration and
		// sync of this class's override.
		super.setChanged();
		return archives.claim(archiveId, server, worldPosition);
	}

	public Storage<ItemVariant> overflowStorage() {
		var archive = overflow();
		// The predicate is checked on each use, so access through an open storage stops once the
		// module goes, the block goes offline or is removed.
		return archive == null ? Storage.empty() : archive.storage(() -> unlimited() && isOnline() && !isRemoved());
	}

	public Storage<ItemVariant> itemStorage(Direction face) {
		var slots = ContainerStorage.of(this, face);
		// Slots come first in the combined storage, so inserts fill the slots before the archive.
		return unlimited() ? new CombinedStorage<>(List.of(slots, overflowStorage())) : slots;
	}

	public int occupiedSlots() {
		// Counts only exposed slots, not hidden expanded ones.
		return (int) items.subList(0, getContainerSize()).stream().filter(stack -> !stack.isEmpty()).count();
	}

	public static boolean acceptsItem(ItemStack stack) {
		// Rejects empty stacks and items that report they cannot fit inside container items.
		return !stack.isEmpty() && stack.getItem().canFitInsideContainerItems();
	}

	public void invalidateStructure() {
		// On the server, a formed tier-3 block drops FORMED and ACTIVE at once, so it goes offline
		// before the next inspection confirms the structure.
		dirtyStructure = true;
		if (level != null && !level.isClientSide() && !checking && tier() == 3
			&& getBlockState().getValue(QuantumStorageBlock.FORMED))
			level.setBlock(worldPosition, getBlockState().setValue(QuantumStorageBlock.FORMED, false)
				.setValue(QuantumStorageBlock.ACTIVE, false), Block.UPDATE_CLIENTS);
	}

	public void refreshStructure() {
		if (level == null || level.isClientSide() || isRemoved() || tier() < 3 || checking) return;
		checking = true;
		try {
			inspection = StorageStructure.inspect(level, worldPosition, getBlockState());
			var formed = inspection.status() == StorageStructure.READY;
			// Binds the parts when ready and unbinds them otherwise, so parts never stay attached
			// to a broken structure.
			if (formed) StorageStructure.bind(this);
			else StorageStructure.unbind(this);
			var next = getBlockState().setValue(QuantumStorageBlock.FORMED, formed);
			// Writes the state only when FORMED actually changes, avoiding a block update every
			// inspection.
			if (!next.equals(getBlockState())) level.setBlock(worldPosition, next, Block.UPDATE_ALL);
			dirtyStructure = false;
			sync();
		} finally {
			// Cleared in finally so a failing inspection does not block every later one.
			checking = false;
		}
	}

	@Override
	public long receiveFrom(EnergyBuffer source, long maxAmount) {
		if (maxAmount < 0) throw new IllegalArgumentException("negative budget");
		// Receives nothing on the client, through a stale reference no longer at this position,
		// once removed, or as an unformed tier 3.
		if (level != null && (level.isClientSide() || level.getBlockEntity(worldPosition) != this)
			|| isRemoved() || tier() == 3 && !isStructureFormed()) return 0;
		// Budget left this tick is inputLimit minus what was already received in the same game
		// tick; e.g. limit 256 with 200 taken and 100 offered moves min(100, 56) = 56.
		var remaining = core.inputLimit() - (level == null || lastReceiveTick != level.getGameTime()
			? 0 : receivedThisTick);
		var moved = EnergyTransfer.move(source, energy(), Math.min(maxAmount, Math.max(0, remaining)));
		if (moved > 0) {
			if (level != null) {
				// The first successful receive in a new tick resets the counter before adding.
				if (lastReceiveTick != level.getGameTime()) {
					lastReceiveTick = level.getGameTime();
					receivedThisTick = 0;
				}
				receivedThisTick += moved;
			}
			setChanged();
			// New energy may bring the block online, so ACTIVE is rechecked.
			updateActivation();
		}
		return moved;
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, QuantumStorageBlockEntity entity) {
		if (level.isClientSide()) return;
		// Tier 3 re-inspects when marked dirty and every 10 ticks, catching part changes that did
		// not invalidate it.
		if (entity.tier() == 3 && (entity.dirtyStructure || level.getGameTime() % 10 == 0))
			entity.refreshStructure();
		// Values from before the core tick, compared afterwards to decide on saving and syncing.
		var temp = entity.core.temperature();
		var cool = entity.core.cooling();
		var fans = entity.core.fansPowered();
		var formed = entity.isStructureFormed();
		// Cooling runs only on a formed structure that is online or above ambient and holds at
		// least the cooling cost in energy.
		var willRun = formed && (entity.core.online(formed) || temp > StorageCore.AMBIENT)
			&& entity.energy().stored() >= entity.core.coolingCost();
		var converted = entity.externalCooling.cycle(willRun);
		// With external cooling on, the core is cooled by what the fluid cycle converted;
		// otherwise by a full 1000 water tank.
		var spent = entity.core.tick(formed, entity.externalCooling.external() ? converted : entity.water == 1000,
			entity.externalCooling.external() ? 6 : 3);
		if (entity.isOnline() || entity.core.cooling()) entity.animationTicks++;
		if (entity.core.fansPowered()) entity.fanDegrees += entity.core.fanSpeed();
		// Marks for saving only when energy was spent or temperature moved.
		if (spent > 0 || temp != entity.core.temperature()) entity.setChanged();
		entity.updateActivation();
		// Syncs on cooling or fan changes, and every 20 ticks so client animations stay close.
		if (cool != entity.core.cooling() || fans != entity.core.fansPowered() || level.getGameTime() % 20 == 0)
			entity.sync();
	}

	private void updateActivation() {
		if (level == null || level.isClientSide() || isRemoved()) return;
		var state = getBlockState();
		// Touches the block state only when ACTIVE differs from the online status.
		if (state.getValue(QuantumStorageBlock.ACTIVE) != isOnline()) {
			var online = isOnline();
			level.setBlock(worldPosition, state.setValue(QuantumStorageBlock.ACTIVE, online), Block.UPDATE_CLIENTS);
			// Tier 3 copies ACTIVE onto every part in the layout, skipping unloaded chunks and
			// positions without a part entity.
			if (tier() == 3) for (var cell : StorageMultiblockLayout.CELLS) {
				var part = StorageStructure.position(worldPosition, state.getValue(QuantumStorageBlock.FACING),
					cell);
				if (!level.hasChunkAt(part)
					|| !(level.getBlockEntity(part) instanceof StoragePartBlockEntity partEntity)) continue;
				level.setBlock(part, partEntity.getBlockState().setValue(StoragePartBlock.ACTIVE, online),
					Block.UPDATE_CLIENTS);
			}
		}
	}

	private void sync() {
		// Sending the same state makes clients fetch getUpdatePacket, which carries the
		// render-only tag.
		if (level != null && !level.isClientSide())
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
	}

	public boolean useCoolant(Player player, InteractionHand hand) {
		if (tier() != 3 || level == null) return false;
		var held = player.getItemInHand(hand);
		// Fluid path: any cold bucket, or an empty bucket in external mode when a tank holds at
		// least one full bucket (81000).
		if (held.is(QuantumFluids.COLD_BUCKET) || held.is(Items.BUCKET) && externalCooling.external()
			&& (externalCooling.fluids.input.amount >= 81000L
			|| externalCooling.fluids.output.amount >= 81000L)) {
			// On the client, reports the interaction as handled and leaves the work to the server.
			if (level.isClientSide()) return true;
			// An empty bucket drains the output tank first when it holds a full bucket, else the
			// input; a cold bucket always goes to the input tank.
			var tank = held.is(Items.BUCKET) && externalCooling.fluids.output.amount >= 81000L
				? externalCooling.fluids.output : externalCooling.fluids.input;
			var coldBucket = held.is(QuantumFluids.COLD_BUCKET);
			var accepted = FluidStorageUtil.interactWithFluidStorage(tank, player, hand);
			// A successful cold bucket switches cooling to the external loop.
			if (accepted && coldBucket) externalCooling.setExternal(true);
			return accepted;
		}
		// Water is all or nothing: fill only from empty, drain only from a full 1000.
		var fill = held.is(Items.WATER_BUCKET) && water() == 0;
		var drain = held.is(Items.BUCKET) && water() == 1000;
		if (!fill && !drain) return false;
		if (level.isClientSide()) return true;
		water = fill ? 1000 : 0;
		// Filling with water leaves external cooling mode.
		if (fill) externalCooling.setExternal(false);
		// Hands back the other bucket using the game's usual bucket-exchange rules.
		player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, new ItemStack(fill
			? Items.BUCKET : Items.WATER_BUCKET)));
		setChanged();
		sync();
		return true;
	}

	/**
	 * Highest level among installed modules of the given kind, or 0 when none.
	 */
	public int moduleLevel(MachineUpgrade kind) {
		var value = 0;
		for (var index = 0; index < tier(); index++) {
			var upgrade = MachineUpgrades.fromStack(modules.get(index));
			if (upgrade.is(kind)) value = Math.max(value, upgrade.level());
		}
		return value;
	}

	public boolean canInstallModule(int slot, ItemStack stack) {
		if (slot < 0 || slot >= tier()) return false;
		var next = StorageUpgrade.fromStack(stack);
		var generic = MachineUpgrades.fromStack(stack);
		// Rejects non-storage items, INFINITY below tier 3, and upgrades not allowed at the
		// MachineTier at index tier() - 1.
		if (next == StorageUpgrade.NONE || next == StorageUpgrade.INFINITY && tier() != 3
			|| !generic.allowed(MachineTier.values()[tier() - 1])) return false;
		// Refuses a second copy of the same module in another slot; re-placing into the same slot
		// is allowed.
		for (var index = 0; index < tier(); index++)
			if (index != slot && StorageUpgrade.fromStack(modules.get(index)) == next) return false;
		return canFitReplacement(slot, stack);
	}

	public boolean canRemoveModule(int slot) {
		// Removing a module is checked as replacing it with an empty stack.
		return slot >= 0 && slot < tier() && canFitReplacement(slot, ItemStack.EMPTY);
	}

	private boolean canFitReplacement(int slot, ItemStack stack) {
		// Taking out INFINITY is refused while its archive holds anything, so overflow items
		// cannot be cut off.
		if (StorageUpgrade.fromStack(modules.get(slot)) == StorageUpgrade.INFINITY && StorageUpgrade.fromStack(stack) != StorageUpgrade.INFINITY) {
			var archive = overflow();
			if (archive != null && !archive.isEmpty()) return false;
		}
		var capacityLevel = 0;
		for (var index = 0; index < tier(); index++) {
			// Simulates the configuration with the candidate in place of the slot's current
			// module.
			var upgrade = MachineUpgrades.fromStack(index == slot ? stack : modules.get(index));
			if (upgrade.is(MachineUpgrade.CAPACITY)) capacityLevel = upgrade.level();
		}
		// Stored energy must fit the new capacity; the long cast keeps the product from
		// overflowing int.
		if (energy().stored() > (long) StorageCore.baseCapacity(tier()) * UpgradeStats.capacity(capacityLevel)) return false;
		var size = StorageCore.slots(tier(), capacityLevel);
		// Any stack beyond the new slot count blocks the change, so a downgrade never hides items.
		for (var index = size; index < MAX_SLOTS; index++)
			if (!items.get(index).isEmpty()) return false;
		return true;
	}

	public boolean promote(Player player, int next) {
		// Server only, for players allowed to build, and only one tier up, to at most 3.
		if (level == null || level.isClientSide() || !player.getAbilities().mayBuild
			|| next != tier() + 1 || next > 3) return false;
		if (next == 3 && !StorageStructure.canConvert(level, worldPosition, getBlockState(), player)) return false;
		// Closes every menu open on this block before the slot count changes under it.
		for (var candidate : level.players())
			if (candidate instanceof ServerPlayer server && candidate.containerMenu instanceof QuantumStorageMenu menu
				&& menu.references(this)) server.closeContainer();
		level.setBlock(worldPosition, getBlockState().setValue(QuantumStorageBlock.TIER, next), Block.UPDATE_ALL);
		core.configure(next, moduleMask(), moduleLevel(MachineUpgrade.EFFICIENCY), moduleLevel(MachineUpgrade.CAPACITY));
		// Invalidating and then refreshing inspects the new tier-3 structure at once instead of on
		// a later tick.
		invalidateStructure();
		refreshStructure();
		setChanged();
		return true;
	}

	@Override
	public int getContainerSize() {
		return core.slots();
	}

	@Override
	public boolean isEmpty() {
		// On a server with INFINITY installed, this can claim a new archive through overflow.
		var archive = overflow();
		// Checks all MAX_SLOTS, including slots hidden at the current size.
		return (archive == null || archive.isEmpty()) && items.stream().allMatch(ItemStack::isEmpty);
	}

	@Override
	public ItemStack getItem(int slot) {
		return slot >= 0 && slot < getContainerSize() ? items.get(slot) : ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		// While offline, nothing can be taken out.
		if (!isOnline() || slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
		var result = ContainerHelper.removeItem(items, slot, amount);
		if (!result.isEmpty()) setChanged();
		return result;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		return !isOnline() || slot < 0 || slot >= getContainerSize()
			? ItemStack.EMPTY
			: ContainerHelper.takeItem(items, slot);
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		// Accepts any slot below MAX_SLOTS regardless of size or online state, and trims the given
		// stack in place to the max stack size.
		if (slot < 0 || slot >= MAX_SLOTS) return;
		stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
		items.set(slot, stack);
		setChanged();
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// Inserting needs the block online and an item that acceptsItem allows.
		return slot >= 0 && slot < getContainerSize() && isOnline() && acceptsItem(stack);
	}

	@Override
	public boolean canTakeItem(Container container, int slot, ItemStack stack) {
		return slot >= 0 && slot < getContainerSize() && isOnline();
	}

	@Override
	public int[] getSlotsForFace(Direction side) {
		// Every exposed slot is open from every side.
		return IntStream.range(0, getContainerSize()).toArray();
	}

	@Override
	public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
		return canPlaceItem(slot, stack);
	}

	@Override
	public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
		return canTakeItem(this, slot, stack);
	}

	@Override
	public void clearContent() {
		// Empties all MAX_SLOTS item slots; modules are untouched.
		items.clear();
		setChanged();
	}

	@Override
	public void setChanged() {
		super.setChanged();
		// Only the low three mask bits go to the core.
		var coreMask = moduleMask() & 0x7;
		// Skips reconfiguring while core is null or already matches tier, mask and both module
		// levels, so ordinary item changes cost nothing more.
		if (core == null || core.tier() == tier() && core.mask() == coreMask && core.efficiencyLevel() == moduleLevel(MachineUpgrade.EFFICIENCY) && core.capacityLevel() == moduleLevel(MachineUpgrade.CAPACITY)) return;
		core.configure(tier(), coreMask, moduleLevel(MachineUpgrade.EFFICIENCY), moduleLevel(MachineUpgrade.CAPACITY));
		updateActivation();
		sync();
	}

	@Override
	public boolean stillValid(Player player) {
		// 144 is 12 blocks squared.
		return level != null && !isRemoved() && level.getBlockEntity(worldPosition) == this
			&& player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 144;
	}

	@Override
	public Component getDisplayName() {
		// Tier 2 and 3 have their own names; any other tier uses the base block name.
		return Component.translatable(switch (tier()) {
			case 2 -> "item.renrovel.industrial_storage";
			case 3 -> "item.renrovel.data_center";
			default -> "block.renrovel.quantum_storage";
		});
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
		return new QuantumStorageMenu(id, inventory, this, menuData);
	}

	// Slots 0-251 hold the first items, 252-254 the modules.
	private NonNullList<ItemStack> packed() {
		var result = NonNullList.withSize(PACKED_SIZE, ItemStack.EMPTY);
		for (var index = 0; index < 252; index++) result.set(index, items.get(index));
		for (var index = 0; index < 3; index++)
			result.set(252 + index, modules.get(index));
		return result;
	}

	private void unpack(NonNullList<ItemStack> packed) {
		items.clear();
		for (var index = 0; index < 252; index++) items.set(index, packed.get(index));
		for (var index = 0; index < 3; index++)
			modules.set(index, packed.get(252 + index));
		// A fresh core resets energy and temperature; callers restore them afterwards.
		core = new StorageCore(tier());
		core.configure(tier(), moduleMask(), moduleLevel(MachineUpgrade.EFFICIENCY),
			moduleLevel(MachineUpgrade.CAPACITY));
	}

	private void saveExpanded(ValueOutput output) {
		// Slots 252 and up are written only when any is filled, as one list of 1116 entries.
		if (items.subList(252, MAX_SLOTS).stream().anyMatch(stack -> !stack.isEmpty()))
			output.store("expanded_items", ItemStack.OPTIONAL_CODEC.listOf(), items.subList(252, MAX_SLOTS));
	}

	private void loadExpanded(ValueInput input) {
		var saved = input.read("expanded_items", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
		// Reads at most MAX_SLOTS - 252 entries; slots past a shorter list stay empty because
		// unpack cleared them, so unpack must run first.
		for (var index = 0; index < Math.min(saved.size(), MAX_SLOTS - 252); index++)
			items.set(index + 252, saved.get(index));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		ContainerHelper.saveAllItems(output, packed());
		saveExpanded(output);
		if (archiveId != null) output.putString("archive", archiveId.toString());
		output.putLong("energy", energy().stored());
		output.putInt("water", water);
		output.putInt("temperature", core.temperature());
		output.putBoolean("overheated", core.overheated());
		output.putInt("thermal_clock", core.thermalClock());
		output.putLong("animation_ticks", animationTicks);
		output.putLong("fan_degrees", fanDegrees);
		externalCooling.save(output.child("external_cooling"));
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Client update tags carry only render fields; items, energy and the archive are left
		// untouched.
		if (input.getBooleanOr("render_only", false)) {
			renderMask = input.getIntOr("modules", 0) & 0xF;
			renderWater = input.getIntOr("water", 0);
			renderTemperature = input.getIntOr("temperature", StorageCore.AMBIENT);
			renderCooling = input.getBooleanOr("cooling", false);
			renderFans = input.getBooleanOr("fans", false);
			externalCooling.load(input.childOrEmpty("external_cooling"));
			animationTicks = input.getLongOr("animation_ticks", 0);
			fanDegrees = input.getLongOr("fan_degrees", 0);
			// Stamps the arrival time used by clientDelta.
			clientSnapshotAt = level == null ? 0 : level.getGameTime();
			return;
		}
		var packed = NonNullList.withSize(PACKED_SIZE, ItemStack.EMPTY);
		ContainerHelper.loadAllItems(input, packed);
		unpack(packed);
		loadExpanded(input);
		// An absent or malformed id becomes null, so overflow creates a new archive.
		loadArchive(input.getStringOr("archive", ""));
		core.restore(input.getLongOr("energy", 0), input.getIntOr("temperature", StorageCore.AMBIENT),
			input.getBooleanOr("overheated", false), input.getIntOr("thermal_clock", 0));
		water = Math.clamp(input.getIntOr("water", 0), 0, 1000);
		externalCooling.load(input.childOrEmpty("external_cooling"));
		animationTicks = Math.max(0, input.getLongOr("animation_ticks", 0));
		fanDegrees = Math.max(0, input.getLongOr("fan_degrees", 0));
		// Forces a fresh structure inspection and a clean input budget after loading.
		dirtyStructure = true;
		lastReceiveTick = Long.MIN_VALUE;
		receivedThisTick = 0;
	}

	/**
	 * The item form carries the packed slots in the CONTAINER component and everything else under
	 * "renrovel" in custom data. The keys must match those read in applyImplicitComponents.
	 */
	@Override
	protected void collectImplicitComponents(DataComponentMap.Builder components) {
		super.collectImplicitComponents(components);
		// Writes the same state as saveAdditional; the expanded slots go to a temporary output and
		// are merged so "expanded_items" sits beside the other keys.
		components.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(packed()));
		var charge = new CompoundTag();
		if (archiveId != null) charge.putString("archive", archiveId.toString());
		charge.putLong("energy", energy().stored());
		charge.putInt("water", water);
		charge.putInt("temperature", core.temperature());
		charge.putBoolean("overheated", core.overheated());
		charge.putInt("thermal_clock", core.thermalClock());
		charge.putLong("animation_ticks", animationTicks);
		charge.putLong("fan_degrees", fanDegrees);
		var coolingOut = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
			level.registryAccess());
		externalCooling.save(coolingOut);
		charge.put("external_cooling", coolingOut.buildResult());
		var expanded = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
		saveExpanded(expanded);
		charge.merge(expanded.buildResult());
		var wrapper = new CompoundTag();
		wrapper.put("renrovel", charge);
		components.set(DataComponents.CUSTOM_DATA, CustomData.of(wrapper));
	}

	@Override
	protected void applyImplicitComponents(DataComponentGetter components) {
		super.applyImplicitComponents(components);
		var packed = NonNullList.withSize(PACKED_SIZE, ItemStack.EMPTY);
		// A missing component unpacks as all empty slots.
		components.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(packed);
		unpack(packed);
		var wrapper = components.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		var charge = wrapper.getCompoundOrEmpty("renrovel");
		loadArchive(charge.getStringOr("archive", ""));
		// Runs after unpack, which clears the items, so expanded slots are not wiped.
		loadExpanded(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), charge));
		core.restore(charge.getLongOr("energy", 0), charge.getIntOr("temperature", StorageCore.AMBIENT),
			charge.getBooleanOr("overheated", false), charge.getIntOr("thermal_clock", 0));
		water = Math.clamp(charge.getIntOr("water", 0), 0, 1000);
		externalCooling.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
			charge.getCompoundOrEmpty("external_cooling")));
		animationTicks = Math.max(0, charge.getLongOr("animation_ticks", 0));
		fanDegrees = Math.max(0, charge.getLongOr("fan_degrees", 0));
		// setChanged reconfigures the core for the loaded modules, then ACTIVE and clients are
		// updated.
		setChanged();
		updateActivation();
		sync();
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The render-only marker sends loadAdditional down its client branch; no items, energy or
		// archive id go to clients.
		var tag = new CompoundTag();
		tag.putBoolean("render_only", true);
		tag.putInt("modules", moduleMask());
		tag.putInt("water", water);
		tag.putInt("temperature", core.temperature());
		tag.putBoolean("cooling", core.cooling());
		tag.putLong("animation_ticks", animationTicks);
		tag.putLong("fan_degrees", fanDegrees);
		tag.putBoolean("fans", core.fansPowered());
		var coolingOut = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
		externalCooling.save(coolingOut);
		tag.put("external_cooling", coolingOut.buildResult());
		return tag;
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		// Drops every key the item components already carry, so an item does not hold them twice;
		// "Items" is the list written by ContainerHelper.saveAllItems.
		for (var key : new String[]{"Items", "archive", "expanded_items", "energy", "water", "temperature",
			"overheated", "thermal_clock", "animation_ticks", "fan_degrees", "external_cooling"}) output.discard(key);
	}

	private void loadArchive(String id) {
		try {
			archiveId = id.isEmpty() ? null : UUID.fromString(id);
		} catch (IllegalArgumentException exception) {
			archiveId = null;
		}
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState old) {
		// On a tier-3 server block, releases the archive held at this position and unbinds the
		// parts.
		if (level instanceof ServerLevel server && tier() == 3) {
			if (archiveId != null) {
				var archive = DataCenterArchives.get(server).owned(archiveId, server, pos);
				if (archive != null) archive.release(server, pos);
			}
			StorageStructure.unbind(this);
		}
	}
}
