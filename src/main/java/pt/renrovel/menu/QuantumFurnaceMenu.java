/*
 * Container menu for a tiered smelting machine, shared by server and client. It holds two machine
 * slots (input and output), the 36 player slots, one single-item module slot per module of the
 * tier, and 15 synced integers. The tier selects both the registered menu type and the module
 * count, so a client built through the two-argument constructor or the industrial/advanced
 * factories must match the tier the server read from the block entity. Getters decode the synced
 * integers into clamped display values, and the module slots feed the decoded stored energy back
 * into their placement rules.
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
import net.minecraft.world.item.crafting.RecipePropertySet;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumFurnaceBlockEntity;
import pt.renrovel.energy.FurnaceCore;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.MachineLinkMenu;
import pt.renrovel.recipe.QuantumSmeltingRecipe;

public final class QuantumFurnaceMenu extends AbstractContainerMenu {
    /**
     * Container slot 0 is the input and 1 is the output; modules follow at container indices 2 and
     * up.
     */
    public static final int INPUT = 0, OUTPUT = 1, INPUT_X = 44, OUTPUT_X = 116;
    public static final int MACHINE_SLOT_Y = 40;
    public static final int INVENTORY_X = 8, INVENTORY_Y = 124;
    private final Inventory linkInventory;
    private final Container container;
    private final ContainerData data;
    private final MachineTier tier;

    /**
     * Basic client menu with a local 3-slot container and 15 blank values that server sync fills
     * in, sized to pass the checks below.
     */
    public QuantumFurnaceMenu(int id, Inventory inv) { this(id, inv, new SimpleContainer(3), new SimpleContainerData(15), MachineTier.BASIC); }
    /** Client-constructable industrial menu. */
    public static QuantumFurnaceMenu industrial(int id, Inventory inv) { return new QuantumFurnaceMenu(id, inv, new SimpleContainer(4), new SimpleContainerData(15), MachineTier.INDUSTRIAL); }
    /** Client-constructable advanced menu. */
    public static QuantumFurnaceMenu advanced(int id, Inventory inv) { return new QuantumFurnaceMenu(id, inv, new SimpleContainer(5), new SimpleContainerData(15), MachineTier.QUANTUM); }

    /**
     * Server entry point: the tier comes from the block entity's core when the container is one,
     * otherwise BASIC.
     */
    public QuantumFurnaceMenu(int id, Inventory inv, Container container, ContainerData data) { this(id, inv, container, data, container instanceof QuantumFurnaceBlockEntity b ? b.core().tier() : MachineTier.BASIC); }
    private QuantumFurnaceMenu(int id, Inventory inv, Container container, ContainerData data, MachineTier tier) {
        // Each tier has its own registered menu type, which is how the client picks the matching
        // factory and slot count.
        super(switch (tier) { case BASIC -> RenroVel.QUANTUM_FURNACE_MENU; case INDUSTRIAL -> RenroVel.INDUSTRIAL_FURNACE_MENU; case QUANTUM -> RenroVel.ADVANCED_FURNACE_MENU; }, id);
        // Fails early if the container cannot hold input, output and every module slot of this
        // tier.
        checkContainerSize(container, 2 + tier.upgradeSlots());
        checkContainerDataCount(data, 15);
        this.linkInventory = inv;
        this.container = container;
        this.data = data;
        this.tier = tier;
        addSlot(new Slot(container, INPUT, INPUT_X, MACHINE_SLOT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return QuantumFurnaceMenu.this.acceptsInput(stack); }
        });
        addSlot(new Slot(container, OUTPUT, OUTPUT_X, MACHINE_SLOT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
        for (int i = 0; i < tier.upgradeSlots(); i++) {
            final int module = i;
            // Centres the modules on x = 80, 28 pixels apart; with two modules the x values are 80
            // - 14 = 66 and 66 + 28 = 94.
            addSlot(new Slot(container, 2 + i, 80 - (tier.upgradeSlots() - 1) * 14 + i * 28, 88) {
                // A module goes in only if MachineUpgrades.fits accepts it at this container index
                // for the current stored energy and base capacity, and the container's own check
                // also passes.
                @Override public boolean mayPlace(ItemStack stack) { return MachineUpgrades.fits(container, module + 2, stack, tier, storedEnergy(), baseCapacity(), 2) && container.canPlaceItem(module + 2, stack); }
                // Removal runs the same check with an empty stack, so a module stays locked in
                // while fits rejects its absence.
                @Override public boolean mayPickup(Player player) { return MachineUpgrades.fits(container, module + 2, ItemStack.EMPTY, tier, storedEnergy(), baseCapacity(), 2); }
                @Override public int getMaxStackSize() { return 1; }
                @Override public int getMaxStackSize(ItemStack stack) { return 1; }
            });
        }
        // Registers all 15 values so server changes reach the client's data copy.
        addDataSlots(data);
    }
    /**
     * With a block entity behind the menu, its canPlaceItem decides; otherwise it accepts anything
     * with a quantum smelting recipe or any vanilla furnace input.
     */
    private boolean acceptsInput(ItemStack stack) { return container instanceof QuantumFurnaceBlockEntity ? container.canPlaceItem(INPUT, stack) : QuantumSmeltingRecipe.find(stack) != null || linkInventory.player.level().recipeAccess().propertySet(RecipePropertySet.FURNACE_INPUT).test(stack); }

    @Override public boolean clickMenuButton(Player player, int id) { return MachineLinkMenu.action(this, linkInventory, container, player, id); }

    public MachineTier tier() { return tier; }
    public int baseCapacity() { return FurnaceCore.baseCapacity(tier); }
    /**
     * Data slots sync as 16-bit values, so a 32-bit number is split over two slots and rebuilt
     * here: low 0x86A0 and high 0x0001 give 0x186A0 = 100000.
     */
    private int unsigned(int low, int high) { return data.get(low) & 0xFFFF | (data.get(high) & 0xFFFF) << 16; }
    /**
     * Energy uses index 0 for the low half and index 8 for the high half.
     */
    public int storedEnergy() { return Math.clamp(unsigned(0, 8), 0, baseCapacity() * 64); }
    /**
     * Capacity halves sit at 7 and 9 and never read below the tier's base capacity.
     */
    public int capacity() { return Math.clamp(unsigned(7, 9), baseCapacity(), baseCapacity() * 64); }
    /**
     * Capped at the current process length so a progress bar cannot overrun.
     */
    public int progress() { return Math.clamp(data.get(1), 0, processTicks()); }
    public int recipeId() { return Math.clamp(data.get(3), 0, 5); }
    public int processTicks() { return Math.clamp(data.get(4), 1, 200); }
    /**
     * The mask reads the slot as unsigned, allowing up to 65535 before the 64000 cap.
     */
    public int energyPerTick() { return Math.clamp(data.get(5) & 0xFFFF, 1, 64000); }
    public int nextTicks() { return Math.clamp(data.get(13), 1, 200); }
    public int nextCost() { return Math.clamp(data.get(14) & 0xFFFF, 1, 64000); }
    /**
     * Module ids are synced from index 10 onward; a slot outside this tier's range gives NONE.
     */
    public MachineUpgrade upgrade(int slot) { return slot >= 0 && slot < tier.upgradeSlots() ? MachineUpgrade.fromId(data.get(10 + slot)) : MachineUpgrade.NONE; }
    public int processingStatus() { return Math.clamp(data.get(6), 0, 5); }
    public boolean isWorking() { return data.get(2) != 0; }
    public boolean references(Container other) { return container == other; }
    /**
     * Also closes the menu if the block entity's tier no longer matches the tier the menu was
     * built with.
     */
    @Override public boolean stillValid(Player player) { return container.stillValid(player) && (!(container instanceof QuantumFurnaceBlockEntity b) || b.core().tier() == tier); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // Menu indices: 0 input, 1 output, 2-28 main inventory, 29-37 hotbar, 38 onward modules.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy(); boolean moved;
        // From the player inventory, smeltable items go to the input, modules to the module slots,
        // and anything else swaps between main inventory and hotbar; items from machine or module
        // slots go back to the player inventory, filling from the hotbar end first.
        if (index >= 2 && index < 38) moved = acceptsInput(stack) ? moveItemStackTo(stack, INPUT, INPUT + 1, false) : MachineUpgrades.fromStack(stack)!=MachineUpgrade.NONE ? moveItemStackTo(stack,38,slots.size(),false) : index < 29 ? moveItemStackTo(stack, 29, 38, false) : moveItemStackTo(stack,2,29,false);
        else moved = moveItemStackTo(stack, 2, 38, true);
        // Returning EMPTY when nothing moved ends the shift-click repeat loop.
        if (!moved || original.getCount() == stack.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
