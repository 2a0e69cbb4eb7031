/*
 * Container menu for the fishing controller with 12 machine slots: 0 for feed, 1 for a bucket, 2
 * to 10 a 3×3 output grid, and 11 an upgrade module. Player inventory follows at 12 to 47. On the
 * server the root block entity serves as both the container and the data source. The one-argument
 * constructor, which MenuType uses on the client, starts from a blank 12-slot container and 29
 * data values that synchronisation fills in. Button clicks go to the root's assembly, toggle and
 * cancel actions, or to MachineLinkMenu.
 */
package pt.renrovel.fishing;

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

import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkMenu;

public final class FishingMenu extends AbstractContainerMenu {
    private final FishingBlockEntity root; private final Inventory inventory; private final Container items; private final ContainerData data;
    public FishingMenu(int id, Inventory inv) { this(id, inv, null); }
    public FishingMenu(int id, Inventory inv, FishingBlockEntity root) {
        super(FishingBlocks.MENU, id); this.root = root; inventory = inv; items = root == null ? new SimpleContainer(12) : root; data = root == null ? new SimpleContainerData(29) : root.menuData();
        // The feed slot accepts only stacks that FishingProfile.feed approves.
        addSlot(new Slot(items, 0, 16, 43) { @Override public boolean mayPlace(ItemStack stack) { return FishingProfile.feed(stack); } });
        // Holds a single water bucket or empty bucket.
        addSlot(new Slot(items, 1, 56, 43) { @Override public boolean mayPlace(ItemStack stack) { return stack.is(Items.WATER_BUCKET) || stack.is(Items.BUCKET); } @Override public int getMaxStackSize() { return 1; } });
        // Output slots are take-only and laid out row by row. For example, index 7 gives
        // (7-2)%3=2, so x=134, and (7-2)/3=1, so y=61.
        for (int n = 2; n < 11; n++) { final int index = n, x = 98 + (index - 2) % 3 * 18, y = 43 + (index - 2) / 3 * 18; addSlot(new Slot(items, index, x, y) { @Override public boolean mayPlace(ItemStack stack) { return false; } }); }
        // Without a root (on the client), taking the module is blocked only when data value 17
        // equals the capacity upgrade id and energy exceeds 128000. With a root,
        // root.canRemoveModule decides.
        addSlot(new Slot(items, 11, 16, 100) { @Override public boolean mayPlace(ItemStack stack) { return MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE && FishingMenu.this.items.canPlaceItem(11, stack); } @Override public boolean mayPickup(Player player) { return root == null ? FishingMenu.this.value(17) != MachineUpgrade.CAPACITY.id() || FishingMenu.this.energy() <= 128_000 : root.canRemoveModule(); } @Override public int getMaxStackSize() { return 1; } });
        addStandardInventorySlots(inv, 8, 150); addDataSlots(data);
    }
    /**
     * Each data slot carries 16 bits, masked to unsigned. A 32-bit value spans two slots with the
     * low word first: slot 0 = 0x1234 and slot 1 = 0x0002 give energy 0x21234 = 135732.
     */
    public int value(int n) { return data.get(n) & 65535; } public int integer(int n) { return value(n) | value(n + 1) << 16; } public int energy() { return integer(0); } public int capacity() { return integer(2); } public boolean references(FishingBlockEntity b) { return root == b; }
    @Override public boolean stillValid(Player player) { return root == null || root.stillValid(player); }
    /**
     * Rejects the click unless a root exists, the clicker owns this menu and has it open, and the
     * menu is still valid. Actions at or above FIRST_ACTION go to the machine link. Otherwise 0
     * starts assembly, 1 toggles and 2 cancels the batch, and changes are broadcast only on
     * success.
     */
    @Override public boolean clickMenuButton(Player player, int action) { if (root == null || player != inventory.player || player.containerMenu != this || !stillValid(player)) return false; if (action >= MachineItemLink.FIRST_ACTION) return MachineLinkMenu.action(this, inventory, root, player, action); boolean ok = switch (action) { case 0 -> root.startAssembly(); case 1 -> root.toggle(); case 2 -> root.cancelBatch(); default -> false; }; if (ok) broadcastChanges(); return ok; }
    /**
     * Shift-click from a machine slot moves the stack into the player slots, filling from the end.
     * Player items go by type: feed first, then buckets, then modules. Anything else moves between
     * main inventory (12 to 38) and hotbar (39 to 47). Returning the pre-move copy lets the caller
     * repeat, and an empty result stops it.
     */
    @Override public ItemStack quickMoveStack(Player player, int n) { if (n < 0 || n >= 48) return ItemStack.EMPTY; var slot = slots.get(n); if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY; ItemStack stack = slot.getItem(), before = stack.copy(); boolean moved = n < 12 ? moveItemStackTo(stack, 12, 48, true) : FishingProfile.feed(stack) ? moveItemStackTo(stack, 0, 1, false) : stack.is(Items.WATER_BUCKET) || stack.is(Items.BUCKET) ? moveItemStackTo(stack, 1, 2, false) : MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE ? moveItemStackTo(stack, 11, 12, false) : moveItemStackTo(stack, n < 39 ? 39 : 12, n < 39 ? 48 : 39, false); if (!moved) return ItemStack.EMPTY; if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); slot.onTake(player, stack); return before; }
}
