/*
 * Presents a storage network controller: three module slots, the player inventory, and 39 synced
 * data slots decoded into energy, network, storage and temperature figures. Here the player
 * inventory is added first (slots 0 to 35) and the modules follow at 36 to 38, which
 * quickMoveStack relies on. A separate one-slot viewData holds the selected view; clickMenuButton
 * changes it on the server side and it syncs alongside the main data. Most network counters read
 * as zero unless status is 1.
 */
package pt.renrovel.menu;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumControllerBlockEntity;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;

public final class QuantumControllerMenu extends AbstractContainerMenu {
    public static final int DATA_COUNT = 39;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 150;
    private static final int HOTBAR_START = 27;
    private static final int PLAYER_END = 36;
    private final ContainerData data;
    private final QuantumControllerBlockEntity controller;
    private final Inventory inventory;
    /**
     * Holds the selected view index, kept apart from the controller data so the menu itself can
     * set it.
     */
    private final SimpleContainerData viewData = new SimpleContainerData(1);
    private final ContainerLevelAccess access;

    public QuantumControllerMenu(int containerId, Inventory inventory) {
        // Constructor with no controller, fresh data and NULL level access.
        this(containerId, inventory, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
    }

    public QuantumControllerMenu(int containerId, Inventory inventory, ContainerData data, ContainerLevelAccess access) {
        this(containerId, inventory, null, data, access);
    }

    public QuantumControllerMenu(int containerId, Inventory inventory, QuantumControllerBlockEntity controller,
            ContainerData data, ContainerLevelAccess access) {
        super(RenroVel.QUANTUM_CONTROLLER_MENU, containerId);
        this.controller = controller;
        this.inventory = inventory;
        checkContainerDataCount(data, DATA_COUNT);
        this.data = data;
        this.access = access;
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        // Without a controller, the module slots are backed by a fresh three-slot container.
        Container modules = controller == null ? new SimpleContainer(3) : controller;
        for (int i = 0; i < 3; i++) {
            int module = i;
            addSlot(new Slot(modules, i, 190, 46 + i * 28) {
                @Override public boolean isActive() { return module < tier(); }
                @Override public boolean mayPlace(ItemStack stack) {
                    MachineUpgrade u = MachineUpgrades.fromStack(stack);
                    if (!isActive() || u == MachineUpgrade.NONE) return false;
                    // Rejects a module that matches one already in another active slot.
                    for (int j = 0; j < tier(); j++) if (j != module && MachineUpgrades.fromStack(modules.getItem(j)).is(u)) return false;
                    return modules.canPlaceItem(module, stack);
                }
                @Override public boolean mayPickup(Player p) {
                    // Without a controller, removal is read from the bit mask in data slot 19. For
                    // example, 5 (binary 101) allows modules 0 and 2 but not 1.
                    return controller != null ? controller.canRemoveModule(module) : (data.get(19) & (1 << module)) != 0;
                }
                @Override public int getMaxStackSize() { return 1; }
                @Override public int getMaxStackSize(ItemStack stack) { return 1; }
            });
        }
        addDataSlots(data);
        // Registered after the controller data, so its single slot follows the 39 main ones in
        // sync order.
        addDataSlots(viewData);
    }

    public int storedEnergy() { return Math.clamp(data.get(0) & 0xFFFF | ((data.get(11) & 0xFFFF) << 16), 0, 4_194_304); }
    public int status() { return Math.clamp(data.get(1), 0, 2); }
    public boolean isOnline() { return status() != 0; }
    public boolean overflowed() { return status() == 2; }
    /**
     * Cables show while online, at status 1 or 2; the unit counts below show only at status 1.
     */
    public int cableCount() { return isOnline() ? Math.max(0, data.get(2)) : 0; }
    public int unitCount() { return status() == 1 ? Math.max(0, data.get(3)) : 0; }
    public int poweredUnits() { return status() == 1 ? Math.max(0, data.get(4)) : 0; }
    private int readCounter(int lowIndex) {
        // Example: low 0x0000 and high 0x0001 give 65,536. A high word of 0x8000 or more makes the
        // int negative, which Math.max turns into 0.
        int combined = data.get(lowIndex) & 0xFFFF | ((data.get(lowIndex + 1) & 0xFFFF) << 16);
        return status() == 1 ? Math.max(0, combined) : 0;
    }
    public int totalSlots() { return readCounter(5); }
    public boolean unlimited() { return status() == 1 && data.get(38) != 0; }
    public int occupiedSlots() { return readCounter(7); }
    public int freeSlots() { return Math.max(0, totalSlots() - occupiedSlots()); }
    public int totalItems() { return readCounter(9); }
    public int tier() { return Math.clamp(data.get(14), 1, 3); }
    public int capacity() { return Math.clamp(data.get(12) & 0xFFFF | ((data.get(13) & 0xFFFF) << 16), 16_000, 4_194_304); }
    public int maintenance() { return Math.clamp(data.get(15), 2, 32); }
    public int interval() { return Math.clamp(data.get(16), 1, 20); }
    /**
     * The low half is in slot 17 and the high half in slot 37.
     */
    public int inputLimit() { return Math.clamp(data.get(17) & 0xFFFF | ((data.get(37) & 0xFFFF) << 16), 256, 65_536); }
    public int devices() { return status() == 1 ? Math.max(0, data.get(20)) : 0; }
    // Joins four 16-bit data slots into one 64-bit value
    private long counter64(int start) {
        long result = 0L;
        // Words are little-endian: start holds bits 0 to 15 and start + 3 holds bits 48 to 63. For
        // instance, 1 in start and 1 in start + 2 give 4,294,967,297.
        for (int i = 0; i < 4; i++) result |= ((long)(data.get(start + i) & 0xFFFF)) << (16 * i);
        return status() == 1 ? Math.max(0L, result) : 0L;
    }
    public long networkStored() { return counter64(21); }
    public long networkCapacity() { return counter64(25); }
    public int unpoweredStorages() { return status() == 1 ? Math.max(0, data.get(29)) : 0; }
    public int dataCenters() { return status() == 1 ? Math.max(0, data.get(30)) : 0; }
    /**
     * Temperature is read only with at least one data center, and is then held to 200 to 800.
     */
    public int maxTemperature() { return dataCenters() > 0 ? Math.clamp(data.get(31), 200, 800) : 0; }
    public int dry() { return status() == 1 ? Math.max(0, data.get(32)) : 0; }
    public int overheated() { return status() == 1 ? Math.max(0, data.get(33)) : 0; }
    public int incomplete() { return status() == 1 ? Math.max(0, data.get(34)) : 0; }
    public int alarm() { return isOnline() ? Math.clamp(data.get(35), 0, 2) : 0; }
    /**
     * Shown regardless of status.
     */
    public int sampleAge() { return Math.max(0, data.get(36)); }
    /**
     * Held below the current tier, so a stored view stays in range if the tier drops.
     */
    public int view() { return Math.clamp(viewData.get(0), 0, tier() - 1); }
    public boolean references(Container c) { return controller == c; }

    @Override
    public boolean clickMenuButton(Player p, int button) {
        // A button is accepted only by the server-side menu of a real controller, opened by its
        // own player, and the button id must be a view below the tier.
        if (controller == null || controller.getLevel() == null || controller.getLevel().isClientSide()
                || p != inventory.player || p.containerMenu != this || !stillValid(p)
                || button < 0 || button >= tier()) return false;
        viewData.set(0, button);
        // Sends the changed view slot to the client at once.
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // With no controller, the block check runs through the level access; with
        // ContainerLevelAccess.NULL that check falls back to true.
        return controller == null ? stillValid(access, player, RenroVel.QUANTUM_CONTROLLER)
                : controller.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        // Module slots empty into the player inventory, filling from the end. Upgrades go to the
        // active module slots, and other stacks swap between main inventory and hotbar.
        if (index >= PLAYER_END) moved = moveItemStackTo(stack, 0, PLAYER_END, true);
        else if (MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE) moved = moveItemStackTo(stack, PLAYER_END, PLAYER_END + tier(), false);
        else moved = index < HOTBAR_START ? moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false) : moveItemStackTo(stack, 0, HOTBAR_START, false);
        if (!moved || stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
