/*
 * Builds the generator's screen with one bucket slot, four take-only output slots, up to three
 * tier-gated module slots and the player's inventory, plus twenty synced data values. On the
 * server it wraps the block entity. On the client, root is null and placeholders are filled by
 * syncing.
 */
package pt.renrovel.stone;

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

import pt.renrovel.energy.ProcessorCore;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkMenu;

public final class StoneMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final StoneBlockEntity root;
    private final Container contents;
    private final ContainerData data;
    public StoneMenu(int id, Inventory inv) { this(id, inv, null); }
    public StoneMenu(int id, Inventory inv, StoneBlockEntity root) {
        // Without a root, the client gets placeholders of the same size (eight slots and twenty
        // values), so slot and data indices match the server's.
        super(StoneMachines.MENU, id); inventory = inv; this.root = root; contents = root == null ? new SimpleContainer(8) : root; data = root == null ? new SimpleContainerData(20) : root.menuData();
        addSlot(new Slot(contents, 0, 238, 52) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET); }
            @Override public int getMaxStackSize() { return 1; }
        });
        for (int slotIndex = 1; slotIndex <= 4; slotIndex++) addSlot(new Slot(contents, slotIndex, 170 + (slotIndex - 1) * 22, 105) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int n = 0; n < 3; n++) {
            final int moduleIndex = n;
            addSlot(new Slot(contents, 5 + n, 190 + n * 30, 150) {
                // Module slot n is usable only when n is below the tier, so tier 1 opens slot 5
                // and tier 3 opens slots 5 to 7.
                @Override public boolean isActive() { return moduleIndex < tier(); }
                @Override public int getMaxStackSize() { return 1; }
                // On the client, the synced stored energy and the tier's base capacity feed the
                // fit check. Because tier() is clamped, tier() - 1 always stays within 0 to 2.
                @Override public boolean mayPlace(ItemStack stack) { return isActive() && (root == null ? MachineUpgrades.fits(contents, 5 + moduleIndex, stack, MachineTier.values()[tier() - 1], stored(), ProcessorCore.baseCapacity(MachineTier.values()[tier() - 1]), 5) : root.canInstall(5 + moduleIndex, stack)); }
                @Override public boolean mayPickup(Player player) { return root == null ? MachineUpgrades.fits(contents, 5 + moduleIndex, ItemStack.EMPTY, MachineTier.values()[tier() - 1], stored(), ProcessorCore.baseCapacity(MachineTier.values()[tier() - 1]), 5) : root.canRemove(5 + moduleIndex); }
            });
        }
        // The player's main grid takes menu slots 8 to 34 and the hotbar takes 35 to 43, and
        // quickMoveStack's ranges rely on this layout.
        addStandardInventorySlots(inv, 8, 150);
        addDataSlots(data);
    }
    public boolean references(StoneBlockEntity blockEntity) { return root == blockEntity; }
    /**
     * Masking removes the sign extension of a synced short, and any index outside 0 to 19 reads as
     * 0.
     */
    public int value(int index) { return index >= 0 && index < 20 ? (data.get(index) & 0xffff) : 0; }
    // 32-bit values are synced as two 16-bit data slots (low, high).
    public int stored() { return value(0) | (value(1) << 16); }
    public int capacity() { return value(2) | (value(3) << 16); }
    public int tier() { return Math.clamp(value(4), 1, 3); }
    public StoneProfile profile() { return StoneProfile.from(value(5)); }
    @Override public boolean stillValid(Player player) { return root == null || root.stillValid(player); }
    @Override
    public boolean clickMenuButton(Player player, int action) {
        // Button actions only run on the server-side menu that the clicking player has open and
        // can still use.
        if (root == null || player != inventory.player || player.containerMenu != this || !stillValid(player)) return false;
        if (action >= MachineItemLink.FIRST_ACTION) return MachineLinkMenu.action(this, inventory, root, player, action);
        if (action == 20) { root.toggle(); broadcastChanges(); return true; }
        // All remaining action numbers go to select, and changes are broadcast only when select
        // reports one.
        boolean changed = root.select(action); if (changed) broadcastChanges(); return changed;
    }
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !stillValid(player)) return ItemStack.EMPTY;
        var slot = slots.get(index);
        // Checking mayPickup lets the block entity block the removal of a module through
        // shift-click.
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        var stack = slot.getItem();
        var before = stack.copy();
        boolean moved;
        // Machine slots 0 to 7 empty into the player's slots in reverse, so the hotbar fills
        // first. Player items go to the unlocked module slots or the bucket slot, or else move
        // between the main grid and the hotbar.
        if (index < 8) moved = moveItemStackTo(stack, 8, 44, true);
        else if (MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE) moved = moveItemStackTo(stack, 5, 5 + tier(), false);
        else if (stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET)) moved = moveItemStackTo(stack, 0, 1, false);
        else moved = index < 35 ? moveItemStackTo(stack, 35, 44, false) : moveItemStackTo(stack, 8, 35, false);
        // Returning EMPTY when nothing moved tells the caller to stop repeating the shift-click.
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack); return before;
    }
}
