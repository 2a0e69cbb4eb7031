/*
 * Container menu for a tiered infusion machine, laid out like the furnace menu. It has input and
 * output slots, the 36 player slots, one single-item module slot per tier module, and 19 synced
 * integers. The tier decides the menu type and module count, so both sides must agree. On the
 * server the tier comes from the block entity, and on the client it is fixed by the chosen
 * constructor. Getters turn the integers into clamped values, including counts of missing casings
 * and coils. The module slots consult the decoded stored energy before letting a module in or out.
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
import pt.renrovel.block.QuantumInfuserBlockEntity;
import pt.renrovel.energy.InfuserCore;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.MachineLinkMenu;
import pt.renrovel.recipe.InfusionRecipe;
import pt.renrovel.recipe.QuantumProcessingRecipe;

public final class QuantumInfuserMenu extends AbstractContainerMenu {
    public static final int INPUT = 0, OUTPUT = 1, INPUT_X = 44, OUTPUT_X = 116;
    public static final int MACHINE_SLOT_Y = 40;
    public static final int INVENTORY_X = 8, INVENTORY_Y = 124;
    private final Inventory linkInventory;
    /**
     * The container holds input, output, then the modules; the data holds the synced machine
     * state.
     */
    private final Container container; private final ContainerData data; private final MachineTier tier;
    /**
     * Basic client menu with a local 3-slot container and 19 blank values, the count the main
     * constructor checks.
     */
    public QuantumInfuserMenu(int id, Inventory inv) { this(id, inv, new SimpleContainer(3), new SimpleContainerData(19), MachineTier.BASIC); }
    /** Client-constructable industrial menu. */
    public static QuantumInfuserMenu industrial(int id, Inventory inv) { return new QuantumInfuserMenu(id, inv, new SimpleContainer(4), new SimpleContainerData(19), MachineTier.INDUSTRIAL); }
    /** Client-constructable advanced menu. */
    public static QuantumInfuserMenu advanced(int id, Inventory inv) { return new QuantumInfuserMenu(id, inv, new SimpleContainer(5), new SimpleContainerData(19), MachineTier.QUANTUM); }
    /**
     * The tier comes from the infuser block entity's core, or BASIC for any other container.
     */
    public QuantumInfuserMenu(int id, Inventory inv, Container container, ContainerData data) { this(id, inv, container, data, container instanceof QuantumInfuserBlockEntity b ? b.core().tier() : MachineTier.BASIC); }
    private QuantumInfuserMenu(int id, Inventory inv, Container container, ContainerData data, MachineTier tier) {
        // The registered menu type differs per tier, so the client opens the matching factory.
        super(switch (tier) { case BASIC -> RenroVel.QUANTUM_INFUSER_MENU; case INDUSTRIAL -> RenroVel.INDUSTRIAL_INFUSER_MENU; case QUANTUM -> RenroVel.ADVANCED_INFUSER_MENU; }, id);
        // The container must hold input, output and every module slot of this tier.
        checkContainerSize(container, 2 + tier.upgradeSlots());
        checkContainerDataCount(data, 19);
        this.linkInventory = inv;
        this.container = container; this.data = data; this.tier = tier;
        // Uses acceptsInput, the same rule shift-clicking applies.
        addSlot(new Slot(container, INPUT, INPUT_X, MACHINE_SLOT_Y) {
            @Override public boolean mayPlace(ItemStack stack) {
                return QuantumInfuserMenu.this.acceptsInput(stack);
            }
        });
        addSlot(new Slot(container, OUTPUT, OUTPUT_X, MACHINE_SLOT_Y) {
            // The output slot is take-only.
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
        for (int i = 0; i < tier.upgradeSlots(); i++) {
            final int module = i;
            // Module x positions spread around 80 in steps of 28; three modules sit at 52, 80 and
            // 108.
            addSlot(new Slot(container, 2 + i, 80 - (tier.upgradeSlots() - 1) * 14 + i * 28, 88) {
                // A module is accepted only if MachineUpgrades.fits allows it at container index
                // module + 2 for the current energy and base capacity, and the container agrees.
                @Override public boolean mayPlace(ItemStack stack) { return MachineUpgrades.fits(container, module + 2, stack, tier, storedEnergy(), baseCapacity(), 2) && container.canPlaceItem(module+2,stack); }
                // Taking a module out is refused while fits rejects the slot being empty.
                @Override public boolean mayPickup(Player player) { return MachineUpgrades.fits(container, module + 2, ItemStack.EMPTY, tier, storedEnergy(), baseCapacity(), 2); }
                // Each module slot holds one item at most.
                @Override public int getMaxStackSize() { return 1; }
                @Override public int getMaxStackSize(ItemStack stack) { return 1; }
            });
        }
        addDataSlots(data);
    }

    /**
     * With a block entity, its own check decides; otherwise an infusion recipe input, or anything
     * the INFUSION processing kind accepts in this level, is allowed.
     */
    private boolean acceptsInput(ItemStack stack) {
        if (container instanceof QuantumInfuserBlockEntity) return container.canPlaceItem(INPUT, stack);
        return InfusionRecipe.find(stack) != null
                || QuantumProcessingRecipe.Kind.INFUSION.accepts(linkInventory.player.level(), stack);
    }

    @Override public boolean clickMenuButton(Player player, int id) { return MachineLinkMenu.action(this, linkInventory, container, player, id); }
    public MachineTier tier() { return tier; }
    public int baseCapacity() { return InfuserCore.baseCapacity(tier); }
    /**
     * Rebuilds a 32-bit value from two unsigned 16-bit slots: low 0x3880 and high 0x0001 give
     * 0x13880 = 80000.
     */
    private int unsigned(int low, int high) { return data.get(low) & 0xFFFF | (data.get(high) & 0xFFFF) << 16; }
    /**
     * Stored energy comes from slots 0 and 8, capped at 64 times the base capacity.
     */
    public int storedEnergy() { return Math.clamp(unsigned(0, 8), 0, baseCapacity() * 64); }
    /**
     * Capacity comes from slots 7 and 9 and never reads below the base capacity.
     */
    public int capacity() { return Math.clamp(unsigned(7, 9), baseCapacity(), baseCapacity() * 64); }
    public int progress() { return Math.clamp(data.get(1), 0, processTicks()); }
    /**
     * Recipe ids run from 1 to 4 here.
     */
    public int recipeId() { return Math.clamp(data.get(3), 1, 4); }
    /**
     * Infusions may last up to 800 ticks, so both tick getters cap at 800.
     */
    public int processTicks() { return Math.clamp(data.get(4), 1, 800); }
    public int energyPerTick() { return Math.clamp(data.get(5) & 0xFFFF, 1, 64000); }
    public int nextTicks() { return Math.clamp(data.get(13), 1, 800); }
    public int nextCost() { return Math.clamp(data.get(14) & 0xFFFF, 1, 64000); }
    /**
     * Module ids start at data index 10; an out-of-range slot gives NONE.
     */
    public MachineUpgrade upgrade(int slot) { return slot >= 0 && slot < tier.upgradeSlots() ? MachineUpgrade.fromId(data.get(10 + slot)) : MachineUpgrade.NONE; }
    public int processingStatus() { return Math.clamp(data.get(6), 0, 9); }
    /**
     * Index 16 holds the missing-casing count, clamped to 0-13; index 17 holds missing coils,
     * clamped to 0-8.
     */
    public int missingCasings() { return Math.clamp(data.get(16), 0, 13); }
    public int missingCoils() { return Math.clamp(data.get(17), 0, 8); }
    public boolean isWorking() { return data.get(2) != 0; }
    public boolean references(Container other) { return container == other; }
    /**
     * Valid only while the container is valid and, for an infuser block entity, its tier is
     * unchanged.
     */
    @Override public boolean stillValid(Player player) { return container.stillValid(player) && (!(container instanceof QuantumInfuserBlockEntity b) || b.core().tier() == tier); }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        // Menu indices: 0 input, 1 output, 2-28 main inventory, 29-37 hotbar, 38 onward modules.
        Slot slot = slots.get(index); if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy(); boolean moved;
        // Player items go to the input if accepted, otherwise to the modules if they are one,
        // otherwise across the main-inventory/hotbar split; machine and module items return to the
        // player inventory hotbar-first.
        if (index >= 2 && index < 38) moved = acceptsInput(stack) ? moveItemStackTo(stack, INPUT, INPUT + 1, false) : MachineUpgrades.fromStack(stack)!=MachineUpgrade.NONE ? moveItemStackTo(stack,38,slots.size(),false) : index < 29 ? moveItemStackTo(stack, 29, 38, false) : moveItemStackTo(stack,2,29,false);
        else moved = moveItemStackTo(stack, 2, 38, true);
        // Returning EMPTY when nothing moved stops the shift-click loop.
        if (!moved || original.getCount() == stack.getCount()) return ItemStack.EMPTY;
        // Clears an emptied source slot through setByPlayer or marks it changed, runs the slot's
        // take hook, then returns the copy taken before the move.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); slot.onTake(player, stack); return original;
    }
}
