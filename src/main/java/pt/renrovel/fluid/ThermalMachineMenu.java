/*
 * Shows either thermal machine to a player: three ingredient slots above the standard inventory,
 * with machine state read from the synced data array. On the server it wraps the block entity and
 * its live data; the client instance, built by the menu type, uses an empty three-slot container
 * and data slots the server fills. Accessors rebuild split 32-bit values and clamp them to
 * expected ranges.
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

import pt.renrovel.RenroVel;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkMenu;

public final class ThermalMachineMenu extends AbstractContainerMenu {
    public static final int DATA_COUNT = 14;
    private final ThermalMachineBlockEntity node; private final Container items;
    private final Inventory inventory; private final ContainerData data;
    public ThermalMachineMenu(int id, Inventory inv) {
        this(id, inv, null, new SimpleContainerData(DATA_COUNT));
    }
    public ThermalMachineMenu(int id, Inventory inv, ThermalMachineBlockEntity node, ContainerData data) {
        super(ThermalMachines.MENU, id); this.node = node;
        // Without a block entity the slots use a local container, so slot rules below check item
        // types directly.
        this.items = node == null ? new SimpleContainer(3) : node; inventory = inv; this.data = data;
        checkContainerDataCount(data, DATA_COUNT);
        for (int i = 0; i < 3; i++) { final int index = i;
            // Slots are hidden and refuse items when data index 4 marks a dissipator.
            addSlot(new Slot(items, index, 86 + i * 26, 54) {
                @Override public boolean isActive() { return mixer(); }
                @Override public boolean mayPlace(ItemStack stack) {
                    return mixer() && (node != null ? node.canPlaceItem(index, stack) : stack.is(index == 0 ?
                            RenroVel.QUANTUM_CRYSTAL : (index == 1 ? Items.PRISMARINE_CRYSTALS : Items.BLUE_ICE)));
                }
            });
        }
        addStandardInventorySlots(inv, 8, 150); addDataSlots(data);
    }
    /**
     * Joins two 16-bit halves: low 15464 and high 1 give 81000.
     */
    private int value(int low, int high) { return (data.get(low) & 0xFFFF) | ((data.get(high) & 0xFFFF) << 16); }
    public boolean mixer() { return data.get(4) == 0; }
    public int energy() { return Math.clamp(value(0, 1), 0, 64_000); }
    public int progress() { return Math.clamp(data.get(2), 0, 400); }
    public int status() { return Math.clamp(data.get(3), 0, 6); }
    public long input() { return Integer.toUnsignedLong(value(5, 6)); }
    public long output() { return Integer.toUnsignedLong(value(7, 8)); }
    /**
     * Per-tick flow times 20 gives a per-second figure, so 50 becomes 1000.
     */
    public int flow() { return Math.max(0, data.get(9)) * 20; }
    public boolean enabled() { return data.get(10) != 0; }
    public int cost() { return data.get(11); }
    public int capacity() { return Math.max(1, data.get(13)); }
    @Override public boolean stillValid(Player player) { return node == null || node.stillValid(player); }
    /**
     * IDs from MachineItemLink.FIRST_ACTION up go to link actions; button 0 toggles the machine
     * only for this menu's own player while it is open and valid, and broadcastChanges sends the
     * new flag at once.
     */
    @Override public boolean clickMenuButton(Player player, int id) {
        if (id >= MachineItemLink.FIRST_ACTION)
            return MachineLinkMenu.action(this, inventory, items, player, id);
        if (node == null || id != 0 || player != inventory.player || player.containerMenu != this || !stillValid(player)) return false;
        node.setEnabled(!node.enabled()); broadcastChanges(); return true;
    }
    /**
     * Slots 0 to 2 are the machine, 3 to 29 the main inventory, 30 to 38 the hotbar. Machine items
     * go to the inventory from the end; ingredients enter the machine on a mixer; anything else
     * swaps between main inventory and hotbar.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY; ItemStack stack = slot.getItem(), copy = stack.copy();
        boolean moved = index < 3 ? moveItemStackTo(stack, 3, 39, true) :
                (mixer() && (stack.is(RenroVel.QUANTUM_CRYSTAL) || stack.is(Items.PRISMARINE_CRYSTALS)
                || stack.is(Items.BLUE_ICE)) ? moveItemStackTo(stack, 0, 3, false)
                : moveItemStackTo(stack, index < 30 ? 30 : 3, index < 30 ? 39 : 30, false));
        if (!moved) return ItemStack.EMPTY; if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack); return copy;
    }
}
