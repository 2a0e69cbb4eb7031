/*
 * Builds the menu for a crop-growing machine in three tiers over an 18-slot container. The
 * container holds four seed slots, nine output slots, upgrade slots whose count follows the tier,
 * a fertilizer module slot and a bone meal slot. Server menus wrap the block entity and read the
 * tier from its core; client menus use blank containers of the same size. The getters decode 30
 * synced integers, reassembling 16-bit halves for energy and clamping the rest. Button clicks
 * reconfigure the machine's link after ownership and world checks, and shift-clicks route stacks
 * by kind using the fixed order of menu slots.
 */
package pt.renrovel.menu;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumCultivatorBlockEntity;
import pt.renrovel.energy.CultivatorCore;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;

public final class QuantumCultivatorMenu extends AbstractContainerMenu {
	public static final int DATA_COUNT = 30, MACHINE_SIZE = 13, OUTPUT_START = 4, INVENTORY_X = 26,
		INVENTORY_Y = 154;
	/**
	 * Menu indices run 13 to 39 for main inventory and 40 to 48 for hotbar; from 49 come the
	 * upgrade slots, then the fertilizer and bone meal slots. PLAYER_START also serves as the
	 * container index of the first upgrade module.
	 */
	private static final int PLAYER_START = 13, HOTBAR_START = 40, PLAYER_END = 49;
	private final Container container;
	private final ContainerData data;
	private final MachineTier tier;
	private final Inventory ownerInventory;

	public QuantumCultivatorMenu(int containerId, Inventory inventory) {
		// The container has 18 slots for every tier, because the fertilizer and bone meal slots
		// sit at fixed indices 16 and 17.
		this(containerId, inventory, new SimpleContainer(18), new SimpleContainerData(DATA_COUNT),
			MachineTier.BASIC);
	}

	public static QuantumCultivatorMenu industrial(int id, Inventory inv) {
		return new QuantumCultivatorMenu(id, inv, new SimpleContainer(18), new SimpleContainerData(DATA_COUNT),
			MachineTier.INDUSTRIAL);
	}

	public static QuantumCultivatorMenu advanced(int id, Inventory inv) {
		return new QuantumCultivatorMenu(id, inv, new SimpleContainer(18), new SimpleContainerData(DATA_COUNT),
			MachineTier.QUANTUM);
	}

