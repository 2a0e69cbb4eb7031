/*
 * Runs a one-slot menu that configures the portable terminal held in one hand, plus the player
 * inventory below it. On the server the slot is seeded from the held item's stored module, and
 * every change to it is written back to that item. Two synced values carry the hand and the mode
 * derived from the module, and the mode is refreshed on each broadcast. Client instances have no
 * id, so they skip all persistence and validity checks. The click, drag, pick-all and shift-click
 * handlers all refuse to move the carrier item itself.
 */
package pt.renrovel.portable;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PortableConfigMenu extends AbstractContainerMenu {
	private final Inventory inventory;
	private final InteractionHand hand;
	private final UUID id;
	/**
	 * Writes the slot back to the carrier only on the server (id set), outside the initial load,
	 * and while the menu is still valid, so an item that was swapped into the hand is never
	 * overwritten.
	 */
	private final SimpleContainer module = new SimpleContainer(1) {
		@Override
		public void setChanged() {
			super.setChanged();
			if (!loading && id != null && PortableConfigMenu.this.stillValid(inventory.player)) {
				PortableData.module(carrier(), inventory.player.level(), getItem(0));
				inventory.setChanged();
			}
		}
	};
	/**
	 * True while the constructor seeds the slot, so that setItem's setChanged does not write the
	 * module it just read straight back.
	 */
	private boolean loading;
	/**
	 * Index 0 holds the hand ordinal and index 1 the mode from PortableData.mode (0 to 2);
	 * addDataSlots syncs both to the client.
	 */
	private final SimpleContainerData data = new SimpleContainerData(2);

	/**
	 * Client-side constructor: the hand always defaults to main hand and the id stays null, so the
	 * real hand comes only from synced value 0.
	 */
	public PortableConfigMenu(int id, Inventory inv) {
		this(id, inv, InteractionHand.MAIN_HAND, false);
	}

	public PortableConfigMenu(int menuId, Inventory inv, InteractionHand hand, boolean server) {
		super(PortableTerminals.CONFIG_MENU, menuId);
		this.inventory = inv;
		this.hand = hand;
		// ensureId may write a fresh UUID into the carrier, which must happen before the module is
		// read back from it.
		this.id = server ? PortableData.ensureId(carrier()) : null;
		loading = true;
		if (server) module.setItem(0, PortableData.module(carrier(), inv.player.level()));
		loading = false;
		data.set(0, hand.ordinal());
		addSlot(new Slot(module, 0, 24, 48) {
			@Override public boolean mayPlace(ItemStack stack) {
				return stack.is(PortableTerminals.PLANETARY) || stack.is(PortableTerminals.INTERDIMENSIONAL);
			}
			@Override public int getMaxStackSize() {
				return 1;
			}
		});
		// The inventory takes indexes 1 to 36 after the module slot at 0, and quickMoveStack
		// depends on that layout.
		addStandardInventorySlots(inv, 8, 122);
		addDataSlots(data);
		update();
	}

	private ItemStack carrier() {
		return inventory.player.getItemInHand(hand);
	}

	public int mode() {
		return data.get(1);
	}

	public ItemStack terminal() {
		Player player = inventory.player;
		// Uses the synced ordinal rather than the hand field, because on the client that field is
		// always the main hand.
		return player.getItemInHand(data.get(0) == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
	}

	private void update() {
		if (id != null) data.set(1, PortableData.mode(carrier(), inventory.player.level()));
	}

	@Override
	public void broadcastChanges() {
		update();
		super.broadcastChanges();
	}

	@Override
	public boolean stillValid(Player p) {
		// Server copies close once the holder differs, the held item stops being a portable
		// terminal, or its id no longer matches the one captured at open.
		return id == null || p == inventory.player
			&& carrier().is(PortableTerminals.ITEM)
			&& id.equals(PortableData.id(carrier()));
	}

	/**
	 * Only the carrier (same item type and same id) is protected; on the client the id is null, so
	 * nothing is.
	 */
	private boolean protectedSlot(int index) {
		return index >= 0 && index < slots.size()
			&& slots.get(index).getItem().is(PortableTerminals.ITEM)
			&& id != null
			&& id.equals(PortableData.id(slots.get(index).getItem()));
	}

	@Override
	public void clicked(int slotIndex, int button, ContainerInput type, Player p) {
		// The carried terminal may not be moved, nor swapped out of its hand by hotkey (40 is the offhand)
		if (protectedSlot(slotIndex) || type == ContainerInput.SWAP
			&& (hand == InteractionHand.MAIN_HAND
				&& button == p.getInventory().getSelectedSlot()
			|| hand == InteractionHand.OFF_HAND && button == 40)) return;
		super.clicked(slotIndex, button, type, p);
	}

	@Override
	public boolean canDragTo(Slot slot) {
		return !protectedSlot(slot.index) && super.canDragTo(slot);
	}

	@Override
	public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
		return !protectedSlot(slot.index) && super.canTakeItemForPickAll(stack, slot);
	}

	@Override
	public boolean clickMenuButton(Player player, int action) {
		// Buttons act only on the server for the owning player's open, still-valid menu.
		if (player != inventory.player || player.containerMenu != this || !stillValid(player) || id == null)
			return false;
		if (action == 0) {
			// Removes only the binding keys, so the id and the module stay on the item.
			PortableData.clearBinding(carrier());
			inventory.setChanged();
			broadcastChanges();
			return true;
		}
		if (action == 1) {
			((ServerPlayer) player).closeContainer();
			PortableTerminals.open((ServerPlayer) player, hand);
			return true;
		}
		return false;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size() || protectedSlot(index)) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack before = stack.copy();
		// Slot 0 empties into inventory slots 1 to 36, searching from the last one backwards; from
		// the inventory only planetary or interdimensional modules may go into slot 0.
		boolean moved = index == 0 ? moveItemStackTo(stack, 1, 37, true)
			: (stack.is(PortableTerminals.PLANETARY) || stack.is(PortableTerminals.INTERDIMENSIONAL))
			&& moveItemStackTo(stack, 0, 1, false);
		if (!moved) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		slot.onTake(player, stack);
		// Returns the pre-move copy, and an empty result ends a repeated shift-click.
		return before;
	}
}
