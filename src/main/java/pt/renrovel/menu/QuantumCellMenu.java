/*
 * Exposes a quantum cell's three upgrade slots and its synced state to the player. Slots 0 to 2
 * are upgrades and slots 3 to 38 are the player inventory, with the hotbar at 30 to 38. Thirteen
 * data slots carry energy, rates, tier, status, structure counts and upgrade ids. The synced tier
 * in data slot 6 decides how many upgrade slots are active, so placement, removal, display and
 * shift-click routing all change with it.
 */
package pt.renrovel.menu;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumCellBlockEntity;
import pt.renrovel.energy.CellCore;
import pt.renrovel.machine.CellUpgrade;

public final class QuantumCellMenu extends AbstractContainerMenu {
    private final Container container;
    private final ContainerData data;

    public QuantumCellMenu(int id, Inventory inv) {
        // Constructor with a fresh three-slot container and 13 data slots.
        this(id, inv, new SimpleContainer(3), new SimpleContainerData(13));
    }

    public QuantumCellMenu(int id, Inventory inv, Container container, ContainerData data) {
        super(RenroVel.QUANTUM_CELL_MENU, id);
        this.container = container;
        this.data = data;
        checkContainerSize(container, 3);
        checkContainerDataCount(data, 13);
        for (int i = 0; i < 3; i++) {
            int module = i;
            addSlot(new Slot(container, i, 64 + i * 28, 104) {
                @Override public boolean mayPlace(ItemStack s) {
                    CellUpgrade u = CellUpgrade.fromStack(s);
                    // A slot at or past the current tier, or a stack that is no upgrade, is
                    // refused. The loop then rejects an upgrade type already present in another
                    // active slot.
                    if (module >= tier() || u == CellUpgrade.NONE) return false;
                    for (int j = 0; j < tier(); j++) if (j != module && CellUpgrade.fromStack(container.getItem(j)) == u) return false;
                    return container.canPlaceItem(module, s);
                }
                @Override public boolean mayPickup(Player p) {
                    // A cell block entity decides removal itself. Otherwise the slot must be
                    // active, and a capacity upgrade stays locked while stored energy exceeds
                    // CellCore.capacity for the tier.
                    return container instanceof QuantumCellBlockEntity b ? b.canRemoveUpgrade(module) : module < tier()
                            && (CellUpgrade.fromStack(getItem()) != CellUpgrade.CAPACITY || storedEnergy() <= CellCore.capacity(tier()));
                }
                // At tier 0 no upgrade slot is shown.
                @Override public boolean isActive() { return module < tier(); }
                @Override public int getMaxStackSize() { return 1; }
                @Override public int getMaxStackSize(ItemStack s) { return 1; }
            });
        }
        addStandardInventorySlots(inv, 26, 142);
        addDataSlots(data);
    }

    // Joins two 16-bit data slots into one value
    private int unsigned(int low, int high) { return (data.get(low) & 0xFFFF) | ((data.get(high) & 0xFFFF) << 16); }
    public int tier() { return Math.clamp(data.get(6), 0, 3); }
    /**
     * Example: low 0x0000 and high 0x0010 give 0x100000 = 1,048,576 before clamping.
     */
    public int storedEnergy() { return Math.clamp(unsigned(0, 1), 0, 262_144_000); }
    public int capacity() { return Math.clamp(unsigned(2, 3), 16_000, 262_144_000); }
    public int input() { return Math.clamp(data.get(4), 0, 8_192); }
    public int output() { return Math.clamp(data.get(5), 64, 8_192); }
    /**
     * Kept in 1 to 8; the value 8 is read as creative.
     */
    public int status() { return Math.clamp(data.get(7), 1, 8); }
    public boolean creative() { return status() == 8; }
    public int casings() { return Math.clamp(data.get(8), 0, 11); }
    public int capacitors() { return Math.clamp(data.get(9), 0, 4); }
    /**
     * Upgrade ids sit in data slots 10 to 12, one per module.
     */
    public CellUpgrade upgrade(int i) { return i >= 0 && i < 3 ? CellUpgrade.fromId(data.get(10 + i)) : CellUpgrade.NONE; }
    public boolean references(Container c) { return container == c; }

    @Override public boolean stillValid(Player p) { return container.stillValid(p); }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(p)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        // Upgrade slots empty into the player inventory, filling from the end. Upgrades from the
        // player go only to active slots, so at tier 0 the range is empty and nothing moves.
        if (index < 3) moved = moveItemStackTo(stack, 3, 39, true);
        else if (CellUpgrade.fromStack(stack) != CellUpgrade.NONE) moved = moveItemStackTo(stack, 0, tier(), false);
        else if (index < 30) moved = moveItemStackTo(stack, 30, 39, false);
        else moved = moveItemStackTo(stack, 3, 30, false);
        // Only an actual change in count counts as a move; otherwise EMPTY stops the shift-click.
        if (moved && stack.getCount() != original.getCount()) {
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            slot.onTake(p, stack);
            return original;
        }
        return ItemStack.EMPTY;
    }
}