	public QuantumCultivatorMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
		this(containerId, inventory, container, data,
			container instanceof QuantumCultivatorBlockEntity c ? c.core().tier() : MachineTier.BASIC);
	}

	private QuantumCultivatorMenu(int containerId, Inventory inventory, Container container, ContainerData data,
	                              MachineTier tier) {
		super(switch (tier) {
			case BASIC -> RenroVel.QUANTUM_CULTIVATOR_MENU;
			case INDUSTRIAL -> RenroVel.INDUSTRIAL_CULTIVATOR_MENU;
			case QUANTUM -> RenroVel.ADVANCED_CULTIVATOR_MENU;
		}, containerId);
		checkContainerSize(container, 18);
		checkContainerDataCount(data, DATA_COUNT);
		this.container = container;
		this.data = data;
		this.tier = tier;
		ownerInventory = inventory;
		// Seeds fill a 2x2 grid at x 26 and 44, y 40 and 58. Each slot requires both the block
		// entity's per-index seed rule and the container's own check.
		for (int seed = 0; seed < 4; seed++) {
			final int index = seed;
			addSlot(new Slot(container, index, INVENTORY_X + (seed % 2) * 18, 40 + (seed / 2) * 18) {
				@Override
				public boolean mayPlace(ItemStack stack) {
					return QuantumCultivatorBlockEntity.acceptsSeed(index, stack) &&
						container.canPlaceItem(index, stack);
				}
			});
		}
		// Outputs form a 3x3 grid with x from 98 to 134 and y from 32 to 68; they refuse
		// placement, so items can only be taken out.
		for (int output = 0; output < 9; output++)
			addSlot(new Slot(container, OUTPUT_START + output,
				INVENTORY_X + 72 + (output % 3) * 18, 32 + (output / 3) * 18) {
				@Override
				public boolean mayPlace(ItemStack stack) {return false;}
			});
		addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
		for (int i = 0; i < tier.upgradeSlots(); i++) {
			final int module = i;
			// Modules use container indices from 13, below the fertilizer slot at 16, and sit at y
			// 118 centred on x 98 with 28-pixel spacing.
			addSlot(new Slot(container, PLAYER_START + i,
				INVENTORY_X + 72 - (tier.upgradeSlots() - 1) * 14 + i * 28, INVENTORY_Y - 36) {
				@Override
				public boolean mayPlace(ItemStack stack) {
					return MachineUpgrades.fits(container, PLAYER_START + module, stack, tier,
						storedEnergy(), baseCapacity(), PLAYER_START) &&
						container.canPlaceItem(PLAYER_START + module, stack);
				}

				@Override
				public boolean mayPickup(Player player) {
					return MachineUpgrades.fits(container, PLAYER_START + module, ItemStack.EMPTY, tier,
						storedEnergy(), baseCapacity(), PLAYER_START);
				}

				@Override
				public int getMaxStackSize() {return 1;}

				@Override
				public int getMaxStackSize(ItemStack stack) {return 1;}
			});
		}
		// Container slot 16 holds a single fertilizer module, while slot 17 takes bone meal in
		// normal stack sizes.
		addSlot(new Slot(container, 16, INVENTORY_X + 154, 40) {
			@Override
			public boolean mayPlace(ItemStack stack) {return stack.is(RenroVel.FERTILIZER_MODULE);}

			@Override
			public int getMaxStackSize() {return 1;}

			@Override
			public int getMaxStackSize(ItemStack stack) {return 1;}
		});
		addSlot(new Slot(container, 17, INVENTORY_X + 154, 64) {
			@Override
			public boolean mayPlace(ItemStack stack) {return stack.is(Items.BONE_MEAL);}
		});
		addDataSlots(data);
	}

	public int storedEnergy() {
		// Energy joins index 0 (low) and index 4 (high) as unsigned halves, so 5 and 1 give 65541.
		// The result is capped at 64 times the base capacity.
		return Math.clamp((data.get(0) & 0xffff) | ((data.get(4) & 0xffff) << 16), 0, baseCapacity() * 64);
	}

	public MachineTier tier() {return tier;}

	public int baseCapacity() {return CultivatorCore.baseCapacity(tier);}

	public int capacity() {
		// Capacity joins indices 5 and 6 and never reports below the base capacity.
		return Math.clamp((data.get(5) & 0xffff) | ((data.get(6) & 0xffff) << 16), baseCapacity(),
			baseCapacity() * 64);
	}

	/**
	 * This is the side length of the plot square: a tier numbered 1 gives 3, and one numbered 2
	 * gives 5, or 25 plots.
	 */
	public int width() {return 1 + tier.number() * 2;}

	public int plantCost() {return Math.clamp(data.get(8), 1, 64);}

	public int harvestCost() {return Math.clamp(data.get(9), 1, 256);}

	public int interval() {return Math.clamp(data.get(10), 1, 20);}

	public int fertilizeCost() {return Math.clamp(data.get(17), 1, 128);}

	public boolean hasFertilizer() {return data.get(16) != 0;}

	public MachineUpgrade upgrade(int slot) {
		// Upgrade ids start at data index 12, so slot 0 reads index 12.
		return slot >= 0 && slot < tier.upgradeSlots() ?
			MachineUpgrade.fromId(data.get(PLAYER_START - 1 + slot)) : MachineUpgrade.NONE;
	}

	public boolean references(Container other) {return container == other;}

	/**
	 * Indices 18 to 29 hold link settings read as unsigned 16-bit values; any other index gives 0.
	 */
	public int linkValue(int index) {return index >= 18 && index < 30 ? data.get(index) & 0xffff : 0;}

	@Override
	public boolean clickMenuButton(Player player, int action) {
		// Changes are made only on the server-side block entity, and only for the owner of this
		// open, still valid menu. The machine must not be dismantling and must still be the block
		// entity at its position.
		if (!(container instanceof QuantumCultivatorBlockEntity farm) ||
			player != ownerInventory.player || player.containerMenu != this ||
			!stillValid(player) || farm.isDismantling() || farm.getLevel() == null ||
			farm.getLevel().isClientSide() || farm.getLevel().getBlockEntity(farm.getBlockPos()) != farm)
			return false;
		boolean changed = farm.link().configure(action);
		// Marking the block entity changed flags the new link setup to be saved, and broadcasting
		// sends the updated data to the client at once.
		if (changed) {
			farm.setChanged();
			broadcastChanges();
		}
		return changed;
	}

	public int status() {return Math.clamp(data.get(1), 0, 9);}

	/**
	 * Valid plots cannot exceed width squared, and maturePlots cannot exceed validPlots.
	 */
	public int validPlots() {return Math.clamp(data.get(2), 0, width() * width());}

	public int maturePlots() {return Math.clamp(data.get(3), 0, validPlots());}

	@Override
	public boolean stillValid(Player player) {
		// The menu becomes invalid if the machine's tier changed after opening, since the menu
		// type and upgrade slot count depend on it.
		return container.stillValid(player) && (!(container instanceof QuantumCultivatorBlockEntity b) ||
			b.core().tier() == tier);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem(), original = stack.copy();
		boolean moved = false;
		// upgradeEnd is the fertilizer slot's menu index; the bone meal slot is the one after it.
		int upgradeEnd = PLAYER_END + tier.upgradeSlots();
		// From the player inventory, fertilizer modules and bone meal go to their own slots,
		// upgrade modules go to the upgrade row, and other items go to the first seed slot whose
		// rule accepts them.
		if (index >= PLAYER_START && index < PLAYER_END) {
			if (stack.is(RenroVel.FERTILIZER_MODULE))
				moved = moveItemStackTo(stack, upgradeEnd, upgradeEnd + 1, false);
			else if (stack.is(Items.BONE_MEAL))
				moved = moveItemStackTo(stack, upgradeEnd + 1, slots.size(), false);
			else if (MachineUpgrades.fromStack(stack) == MachineUpgrade.NONE) {
				for (int seed = 0; seed < 4; seed++)
					if (QuantumCultivatorBlockEntity.acceptsSeed(seed, stack)) {
						// Only the first accepting seed slot is tried; if it is full, the item
						// instead swaps between main inventory and hotbar.
						moved = moveItemStackTo(stack, seed, seed + 1, false);
						break;
					}
				if (!moved) moved = index < HOTBAR_START ?
					moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false) :
					moveItemStackTo(stack, PLAYER_START, HOTBAR_START, false);
			} else moved = moveItemStackTo(stack, PLAYER_END, upgradeEnd, false);
		} else moved = moveItemStackTo(stack, PLAYER_START, PLAYER_END, true);
		// Returning EMPTY when nothing moved ends the caller's repeat loop.
		if (!moved || stack.getCount() == original.getCount()) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		slot.onTake(player, stack);
		return original;
	}
}
