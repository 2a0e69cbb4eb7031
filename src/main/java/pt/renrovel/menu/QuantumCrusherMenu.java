/*
 * Builds the container menu for a crusher machine in three tiers. It lays out an input slot, an
 * output slot, the player's 36 inventory slots and a row of single-item upgrade slots whose count
 * follows the tier. On the server the container and synced data come from the block entity, and
 * the tier is read from its core; on the client, blank local containers of matching size are used.
 * The getters decode the synced integers, joining 16-bit halves for energy and clamping each value
 * into a fixed range. Shift-clicks route stacks by kind, and button clicks go to MachineLinkMenu.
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

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumCrusherBlockEntity;
import pt.renrovel.energy.CrusherCore;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.MachineLinkMenu;
import pt.renrovel.recipe.CrushingRecipe;
import pt.renrovel.recipe.QuantumProcessingRecipe;

public final class QuantumCrusherMenu extends AbstractContainerMenu {
	/**
	 * These are container indices of the machine slots, and also their menu slot indices, because
	 * these two slots are added first.
	 */
	public static final int INPUT = 0;
	public static final int OUTPUT = 1;
	public static final int INPUT_X = 44;
	public static final int OUTPUT_X = 116;
	public static final int MACHINE_SLOT_Y = 40;
	public static final int INVENTORY_X = 8;
	public static final int INVENTORY_Y = 124;
	// First container slot holding an upgrade module.
	private static final int FIRST_UPGRADE_SLOT = 2;
	// First data index carrying the installed upgrade ids.
	private static final int FIRST_UPGRADE_DATA = 10;

	private final Inventory linkInventory;
	private final Container container;
	private final ContainerData data;
	private final MachineTier tier;

	public QuantumCrusherMenu(int id, Inventory inv) {
		// Client constructor: size 3 must cover 2 + upgradeSlots() for BASIC, or the size check in
		// the main constructor throws.
		this(id, inv, new SimpleContainer(3), new SimpleContainerData(15), MachineTier.BASIC);
	}

	public static QuantumCrusherMenu industrial(int id, Inventory inv) {
		return new QuantumCrusherMenu(id, inv, new SimpleContainer(4),
			new SimpleContainerData(15), MachineTier.INDUSTRIAL);
	}

	public static QuantumCrusherMenu advanced(int id, Inventory inv) {
		return new QuantumCrusherMenu(id, inv, new SimpleContainer(5),
			new SimpleContainerData(15), MachineTier.QUANTUM);
	}

	public QuantumCrusherMenu(int id, Inventory inv, Container container, ContainerData data) {
		// The tier is read from the block entity's core so that menu type and slot layout match
		// the machine; any other container falls back to BASIC.
		this(id, inv, container, data,
			container instanceof QuantumCrusherBlockEntity b ? b.core().tier() : MachineTier.BASIC);
	}

	private QuantumCrusherMenu(int id, Inventory inv, Container container, ContainerData data, MachineTier tier) {
		super(switch (tier) {
			case BASIC -> RenroVel.QUANTUM_CRUSHER_MENU;
			case INDUSTRIAL -> RenroVel.INDUSTRIAL_CRUSHER_MENU;
			case QUANTUM -> RenroVel.ADVANCED_CRUSHER_MENU;
		}, id);
		// checkContainerSize throws if the container has fewer slots than the machine and upgrade
		// slots added below index.
		checkContainerSize(container, 2 + tier.upgradeSlots());
		checkContainerDataCount(data, 15);
		this.linkInventory = inv;
		this.container = container;
		this.data = data;
		this.tier = tier;
		addSlot(new Slot(container, INPUT, INPUT_X, MACHINE_SLOT_Y) {
			@Override
			public boolean mayPlace(ItemStack s) {
				return acceptsInput(s);
			}
		});
		addSlot(new Slot(container, OUTPUT, OUTPUT_X, MACHINE_SLOT_Y) {
			@Override
			public boolean mayPlace(ItemStack s) {
				return false;
			}
		});
		// Adds 27 main slots and then 9 hotbar slots at menu indices 2 to 37, which quickMoveStack
		// relies on.
		addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
		for (int i = 0; i < tier.upgradeSlots(); i++) {
			final int module = i;
			// Upgrade slots take menu indices from 38 but container indices from 2. The x position
			// centres the row on 80 with 28-pixel spacing, so three slots sit at 52, 80 and 108.
			addSlot(new Slot(container, FIRST_UPGRADE_SLOT + i, 80 - (tier.upgradeSlots() - 1) * 14 + i * 28, 88) {
				@Override
				public boolean mayPlace(ItemStack s) {
					return MachineUpgrades.fits(container, FIRST_UPGRADE_SLOT + module, s, tier,
						storedEnergy(), baseCapacity(), FIRST_UPGRADE_SLOT) &&
						container.canPlaceItem(FIRST_UPGRADE_SLOT + module, s);
				}

				@Override
				public boolean mayPickup(Player p) {
					return MachineUpgrades.fits(container, FIRST_UPGRADE_SLOT + module, ItemStack.EMPTY, tier,
						storedEnergy(), baseCapacity(), FIRST_UPGRADE_SLOT);
				}

				@Override
				public int getMaxStackSize() {
					return 1;
				}

				@Override
				public int getMaxStackSize(ItemStack s) {
					return 1;
				}
			});
		}
		addDataSlots(data);
	}

	private boolean acceptsInput(ItemStack stack) {
		// On the server the block entity decides. The client has only a plain container, so it
		// approximates the check with the two recipe lookups against the player's level.
		if (container instanceof QuantumCrusherBlockEntity) return container.canPlaceItem(INPUT, stack);
		return CrushingRecipe.find(stack) != null
			|| QuantumProcessingRecipe.Kind.CRUSHING.accepts(linkInventory.player.level(), stack);
	}

	@Override
	public boolean clickMenuButton(Player p, int action) {
		// Button ids are interpreted by MachineLinkMenu, which receives this menu, the owner's
		// inventory and the container.
		return MachineLinkMenu.action(this, linkInventory, container, p, action);
	}

	public MachineTier tier() {return tier;}

	public int baseCapacity() {return CrusherCore.baseCapacity(tier);}

	private int unsigned(int low, int high) {
		// Each synced entry carries 16 bits, so a 32-bit number is split across two indices; low
		// 0x1234 and high 0x0002 give 0x21234 = 135732.
		return (data.get(low) & 0xffff) | ((data.get(high) & 0xffff) << 16);
	}

	/**
	 * Energy uses indices 0 and 8, and capacity uses 7 and 9. Both are capped at 64 times the
	 * tier's base capacity, and capacity never reports below that base.
	 */
	public int storedEnergy() {return Math.clamp(unsigned(0, 8), 0, baseCapacity() * 64);}

	public int capacity() {return Math.clamp(unsigned(7, 9), baseCapacity(), baseCapacity() * 64);}

	/**
	 * Progress is capped at processTicks, so it cannot exceed the current duration.
	 */
	public int progress() {return Math.clamp(data.get(1), 0, processTicks());}

	public int recipeId() {return Math.clamp(data.get(3), 0, 4);}

	public int processTicks() {return Math.clamp(data.get(4), 1, 100);}

	/**
	 * Masking reads the entry as unsigned, so a value such as 40000 that arrives negative still
	 * clamps as 40000.
	 */
	public int energyPerTick() {return Math.clamp(data.get(5) & 0xffff, 1, 64_000);}

	public int nextTicks() {return Math.clamp(data.get(13), 1, 100);}

	public int nextCost() {return Math.clamp(data.get(14) & 0xffff, 1, 64_000);}

	/**
	 * Upgrade ids start at data index 10. A slot number beyond the tier's count reports NONE
	 * without reading the data.
	 */
	public MachineUpgrade upgrade(int slot) {
		return slot >= 0 && slot < tier.upgradeSlots() ?
			MachineUpgrade.fromId(data.get(FIRST_UPGRADE_DATA + slot)) : MachineUpgrade.NONE;
	}

	public int processingStatus() {return Math.clamp(data.get(6), 0, 4);}

	public boolean isWorking() {return data.get(2) != 0;}

	public boolean references(Container b) {return container == b;}

	@Override
	public boolean stillValid(Player p) {
		// The menu also becomes invalid if the block entity's tier no longer equals the tier this
		// layout was built for.
		return container.stillValid(p) && (!(container instanceof QuantumCrusherBlockEntity b)
			|| b.core().tier() == tier);
	}

	@Override
	public ItemStack quickMoveStack(Player p, int index) {
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem() || !slot.mayPickup(p)) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem(), original = stack.copy();
		// Player inventory occupies menu slots 2 to 37, with 29 to 37 the hotbar; upgrade slots
		// follow from 38 to the end.
		int playerStart = OUTPUT + 1;
		int playerEnd = playerStart + 36;
		boolean moved;
		// From the player inventory: accepted input goes to the input slot, modules go to the
		// upgrade row, and anything else swaps between main inventory and hotbar. Accepted input
		// that finds the input slot full does not fall through.
		if (index >= playerStart && index < playerEnd) {
			if (acceptsInput(stack)) moved = moveItemStackTo(stack, INPUT, INPUT + 1, false);
			else if (MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE)
				moved = moveItemStackTo(stack, playerEnd, slots.size(), false);
			else if (index < playerEnd - 9) moved = moveItemStackTo(stack, playerEnd - 9, playerEnd, false);
			else moved = moveItemStackTo(stack, playerStart, playerEnd - 9, false);
		} else moved = moveItemStackTo(stack, playerStart, playerEnd, true);
		// Returning EMPTY when nothing moved stops the caller from repeating the shift-click.
		if (!moved || original.getCount() == stack.getCount()) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		slot.onTake(p, stack);
		return original;
	}
}
