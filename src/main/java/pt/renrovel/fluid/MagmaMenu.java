/*
 * Crucible menu with five machine slots: input at 0, bucket at 1 and three upgrade modules at 2 to
 * 4, followed by the player inventory at 5 to 40. On the server, root is the block entity, which
 * serves as both the container and the data source. The one-argument constructor leaves root null
 * and uses a five-slot SimpleContainer and empty SimpleContainerData, which addDataSlots fills
 * from synced values. Its slot checks then rely on those values, which are read as unsigned 16-bit
 * halves and joined into 32-bit numbers. Button clicks toggle the machine or forward link actions,
 * and quickMoveStack routes each stack by kind.
 */
package pt.renrovel.fluid;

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

import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkMenu;

public final class MagmaMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    /**
     * Null on the client copy; mayPlace, mayPickup, stillValid and clickMenuButton all branch on
     * it.
     */
    private final MagmaBlockEntity root;
    private final Container backing;
    private final ContainerData data;

    public MagmaMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    public MagmaMenu(int id, Inventory inventory, MagmaBlockEntity root) {
        super(MagmaMachines.MENU, id);
        this.inventory = inventory;
        this.root = root;
        // Five slots, which matches container indexes 0 to 4 used by the machine slots below.
        backing = root == null ? new SimpleContainer(5) : root;
        data = root == null ? new SimpleContainerData(MagmaBlockEntity.DATA_COUNT) : root.menuData();
        // The input slot accepts only stacks for which MagmaMachines.recipe finds a recipe.
        addSlot(new Slot(backing, 0, 40, 62) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return MagmaMachines.recipe(stack) != null;
            }
        });
        // The bucket slot holds a single empty bucket.
        addSlot(new Slot(backing, 1, 112, 62) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.BUCKET);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        for (int i = 0; i < 3; i++) {
            int module = i;
            // Module slots use container indexes 2 to 4, spaced 30 pixels apart at x 190, 220 and
            // 250.
            addSlot(new Slot(backing, 2 + i, 190 + 30 * i, 150) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    // The client copy cannot reach the block entity, so it applies
                    // MachineUpgrades.fits to its local container with fixed arguments and the
                    // synced stored count; the server defers to the block entity.
                    return root == null
                            ? MachineUpgrades.fits(backing, 2 + module, stack, MachineTier.QUANTUM, stored(), 128_000L, 2)
                            : root.canInstall(2 + module, stack);
                }

                // Client side: bit n of data value 17 allows taking from module slot n.
                @Override
                public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
                    // On the server, a module can be taken only if its slot may change to
                    // MachineUpgrade.NONE. On the client, for example, a value of 5 (binary 101)
                    // allows taking from modules 0 and 2 but not 1.
                    return root == null ? (value(17) & 1 << module) != 0 : root.canChange(2 + module, MachineUpgrade.NONE);
                }
            });
        }
        // Adds 36 slots: the main inventory at 5 to 31, then the hotbar at 32 to 40, which
        // quickMoveStack relies on.
        addStandardInventorySlots(inventory, 8, 150);
        addDataSlots(data);
    }

    /**
     * Compares by identity, not by position or contents.
     */
    public boolean references(MagmaBlockEntity blockEntity) {
        return root == blockEntity;
    }

    public int value(int index) {
        // Out-of-range indexes read as 0, and the mask keeps only the low 16 bits as unsigned, so
        // -1 reads as 65535.
        return index < 0 || index >= MagmaBlockEntity.DATA_COUNT ? 0 : data.get(index) & 0xffff;
    }

    public int pair(int index) {
        // index holds the low half and index + 1 the high half; for example, 0x0010 and 0x0002
        // give 0x20010, which is 131088.
        return value(index) | value(index + 1) << 16;
    }

    public int stored() {
        return pair(0);
    }

    public int capacity() {
        // Clamped to at least 1, so a zero or not-yet-synced value still gives a usable divisor.
        return Math.max(1, pair(2));
    }

    public long lava() {
        // Read as unsigned so amounts above Integer.MAX_VALUE stay positive.
        return Integer.toUnsignedLong(pair(4));
    }

    public long fluidCapacity() {
        return Math.max(1L, Integer.toUnsignedLong(pair(6)));
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        // The client copy always stays open; the server asks the block entity.
        return root == null || root.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
        // Rejects the client copy, any player other than the menu's owner, and any player whose
        // open menu is not this one.
        if (root == null || player != inventory.player || player.containerMenu != this || !stillValid(player)) {
            return false;
        }
        // Link actions are forwarded before the local id check, so every id from FIRST_ACTION
        // upward goes to MachineLinkMenu.
        if (id >= MachineItemLink.FIRST_ACTION) {
            return MachineLinkMenu.action(this, inventory, root, player, id);
        }
        // 20 is the only local button; it toggles the machine.
        if (id != 20) {
            return false;
        }
        root.toggle();
        // Sends the toggled state to the client right away instead of waiting for the next tick's
        // sync.
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int slot) {
        if (slot < 0 || slot >= slots.size() || !stillValid(player)) {
            return ItemStack.EMPTY;
        }
        Slot source = slots.get(slot);
        if (!source.hasItem() || !source.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = source.getItem();
        ItemStack before = stack.copy();
        // Machine slots empty into the player inventory, filling from the hotbar end first. Player
        // stacks go to the input, bucket or module slots by kind; anything else swaps between the
        // main inventory and the hotbar. For example, cobblestone shift-clicked from the hotbar
        // lands in slot 0, not in the main inventory.
        boolean moved = slot < 5 ? moveItemStackTo(stack, 5, 41, true)
                : MagmaMachines.recipe(stack) != null ? moveItemStackTo(stack, 0, 1, false)
                : stack.is(Items.BUCKET) ? moveItemStackTo(stack, 1, 2, false)
                : MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE ? moveItemStackTo(stack, 2, 5, false)
                : slot < 32 ? moveItemStackTo(stack, 32, 41, false)
                : moveItemStackTo(stack, 5, 32, false);
        // Returning EMPTY tells the caller that nothing moved and ends its repeat loop.
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            source.setByPlayer(ItemStack.EMPTY);
        } else {
            source.setChanged();
        }
        source.onTake(player, stack);
        // Returns the copy taken before the move, so the caller sees what the slot held.
        return before;
    }
}
