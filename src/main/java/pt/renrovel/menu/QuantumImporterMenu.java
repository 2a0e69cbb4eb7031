/*
 * Importer menu made of the 36 player slots plus eight synced integers. On the server it wraps a
 * live importer and reads that importer's menu data. On the client the importer is null, and blank
 * data is filled in by sync. Getters clamp the values for display, and button 0 asks the
 * server-side importer to cycle its source side.
 */
package pt.renrovel.menu;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumImporterBlockEntity;

/** Menu for the importer: player inventory slots plus synced status data. */
public final class QuantumImporterMenu extends AbstractContainerMenu {
    /**
     * Must equal the size of the importer's menu data; the constructor checks it.
     */
    public static final int DATA_COUNT = 8;

    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 136;

    /**
     * Player slots 0-26 are the main inventory and 27-35 are the hotbar.
     */
    private static final int HOTBAR_START = 27;
    private static final int PLAYER_END = 36;

    private final Inventory inventory;
    private final ContainerData data;
    private final QuantumImporterBlockEntity importer;

    public QuantumImporterMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    public QuantumImporterMenu(int id, Inventory inventory,
                               QuantumImporterBlockEntity importer) {
        super(RenroVel.QUANTUM_IMPORTER_MENU, id);
        this.inventory = inventory;
        this.importer = importer;
        // On the client there is no block entity, so blank data is created and filled by sync.
        this.data = importer == null
                ? new SimpleContainerData(DATA_COUNT)
                : importer.menuData();

        checkContainerDataCount(data, DATA_COUNT);
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    public QuantumImporterBlockEntity importer() {
        return importer;
    }

    public int storedEnergy() {
        // Read as a single signed slot, so the range 0-16000 fits without a high half.
        return Math.clamp(data.get(0), 0, 16000);
    }

    public int status() {
        return Math.clamp(data.get(1), 0, 8);
    }

    public Direction sourceDirection() {
        // Clamping to 0-5 keeps from3DDataValue on one of the six faces.
        return Direction.from3DDataValue(Math.clamp(data.get(2), 0, 5));
    }

    public int lastMoved() {
        return Math.clamp(data.get(3), 0, 8);
    }

    public int storageCount() {
        return Math.max(0, data.get(4));
    }

    public int cableCount() {
        return Math.max(0, data.get(5));
    }

    public int totalImported() {
        // Joins two unsigned 16-bit halves; a result with the top bit set is negative and is shown
        // as 0.
        return Math.max(0, (data.get(6) & 0xFFFF)
                | ((data.get(7) & 0xFFFF) << 16));
    }

    @Override
    public boolean stillValid(Player player) {
        // With no importer the menu stays open, and the server decides when to close it.
        return importer == null || importer.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Acts only for button 0, only on the server, and only for the player who owns this menu
        // and still has it open and valid.
        if (id != 0
                || importer == null
                || importer.getLevel() == null
                || importer.getLevel().isClientSide()
                || inventory.player != player
                || player.containerMenu != this
                || !stillValid(player)) {
            return false;
        }

        boolean cycled = importer.cycleSource(player);
        if (cycled) {
            // Sends the changed data straight away so the client shows the new source.
            broadcastChanges();
        }
        return cycled;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // Shift-click swaps a stack between the main inventory and the hotbar.
        boolean moved = index < HOTBAR_START
                ? moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false)
                : moveItemStackTo(stack, 0, HOTBAR_START, false);

        // Returning EMPTY when nothing changed stops the caller from repeating the move.
        if (!moved || stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        slot.onTake(player, stack);
        return original;
    }
}
