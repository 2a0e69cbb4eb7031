/*
 * Menu for the mining controller: 12 machine slots followed by the player inventory, plus shared
 * values read from a ContainerData. On the server it wraps the real MiningBlockEntity, which
 * serves as both the item container and the data source. The client constructor substitutes a
 * blank 12-slot container and 32 data entries that synchronisation fills. Each data entry is read
 * as a 16-bit half, and adjacent pairs form 32-bit numbers. Button clicks become controller
 * actions, and shift-clicks are routed by item type.
 */
package pt.renrovel.mining;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.energy.MiningCore;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkMenu;

/** Mining controller menu: feed, sample, nine output slots and a module slot. */
public final class MiningMenu extends AbstractContainerMenu {
    private final MiningBlockEntity root;
    private final Inventory inventory;
    private final Container items;
    private final ContainerData data;

    public MiningMenu(int id, Inventory inv) { this(id, inv, null); }

    public MiningMenu(int id, Inventory inv, MiningBlockEntity root) {
        super(MiningBlocks.MENU, id);
        this.root = root; inventory = inv;
        // root is null only in the client constructor, so client-side checks must work from data
        // entries alone.
        items = root == null ? new SimpleContainer(12) : root;
        data = root == null ? new SimpleContainerData(32) : root.menuData();

        addSlot(new Slot(items, 0, 16, 43) {
            public boolean mayPlace(ItemStack stack) {
                return OreProfile.feed(stack);
            }
        });
        addSlot(new Slot(items, 1, 56, 43) {
            public boolean mayPlace(ItemStack stack) {
                // The sample slot accepts or releases an item only while data entry 19 reads 0,
                // and it holds a single item.
                return value(19) == 0 && OreProfile.sample(stack) != null;
            }
            public boolean mayPickup(Player player) { return value(19) == 0; }
            public int getMaxStackSize() { return 1; }
        });
        // The nine output slots form a 3×3 grid starting at (98,27). For n = 7, column is 5 % 3 =
        // 2, giving x 134, and row is 5 / 3 = 1, giving y 45. Players can take from these slots
        // but never place into them.
        for (int n = 2; n < 11; ++n) addSlot(new Slot(items, n, 98 + (n - 2) % 3 * 18,
                27 + (n - 2) / 3 * 18) { public boolean mayPlace(ItemStack stack) { return false; } });
        addSlot(new Slot(items, 11, 16, 100) {
            public boolean mayPlace(ItemStack stack) {
                // The module slot also defers to the container's own canPlaceItem for slot 11.
                return MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE
                        && MiningMenu.this.items.canPlaceItem(11, stack);
            }
            public boolean mayPickup(Player player) {
                // Without the entity, the client lets a module be taken unless it is the CAPACITY
                // module and stored energy exceeds MiningCore.CAPACITY. The server asks
                // canRemoveModule instead.
                return root == null ? value(17) != MachineUpgrade.CAPACITY.id()
                        || energy() <= MiningCore.CAPACITY : root.canRemoveModule();
            }
            public int getMaxStackSize() { return 1; }
        });
        // The player inventory fills menu indices 12 to 47: 27 main slots at 12 to 38, then the
        // hotbar at 39 to 47.
        addStandardInventorySlots(inv, 8, 150);
        addDataSlots(data);
    }

    public int fluidAmount(int index) {
        // The low half comes from index, and the high half from entry 30 when index is 15,
        // otherwise from entry 31. For example, entry 15 = 0x1000 and entry 30 = 2 give 0x21000,
        // which is 135168.
        return value(index) | value(index == 15 ? 30 : 31) << 16;
    }
    public int fluidCapacity() { return integer(28); }
    /**
     * Masking keeps only the low 16 bits, so a negative entry cannot spill into a combined value.
     * integer(n) joins entries n and n+1; for example, 0 and 1 give 65536.
     */
    public int value(int n) { return data.get(n) & 0xffff; }
    public int integer(int n) { return value(n) | value(n + 1) << 16; }
    public int energy() { return integer(0); }
    public int capacity() { return integer(2); }
    public boolean references(MiningBlockEntity b) { return root == b; }
    public boolean stillValid(Player player) { return root == null || root.stillValid(player); }

    public boolean clickMenuButton(Player player, int action) {
        // Rejects the click on the client copy, from a player other than this inventory's owner,
        // when this menu is not the one open, or once the player can no longer use it.
        if (root == null || player != inventory.player || player.containerMenu != this
                || !stillValid(player)) return false;
        // Ids from FIRST_ACTION upward go to the link handler; below that, 0 starts assembly, 1
        // toggles and 2 cancels the batch.
        if (action >= MachineItemLink.FIRST_ACTION) return MachineLinkMenu.action(this, inventory, root, player, action);
        boolean ok = switch (action) {
            case 0 -> root.startAssembly();
            case 1 -> root.toggle();
            case 2 -> root.cancelBatch();
            default -> false;
        };
        // Data is pushed to the client only when the action reported success.
        if (ok) broadcastChanges();
        return ok;
    }

    public ItemStack quickMoveStack(Player player, int n) {
        if (n < 0 || n >= 12 + 36) return ItemStack.EMPTY;
        Slot slot = slots.get(n);
        // Slots whose mayPickup refuses, such as a locked sample slot, cannot be emptied by
        // shift-click either.
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), before = stack.copy();
        // Items in machine slots go to the player inventory, filled from the end because reverse
        // is true. Player items are routed by type: feed to slot 0, a sample to slot 1 while it is
        // unlocked, a module to slot 11, and anything else swaps between main inventory (12–38)
        // and hotbar (39–47).
        boolean moved = n < 12
                ? moveItemStackTo(stack, 12, 48, true)
                : OreProfile.feed(stack)
                        ? moveItemStackTo(stack, 0, 1, false)
                        : OreProfile.sample(stack) != null && value(19) == 0
                                ? moveItemStackTo(stack, 1, 2, false)
                                : MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE
                                        ? moveItemStackTo(stack, 11, 12, false)
                                        : moveItemStackTo(stack, n < 39 ? 39 : 12, n < 39 ? 48 : 39, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        // Returns the stack as it was before the move, so the caller sees what was taken.
        return before;
    }
}
