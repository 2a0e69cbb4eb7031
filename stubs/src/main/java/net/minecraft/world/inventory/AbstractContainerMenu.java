// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    /** The slot index a click outside the menu's slots carries. */
    private static final int SLOT_CLICKED_OUTSIDE = -999;
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerData> dataSources = new ArrayList<>();
    private final List<Integer> dataIndices = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /**
     * A menu built without a type gives null here, whereas Minecraft throws
     * UnsupportedOperationException.
     */
    public MenuType<?> getType() { return menuType; }

    protected static void checkContainerSize(Container container, int size) {
        if (container.getContainerSize() < size) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
    }

    protected static void checkContainerDataCount(ContainerData data, int count) {
        if (data.getCount() < count) throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + count);
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        // This uses a fixed 8-block reach from the block centre, whereas Minecraft asks
        // player.canInteractWithBlock, which follows the player's interaction range.
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /** The 27 main inventory slots (3 rows from top) and then the 9 hotbar slots 58 pixels below. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSources.add(data);
            dataIndices.add(i);
            lastData.add(0);
        }
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /** Set by whoever opens this menu; the full state is sent at once. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastFullState();
    }

    /** Client side: a slot change sent by the server menu. */
    public void setItem(int slot, int stateId, ItemStack stack) {
        // stateId is ignored and a bad index is skipped here; Minecraft records the state id and
        // does not skip the index check.
        if (slot >= 0 && slot < slots.size()) slots.get(slot).set(stack);
    }

    /** Client side: a data value sent by the server menu. */
    public void setData(int id, int value) {
        if (id >= 0 && id < dataSources.size()) dataSources.get(id).set(dataIndices.get(id), value);
    }

    /** Sends slots, carried stack and data values that changed since the last broadcast. */
    public void broadcastChanges() { broadcast(false); }

    public void broadcastFullState() { broadcast(true); }

    private void broadcast(boolean full) {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (full || !ItemStack.matches(lastSlots.get(i), current)) {
                lastSlots.set(i, current.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, current.copy());
            }
        }
        if (full || !ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
        for (int i = 0; i < dataSources.size(); i++) {
            int value = (short) dataSources.get(i).get(dataIndices.get(i));
            if (full || value != lastData.get(i)) {
                lastData.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    public boolean clickMenuButton(Player player, int id) { return false; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    public boolean canDragTo(Slot slot) { return true; }

    /**
     * PICKUP: button 0 takes or places the whole stack, button 1 half or one. QUICK_MOVE repeats
     * quickMoveStack while it moves the same item. SWAP exchanges with inventory slot "button"
     * (0-8 hotbar, 40 offhand). THROW drops one (button 0) or all. PICKUP_ALL gathers matching
     * stacks into the carried one.
     */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (slotIndex == SLOT_CLICKED_OUTSIDE) {
            if (input == ContainerInput.PICKUP && !carried.isEmpty())
                player.drop(button == 0 ? takeCarried() : carried.split(1), true, Prediction.SERVER_ONLY);
            return;
        }
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        switch (input) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotIndex);
            }
            case SWAP -> swap(slot, button, player);
            case THROW -> {
                if (!carried.isEmpty() || !slot.hasItem() || !slot.mayPickup(player)) return;
                ItemStack taken = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                slot.onTake(player, taken);
                player.drop(taken, true, Prediction.SERVER_ONLY);
            }
            case PICKUP_ALL -> {
                if (carried.isEmpty() || slot.hasItem() && slot.mayPickup(player)) return;
                // The scan always runs from the first slot to the last, whereas Minecraft scans
                // backwards from the last slot when button is not 0.
                for (int pass = 0; pass < 2; pass++)
                    for (int i = 0; i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i++) {
                        Slot other = slots.get(i);
                        ItemStack stack = other.getItem();
                        if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, carried) || !other.mayPickup(player)
                                || !canTakeItemForPickAll(carried, other) || pass == 0 && stack.getCount() == stack.getMaxStackSize()) continue;
                        ItemStack taken = other.remove(Math.min(stack.getCount(), carried.getMaxStackSize() - carried.getCount()));
                        carried.grow(taken.getCount());
                        other.onTake(player, taken);
                    }
            }
        }
    }

    private ItemStack takeCarried() {
        ItemStack stack = carried;
        carried = ItemStack.EMPTY;
        return stack;
    }

    /**
     * Item click overrides, such as a bundle taking or giving items, are not tried here as
     * Minecraft tries them before a normal pickup.
     */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) place(slot, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                ItemStack taken = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                carried = taken;
                slot.onTake(player, taken);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) place(slot, button == 0 ? carried.getCount() : 1);
                else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack held = carried;
                    carried = inSlot;
                    slot.setByPlayer(held);
                    slot.onTake(player, inSlot);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = carried.getMaxStackSize() - carried.getCount();
                if (room <= 0) return;
                ItemStack taken = slot.remove(Math.min(room, inSlot.getCount()));
                carried.grow(taken.getCount());
                slot.onTake(player, taken);
            }
        }
        slot.setChanged();
    }

    /** Puts up to count of the carried stack into the slot, within the slot's limit for it. */
    private void place(Slot slot, int count) {
        ItemStack inSlot = slot.getItem();
        int room = slot.getMaxStackSize(carried) - (inSlot.isEmpty() ? 0 : inSlot.getCount());
        int moved = Math.min(Math.min(count, carried.getCount()), room);
        if (moved <= 0) return;
        if (inSlot.isEmpty()) slot.setByPlayer(carried.split(moved));
        else {
            carried.shrink(moved);
            inSlot.grow(moved);
            slot.setByPlayer(inSlot);
        }
    }

    private void swap(Slot slot, int button, Player player) {
        Inventory inventory = player.getInventory();
        ItemStack other = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (other.isEmpty() && inSlot.isEmpty()) return;
        if (other.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            inventory.setItem(button, inSlot);
            slot.setByPlayer(ItemStack.EMPTY);
            slot.onTake(player, inSlot);
        } else if (inSlot.isEmpty()) {
            if (!slot.mayPlace(other)) return;
            int max = slot.getMaxStackSize(other);
            if (other.getCount() > max) slot.setByPlayer(other.split(max));
            else {
                inventory.setItem(button, ItemStack.EMPTY);
                slot.setByPlayer(other);
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(other)) {
            int max = slot.getMaxStackSize(other);
            if (other.getCount() > max) {
                slot.setByPlayer(other.split(max));
                slot.onTake(player, inSlot);
                if (!inventory.add(inSlot)) player.drop(inSlot, true, Prediction.SERVER_ONLY);
            } else {
                inventory.setItem(button, inSlot);
                slot.setByPlayer(other);
                slot.onTake(player, inSlot);
            }
        }
    }

    /**
     * Merges the stack into the slots from start (inclusive) to end (exclusive), backwards when
     * reverse: first onto equal stacks, then into the first empty slot that accepts it, never past
     * a slot's limit and never into a slot whose mayPlace refuses it. Shrinks the stack by what moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target) || !slot.mayPlace(stack)) continue;
                int room = slot.getMaxStackSize(target) - target.getCount();
                if (room <= 0) continue;
                int count = Math.min(room, stack.getCount());
                stack.shrink(count);
                target.grow(count);
                slot.setChanged();
                moved = true;
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            int max = slot.getMaxStackSize(stack);
            if (max <= 0) continue;
            slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
            slot.setChanged();
            moved = true;
            break;
        }
        return moved;
    }

    /** Returns the carried stack to the player when the menu closes. */
    public void removed(Player player) {
        // This acts for any player and checks isAlive, whereas Minecraft acts only for a server
        // player and drops the stack only when that player is removed or disconnected.
        if (!carried.isEmpty()) {
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(takeCarried(), Prediction.SERVER_ONLY);
            else player.drop(takeCarried(), false, Prediction.SERVER_ONLY);
        }
    }

    /** Moves everything in the container back to the player (or drops it if the player is dead). */
    protected void clearContainer(Player player, Container container) {
        // As in removed, Minecraft decides between placing back and dropping by removal or
        // disconnection, not by isAlive.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (stack.isEmpty()) continue;
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
            else player.drop(stack, false, Prediction.SERVER_ONLY);
        }
    }
}
