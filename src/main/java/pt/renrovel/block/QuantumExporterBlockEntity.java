/*
 * Network exporter block entity that tries once every ACTION_INTERVAL ticks to send items toward
 * the side it faces. It pays COST_PER_ITEM energy for each item moved. Energy enters through
 * receiveFrom, which caps intake at MAX_INPUT per game tick. On each action, serverTick passes the
 * filter, cursor, stock target and an item budget to ExporterTransfer.transfer, stores the
 * returned status fields, and pays only for what moved. Configuration calls come from the player
 * whose open menu is bound to this entity, and each one clears the displayed results. menuData
 * exposes the fields to that menu, and save/load persists the settings and counters but not the
 * status fields.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.menu.QuantumExporterMenu;
import pt.renrovel.network.ExporterTransfer;
import pt.renrovel.network.RenroVelReceiver;

/**
 * Network extractor.  Every action it spends its own energy buffer to push at most
 * eight items toward the side it faces.
 */
public final class QuantumExporterBlockEntity extends BlockEntity implements MenuProvider, RenroVelReceiver {
	public static final long CAPACITY = 16_000L;
	public static final long MAX_INPUT = 256L;
	public static final int MAX_ITEMS = 8;
	public static final long COST_PER_ITEM = 8L;
	/**
	 * Number of ticks between transfer attempts; at 20 ticks per second this is one attempt per
	 * second.
	 */
	public static final int ACTION_INTERVAL = 20;
	public static final int MAX_STOCK_TARGET = 4096;

