/*
 * Container menu for the forestry controller with 13 machine slots (seed 0, outputs 1..9, upgrade
 * 10, fertilizer module 11, bone meal 12), followed by 36 player slots, plus 18 synced data
 * values. On the server it wraps the controller entity as both container and data source. On the
 * client the root is null and placeholder stores are filled by the usual slot and data sync.
 * Buttons run controller actions or item-link actions, and shift-click routes stacks by item type.
 */
package pt.renrovel.forestry;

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
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkMenu;

public final class ForestryMenu extends AbstractContainerMenu {
    private final ForestryBlockEntity root;
    private final Inventory inventory;
    private final Container items;
    private final ContainerData data;

    public ForestryMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public ForestryMenu(int id, Inventory inventory, ForestryBlockEntity root) {
        super(ForestryBlocks.MENU, id);
        this.root = root;
        this.inventory = inventory;
        // The placeholder sizes match the 13 machine slots and the 18 data values the server side
        // sends.
        this.items = root != null ? root : new SimpleContainer(13);
        this.data = root != null ? root.menuData() : new SimpleContainerData(18);

        addSlot(new Slot(items, 0, 22, 43) {
            @Override public boolean mayPlace(ItemStack stack) { return TreeSpecies.seed(stack) != null; }
        });
        // Outputs form a 3 by 3 grid. Index 5 gives (5-1)%3 = 1 and (5-1)/3 = 1, so it sits at
        // (92,45). Players cannot insert into these slots.
        for (int index = 1; index < 10; index++) {
            addSlot(new Slot(items, index, 74 + (index - 1) % 3 * 18,
                    27 + (index - 1) / 3 * 18) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
            });
        }
        // Besides being an upgrade, the stack must pass the container's own check. The slot holds
        // one item, and on the server removal waits on canRemoveModule.
        addSlot(new Slot(items, 10, 145, 43) {
            @Override public boolean mayPlace(ItemStack stack) {
                return MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE
                        && ForestryMenu.this.items.canPlaceItem(10, stack);
            }
            @Override public boolean mayPickup(Player player) { return root == null || root.canRemoveModule(); }
            @Override public int getMaxStackSize() { return 1; }
        });
        addSlot(new Slot(items, 11, 22, 116) {
            @Override public boolean mayPlace(ItemStack stack) {
                return stack.is(RenroVel.FERTILIZER_MODULE);
            }
            @Override public int getMaxStackSize() { return 1; }
        });
        addSlot(new Slot(items, 12, 52, 116) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(Items.BONE_MEAL); }
        });
        // Player slots take indices 13..48: the 27 main slots fill 13..39 and the hotbar fills
        // 40..48.
        addStandardInventorySlots(inventory, 8, 150);
        addDataSlots(data);
    }

    /**
     * Synced values travel as shorts, so each is masked to 16 bits. 32-bit numbers are split over
     * two indices, low part first: low 0x1234 and high 0x0001 give 0x11234.
     */
    public int value(int index) { return data.get(index) & 0xFFFF; }
    public int energy() { return value(0)
            | value(1) << 16; }
    public int capacity() { return value(8)
            | value(9) << 16; }
    /**
     * Compares by identity, not equality.
     */
    public boolean references(ForestryBlockEntity candidate) { return root == candidate; }

    @Override public boolean stillValid(Player player) { return root == null || root.stillValid(player); }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Only the player whose inventory this menu holds, with this menu open and still in range,
        // can trigger actions. A client-side menu with no root always refuses.
        if (root == null || player != inventory.player || player.containerMenu != this
                || !stillValid(player)) return false;
        // Codes from FIRST_ACTION upward go to item-link handling. 0 starts assembly, 1 toggles
        // the machine and 2 adopts a tree, and a change is pushed to clients at once.
        if (button >= MachineItemLink.FIRST_ACTION) {
            return MachineLinkMenu.action(this, inventory, root, player, button);
        }
        boolean changed = switch (button) {
            case 0 -> root.startAssembly();
            case 1 -> root.toggle();
            case 2 -> root.adoptTree();
            default -> false;
        };
        if (changed) broadcastChanges();
        return changed;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Indices outside the 49 slots move nothing.
        if (index < 0 || index >= 49) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // The mayPickup check keeps a locked upgrade in place.
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // Machine slots empty into player slots, filling from the end first. Player stacks go to
        // the first matching machine slot: seed, fertilizer module, bone meal, then upgrade.
        // Anything else swaps between main inventory and hotbar. No fallback is tried if the
        // chosen target is full.
        boolean moved = index < 13
                ? moveItemStackTo(stack, 13, 49, true)
                : TreeSpecies.seed(stack) != null
                        ? moveItemStackTo(stack, 0, 1, false)
                        : stack.is(RenroVel.FERTILIZER_MODULE)
                                ? moveItemStackTo(stack, 11, 12, false)
                                : stack.is(Items.BONE_MEAL)
                                        ? moveItemStackTo(stack, 12, 13, false)
                                        : MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE
                                                ? moveItemStackTo(stack, 10, 11, false)
                                                : moveItemStackTo(stack,
                                                        index < 40 ? 40 : 13,
                                                        index < 40 ? 49 : 40, false);
        if (!moved) return ItemStack.EMPTY;
        // A fully moved stack empties its source slot. The returned copy holds the stack as it was
        // before moving.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}
