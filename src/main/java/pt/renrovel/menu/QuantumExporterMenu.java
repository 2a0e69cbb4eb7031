/*
 * Shows an item exporter's settings and status. A preview slot mirrors its filter, and 11 synced
 * integers carry energy, status, destination, counts and the stock target. On the client there is
 * no block entity, so data is a blank local set and each configuring path refuses. On the server,
 * buttons, shift-clicks and the stock target change settings only for the player who owns the open
 * menu, and the change is then broadcast. refreshFilter runs at construction and before each
 * broadcast, so the preview follows the filter.
 */
package pt.renrovel.menu;

import net.minecraft.core.Direction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumExporterBlockEntity;

/**
 * Control menu for an exporter. The first slot is a fake preview of the stored
 * filter: it never accepts, yields or transfers real items.
 */
public final class QuantumExporterMenu extends AbstractContainerMenu {
	public static final int INVENTORY_Y = 150;
	private final Inventory inventory;
	private final QuantumExporterBlockEntity exporter;
	private final ContainerData data;
	/**
	 * This one-slot local container holds the filter item shown in slot 0 and is separate from the
	 * exporter's own inventory.
	 */
	private final SimpleContainer preview = new SimpleContainer(1);

	public QuantumExporterMenu(int id, Inventory inventory) {this(id, inventory, null);}

	public QuantumExporterMenu(int id, Inventory inventory, QuantumExporterBlockEntity exporter) {
		super(RenroVel.QUANTUM_EXPORTER_MENU, id);
		this.inventory = inventory;
		this.exporter = exporter;
		// Client menus have no exporter and get 11 blank entries that sync fills in.
		this.data = exporter == null ? new SimpleContainerData(11) : exporter.menuData();
		checkContainerDataCount(data, 11);
		addSlot(new Slot(preview, 0, 80, 44) {
			@Override
			public boolean mayPlace(ItemStack stack) {return false;}

			@Override
			public boolean mayPickup(Player player) {return false;}

			@Override
			public boolean isFake() {return true;}
		});
		addStandardInventorySlots(inventory, 8, INVENTORY_Y);
		addDataSlots(data);
		refreshFilter();
	}

	public QuantumExporterBlockEntity exporter() {return exporter;}

	public int storedEnergy() {return Math.clamp(data.get(0), 0, 16_000);}

	public int status() {return Math.clamp(data.get(1), 0, 10);}

	public Direction destinationDirection() {
		// Clamping into 0 to 5 keeps the value within the six direction indices that
		// from3DDataValue accepts.
		return Direction.from3DDataValue(Math.clamp(data.get(2), 0, 5));
	}

	public int stockTarget() {return Math.clamp(data.get(8), 0, 4096);}

	/**
	 * Joins indices 9 and 10 as 16-bit halves without a clamp, so a high half of 0x8000 or more
	 * yields a negative number.
	 */
	public int destinationCount() {return (data.get(9) & 0xffff) | ((data.get(10) & 0xffff) << 16);}

	public boolean setStockTarget(Player player, int target) {
		if (ownsOpenMenu(player) && exporter.configureStockTarget(player, target)) {
			broadcastChanges();
			return true;
		}
		return false;
	}

	public int lastMoved() {return Math.clamp(data.get(3), 0, 8);}

	public int storageCount() {return Math.max(0, data.get(4));}

	public int cableCount() {return Math.max(0, data.get(5));}

	public int totalExported() {
		// Uses the same joining for indices 6 and 7, and the max turns a result with the top bit
		// set into 0.
		return Math.max(0, (data.get(6) & 0xffff) | ((data.get(7) & 0xffff) << 16));
	}

	@Override
	public boolean stillValid(Player player) {
		return exporter == null || exporter.stillValid(player);
	}

	public boolean ownsOpenMenu(Player player) {
		// Returns false on the client, where exporter is null, and for any player other than the
		// owner who has this menu open.
		return exporter != null && exporter.getLevel() != null && !exporter.getLevel().isClientSide() &&
			inventory.player == player && player.containerMenu == this && stillValid(player);
	}

	private void refreshFilter() {
		if (exporter != null) preview.setItem(0, exporter.filter());
	}

	@Override
	public void broadcastChanges() {
		refreshFilter();
		super.broadcastChanges();
	}

	@Override
	public boolean clickMenuButton(Player player, int button) {
		if (!ownsOpenMenu(player)) return false;
		boolean changed = switch (button) {
			case 0 -> exporter.cycleDestination(player);
			// Button 1 sets the filter from the item held on the cursor.
			case 1 -> exporter.configureFilter(player, getCarried());
			default -> false;
		};
		if (changed) broadcastChanges();
		return changed;
	}

	@Override
	public void clicked(int index, int button, ContainerInput input, Player player) {
		if (index == 0) return; // The preview slot ignores clicks.
		super.clicked(index, button, input, player);
	}

	@Override
	public boolean canDragTo(Slot slot) {return slot.index > 0 && super.canDragTo(slot);}

	@Override
	public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
		return slot.index > 0 && super.canTakeItemForPickAll(stack, slot);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Index 0 and calls without an owning server-side menu do nothing.
		if (index <= 0 || index >= slots.size() || !ownsOpenMenu(player)) return ItemStack.EMPTY;
		Slot slot = getSlot(index);
		// Shift-clicking an inventory item sets it as the filter and leaves the stack in place;
		// EMPTY is returned in every case.
		if (slot.hasItem() && slot.mayPickup(player) &&
			exporter.configureFilter(player, slot.getItem())) this.broadcastChanges();
		return ItemStack.EMPTY;
	}
}