	/**
	 * The third constructor argument is computed as 256 / 4 = 64.
	 */
	private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, MAX_INPUT, MAX_INPUT / 4L);
	private ItemStack filter = ItemStack.EMPTY;
	private int stockTarget;
	/**
	 * -1 marks "not yet measured"; it is set again by every configuration change and on load,
	 * until the next action fills it in.
	 */
	private int destinationCount = -1;
	private int actionClock;
	/**
	 * Carried from one action to the next through transfer's nextCursor; cleared when the filter
	 * or facing changes.
	 */
	private int cursor;
	private int status;
	private int lastMoved;
	private int onlineStorages;
	private int cableCount;
	private int totalExported;
	/**
	 * MIN_VALUE never equals a real game time, so the first receive always starts a fresh per-tick
	 * count.
	 */
	private long lastReceiveTick = Long.MIN_VALUE;
	private long receivedThisTick;

	/**
	 * Larger values are split into 16-bit halves. For example, totalExported 70000 sends 70000 &
	 * 0xffff = 4464 at index 6 and 1 at index 7. A destinationCount of -1 sends 0xffff at both
	 * index 9 and index 10.
	 */
	private final ContainerData menuData = new ContainerData() {
		@Override public int get(int index) {
			return switch (index) {
				case 0 -> (int) energy.stored();
				case 1 -> status;
				case 2 -> getBlockState().getValue(QuantumExporterBlock.FACING).get3DDataValue();
				case 3 -> lastMoved;
				case 4 -> onlineStorages;
				case 5 -> cableCount;
				case 6 -> totalExported & 0xffff;
				case 7 -> (totalExported >>> 16) & 0xffff;
				case 8 -> stockTarget;
				case 9 -> destinationCount & 0xffff;
				case 10 -> (destinationCount >>> 16) & 0xffff;
				default -> 0;
			};
		}

		@Override public void set(int index, int value) {
		}

		@Override public int getCount() {
			return 11;
		}
	};

	public QuantumExporterBlockEntity(BlockPos pos, BlockState state) {
		super(RenroVel.QUANTUM_EXPORTER_ENTITY, pos, state);
	}

	@Override public EnergyBuffer energy() { return energy; }
	public ContainerData menuData() { return menuData; }
	public int status() { return status; }
	public int stockTarget() { return stockTarget; }
	public int destinationCount() { return destinationCount; }
	public ItemStack filter() { return filter.copy(); }
	public int lastMoved() { return lastMoved; }
	public int totalExported() { return totalExported; }

	@Override
	public long receiveFrom(EnergyBuffer source, long requested) {
		if (requested < 0L) {
			throw new IllegalArgumentException("budget must be non-negative");
		}
		if (level != null && level.isClientSide()) {
			return 0L;
		}
		// If energy was already received in this game tick, only the rest of MAX_INPUT is allowed.
		// For example, after 200 received, a request of 100 moves at most 56. With no level, the
		// full 256 is allowed and nothing is tracked.
		long remainingThisTick = level != null && lastReceiveTick == level.getGameTime()
				? MAX_INPUT - receivedThisTick : MAX_INPUT;
		long moved = EnergyTransfer.move(source, energy, Math.min(requested, remainingThisTick));
		if (moved > 0L) {
			if (level != null) {
				long tick = level.getGameTime();
				// The first successful move in a new tick resets the counter before adding to it.
				if (lastReceiveTick != tick) {
					lastReceiveTick = tick;
					receivedThisTick = 0L;
				}
				receivedThisTick += moved;
			}
			setChanged();
		}
		return moved;
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, QuantumExporterBlockEntity exporter) {
		if (level.isClientSide()) {
			return;
		}
		exporter.actionClock++;
		if (exporter.actionClock >= ACTION_INTERVAL) {
			exporter.actionClock = 0;
			// The budget is stored energy divided by 8, capped at MAX_ITEMS. For example, 50
			// stored allows 6 items, and 1000 stored allows 125, capped to 8.
			int affordable = (int) Math.min(MAX_ITEMS, exporter.energy.stored() / COST_PER_ITEM);
			ExporterTransfer.Result result = ExporterTransfer.transfer(level, pos,
					exporter.getBlockState().getValue(QuantumExporterBlock.FACING), exporter.filter,
					affordable, exporter.cursor, exporter.stockTarget);
			exporter.status = result.status();
			exporter.destinationCount = result.destinationCount();
			exporter.lastMoved = result.moved();
			exporter.onlineStorages = result.onlineStorages();
			exporter.cableCount = result.cableCount();
			exporter.cursor = result.nextCursor();
			if (result.moved() > 0) {
				// Energy is taken after the transfer and only for items that actually moved, so a
				// blocked destination costs nothing.
				exporter.energy.extract(result.moved() * COST_PER_ITEM, false);
				// The addition is done in long and clamped, so the counter stops at
				// Integer.MAX_VALUE instead of wrapping negative.
				exporter.totalExported = (int) Math.min(Integer.MAX_VALUE,
						(long) exporter.totalExported + result.moved());
			}
			BlockState current = exporter.getBlockState();
			boolean active = result.moved() > 0;
			// The block state is rewritten only when ACTIVE changes, which avoids sending a client
			// update on every action.
			if (current.getValue(QuantumExporterBlock.ACTIVE) != active) {
				level.setBlock(pos, current.setValue(QuantumExporterBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
			}
		}
		// Called every tick because actionClock changes every tick and is saved.
		exporter.setChanged();
	}

	private boolean canConfigure(Player player) {
		// Configuration is accepted only on the server, and only from a player whose open
		// QuantumExporterMenu is bound to this entity and whose menu's ownsOpenMenu check passes.
		return level != null && !level.isClientSide() && player.containerMenu instanceof QuantumExporterMenu menu
				&& menu.exporter() == this && menu.ownsOpenMenu(player);
	}

	public boolean configureStockTarget(Player player, int value) {
		// Values from 0 to 4096 inclusive are accepted; anything else leaves the target unchanged
		// and returns false.
		if (!canConfigure(player) || value < 0 || value > MAX_STOCK_TARGET) {
			return false;
		}
		stockTarget = value;
		// Clears the shown results so the menu does not display figures from the old target.
		// Unlike a filter or facing change, this keeps the cursor.
		status = 0;
		lastMoved = 0;
		destinationCount = -1;
		setChanged();
		return true;
	}

	public boolean configureFilter(Player player, ItemStack preview) {
		if (!canConfigure(player)) {
			return false;
		}
		// Only a single-item copy of the preview is kept; an empty preview clears the filter.
		filter = preview.isEmpty() ? ItemStack.EMPTY : preview.copyWithCount(1);
		status = 0;
		lastMoved = 0;
		cursor = 0;
		destinationCount = -1;
		setChanged();
		return true;
	}

	public boolean cycleDestination(Player player) {
		if (!canConfigure(player)) {
			return false;
		}
		Direction current = getBlockState().getValue(QuantumExporterBlock.FACING);
		// Steps the facing through 3D data values 0 to 5 and wraps from 5 back to 0, clearing
		// ACTIVE in the same state update.
		Direction next = Direction.from3DDataValue((current.get3DDataValue() + 1) % 6);
		level.setBlock(worldPosition, getBlockState().setValue(QuantumExporterBlock.FACING, next)
				.setValue(QuantumExporterBlock.ACTIVE, false), Block.UPDATE_ALL);
		status = 0;
		lastMoved = 0;
		cursor = 0;
		destinationCount = -1;
		setChanged();
		return true;
	}

	public boolean stillValid(Player player) {
		return level != null && !isRemoved() && getBlockState().is(RenroVel.QUANTUM_EXPORTER)
				&& Container.stillValidBlockEntity(this, player);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("block.renrovel.quantum_exporter");
	}

	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		return new QuantumExporterMenu(containerId, inventory, this);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putLong("energy", energy.stored());
		// The filter key is written only when a filter is set; on load a missing key reads back as
		// EMPTY.
		if (!filter.isEmpty()) {
			output.store("filter", ItemStack.CODEC, filter);
		}
		output.putInt("stock_target", stockTarget);
		output.putInt("action_clock", actionClock);
		output.putInt("cursor", cursor);
		output.putInt("total_exported", totalExported);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		energy.restore(input.getLongOr("energy", 0L));
		ItemStack loaded = input.read("filter", ItemStack.CODEC).orElse(ItemStack.EMPTY);
		filter = loaded.isEmpty() ? ItemStack.EMPTY : loaded.copyWithCount(1);
		// Loaded values are clamped to valid ranges: stock target to 0..4096, action clock to
		// 0..19 so an action is at most one interval away, and cursor and total to non-negative.
		stockTarget = Math.clamp(input.getIntOr("stock_target", 0), 0, MAX_STOCK_TARGET);
		destinationCount = -1;
		actionClock = Math.clamp(input.getIntOr("action_clock", 0), 0, ACTION_INTERVAL - 1);
		cursor = Math.max(0, input.getIntOr("cursor", 0));
		totalExported = Math.max(0, input.getIntOr("total_exported", 0));
		// Status fields and the per-tick receive tracking are not saved, so they start from zero
		// after a load.
		status = 0;
		lastMoved = 0;
		onlineStorages = 0;
		cableCount = 0;
		lastReceiveTick = Long.MIN_VALUE;
		receivedThisTick = 0L;
	}
}
