/*
 * Builds the slot layout and synced data view for a tiered fuel-burning generator, in either the
 * combustion or resonance profile. All factories and the public constructors funnel into the
 * private constructor. That constructor picks the registered menu type from tier and profile, adds
 * one fuel slot plus one slot per upgrade, then the player inventory, and registers the data
 * slots. The getters decode that data by joining 16-bit pairs and clamping each figure to the
 * profile's limits. The upgrade slots use those decoded energy figures to decide placement and
 * removal, and quickMoveStack depends on the fuel, then upgrades, then player slot order.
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
import net.minecraft.world.item.Items;

import pt.renrovel.RenroVel;
import pt.renrovel.block.CombustionGeneratorBlockEntity;
import pt.renrovel.energy.GeneratorProfile;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.MachineLinkMenu;

public final class CombustionGeneratorMenu extends AbstractContainerMenu {
    /**
     * Kept so button clicks can be handed to the link handler together with the player's
     * inventory.
     */
    private final Inventory linkInventory;
    private final Container container;
    private final ContainerData data;
    private final MachineTier tier;
    private final GeneratorProfile profile;
    /**
     * Number of machine-side slots: one fuel slot plus the tier's upgrade slots. It is also the
     * index where the player inventory begins.
     */
    private final int machineSlots;

    /**
     * Constructor with a fresh two-slot container and 16 data slots, at basic tier with the
     * combustion profile.
     */
    public CombustionGeneratorMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(2), new SimpleContainerData(16), MachineTier.BASIC, GeneratorProfile.COMBUSTION);
    }

    /**
     * Each factory pairs a container size with a tier and profile. The size must cover 1 plus the
     * tier's upgrade slots, or checkContainerSize in the private constructor throws.
     */
    public static CombustionGeneratorMenu industrial(int id, Inventory inventory) {
        return new CombustionGeneratorMenu(id, inventory, new SimpleContainer(3), new SimpleContainerData(16), MachineTier.INDUSTRIAL, GeneratorProfile.COMBUSTION);
    }

    public static CombustionGeneratorMenu advanced(int id, Inventory inventory) {
        return new CombustionGeneratorMenu(id, inventory, new SimpleContainer(4), new SimpleContainerData(16), MachineTier.QUANTUM, GeneratorProfile.COMBUSTION);
    }

    public static CombustionGeneratorMenu resonator(int id, Inventory inventory) {
        return new CombustionGeneratorMenu(id, inventory, new SimpleContainer(2), new SimpleContainerData(16), MachineTier.BASIC, GeneratorProfile.RESONANCE);
    }

    public static CombustionGeneratorMenu industrialResonator(int id, Inventory inventory) {
        return new CombustionGeneratorMenu(id, inventory, new SimpleContainer(3), new SimpleContainerData(16), MachineTier.INDUSTRIAL, GeneratorProfile.RESONANCE);
    }

    public static CombustionGeneratorMenu advancedResonator(int id, Inventory inventory) {
        return new CombustionGeneratorMenu(id, inventory, new SimpleContainer(4), new SimpleContainerData(16), MachineTier.QUANTUM, GeneratorProfile.RESONANCE);
    }

    /**
     * When the container is a generator, its own tier and profile are used so the menu mirrors the
     * machine. Any other container gets basic tier and the combustion profile.
     */
    public CombustionGeneratorMenu(int id, Inventory inventory, Container container, ContainerData data) {
        this(id, inventory, container, data,
                container instanceof CombustionGeneratorBlockEntity generator ? generator.core().tier() : MachineTier.BASIC,
                container instanceof CombustionGeneratorBlockEntity generator ? generator.core().profile() : GeneratorProfile.COMBUSTION);
    }

    private CombustionGeneratorMenu(int id, Inventory inventory, Container container, ContainerData data, MachineTier tier, GeneratorProfile profile) {
        // Any tier other than industrial or quantum uses the basic menu type
        super(profile == GeneratorProfile.RESONANCE ? switch (tier) {
            case INDUSTRIAL -> RenroVel.INDUSTRIAL_RESONATOR_MENU;
            case QUANTUM -> RenroVel.ADVANCED_RESONATOR_MENU;
            default -> RenroVel.QUANTUM_RESONATOR_MENU;
        } : switch (tier) {
            case INDUSTRIAL -> RenroVel.INDUSTRIAL_COMBUSTION_GENERATOR_MENU;
            case QUANTUM -> RenroVel.ADVANCED_COMBUSTION_GENERATOR_MENU;
            default -> RenroVel.COMBUSTION_GENERATOR_MENU;
        }, id);
        machineSlots = 1 + tier.upgradeSlots();
        checkContainerSize(container, machineSlots);
        // Only 13 data slots are required. The high halves at 13 to 15 may be absent, and
        // unsignedInt treats them as zero.
        checkContainerDataCount(data, 13);
        linkInventory = inventory;
        this.container = container;
        this.data = data;
        this.tier = tier;
        this.profile = profile;
        // The fuel slot takes only stacks that match this menu's profile and that the container
        // itself also accepts.
        addSlot(new Slot(container, 0, 44, 40) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isFuel(stack) && container.canPlaceItem(0, stack);
            }
        });
        for (int module = 0; module < tier.upgradeSlots(); module++) {
            // Copied into a local so each anonymous slot keeps its own index.
            int moduleIndex = module;
            // The ternary binds before the addition, so basic tier puts every upgrade slot at x
            // 116 with no offset. Quantum starts at 82 and other tiers at 110, stepping 28 per
            // module; the second quantum module sits at 82 + 28 = 110.
            int x = tier == MachineTier.BASIC ? 116 : (tier == MachineTier.QUANTUM ? 82 : 110) + module * 28;
            addSlot(new Slot(container, module + 1, x, 40) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Placement is judged by MachineUpgrades.fits using the synced stored energy
                    // and base capacity, so the decision follows the figures last sent to this
                    // menu.
                    return MachineUpgrades.fits(container, moduleIndex + 1, stack, tier, storedEnergy(), baseCapacity(), 1)
                            && container.canPlaceItem(moduleIndex + 1, stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    // Removal runs the same fits check with an empty stack in the slot. An upgrade
                    // can be taken out only if leaving the slot empty passes that check at the
                    // current energy level.
                    return MachineUpgrades.fits(container, moduleIndex + 1, ItemStack.EMPTY, tier, storedEnergy(), baseCapacity(), 1);
                }

                // Both overloads return 1, so neither manual placement nor moveItemStackTo puts
                // more than one item in an upgrade slot.
                @Override public int getMaxStackSize() { return 1; }
                @Override public int getMaxStackSize(ItemStack stack) { return 1; }
            });
        }
        addStandardInventorySlots(inventory, 8, 124);
        addDataSlots(data);
    }

    @Override
    public boolean clickMenuButton(Player p, int action) {
        // Button ids are interpreted by MachineLinkMenu, which receives this menu, the player's
        // inventory and the container.
        return MachineLinkMenu.action(this, linkInventory, container, p, action);
    }

    public MachineTier tier() { return tier; }
    public GeneratorProfile profile() { return profile; }
    /**
     * Resonance generators burn only amethyst shards; the combustion profile defers to the block
     * entity's fuel test.
     */
    public boolean isFuel(ItemStack stack) { return profile == GeneratorProfile.RESONANCE ? stack.is(Items.AMETHYST_SHARD) : CombustionGeneratorBlockEntity.isFuel(stack); }
    public int baseCapacity() { return profile.baseCapacity(tier); }
    public int outputLimit() { return profile.outputLimit(tier); }
    // Joins two 16-bit data slots; the high half is zero when its slot is missing
    private int unsignedInt(int low, int high) { return (data.get(low) & 0xFFFF) | (high < data.getCount() ? (data.get(high) & 0xFFFF) << 16 : 0); }
    /**
     * Capped at 64 times the tier's base capacity. Example: low slot 0x86A0 and high slot 0x0001
     * join to 0x186A0 = 100,000 before the clamp.
     */
    public int storedEnergy() { return Math.clamp(unsignedInt(0, 11), 0, baseCapacity() * 64); }
    /**
     * Never reads below the base capacity, so a zero value still shows the tier's base figure.
     */
    public int capacity() { return Math.clamp(unsignedInt(1, 12), baseCapacity(), baseCapacity() * 64); }
    /**
     * Fuel counters are bounded by five times the quantum-tier fuel yield, the same ceiling
     * fuelYield uses.
     */
    public int fuelRemaining() { return Math.clamp(unsignedInt(2, 13), 0, profile.fuelYield(MachineTier.QUANTUM) * 5); }
    public int fuelTotal() { return Math.clamp(unsignedInt(3, 14), 0, profile.fuelYield(MachineTier.QUANTUM) * 5); }
    public boolean isGenerating() { return data.get(4) != 0; }
    public MachineUpgrade upgrade() { return upgrade(0); }
    /**
     * Module 0 reads data slot 5, module 1 reads slot 9, and any later module reads slot 10.
     * Modules beyond the tier's upgrade count read as NONE.
     */
    public MachineUpgrade upgrade(int module) { return module >= 0 && module < tier.upgradeSlots() ? MachineUpgrade.fromId(data.get(module == 0 ? 5 : module == 1 ? 9 : 10)) : MachineUpgrade.NONE; }
    /**
     * Rate comes from a single 16-bit slot, clamped between the basic base rate and 64 times the
     * quantum base rate.
     */
    public int generationRate() { return Math.clamp(data.get(6), profile.baseRate(MachineTier.BASIC), profile.baseRate(MachineTier.QUANTUM) * 64); }
    public int fuelYield() { return Math.clamp(unsignedInt(7, 15), profile.fuelYield(MachineTier.BASIC), profile.fuelYield(MachineTier.QUANTUM) * 5); }
    public int status() { return Math.clamp(data.get(8), 0, 3); }
    /**
     * An identity comparison, letting callers find the menu open on a given container.
     */
    public boolean references(Container other) { return container == other; }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the generator's current tier differs from the tier the menu was
        // built for. Non-generator containers skip that tier check.
        return container.stillValid(player)
                && (!(container instanceof CombustionGeneratorBlockEntity generator) || generator.core().tier() == tier);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices and locked upgrade slots return EMPTY, which ends the shift-click.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // The 36 player slots follow the machine slots. The last 9 of them, starting at hotbar,
        // are the hotbar, because the main inventory is added before it.
        int end = machineSlots + 36;
        int hotbar = machineSlots + 27;
        boolean moved;
        // Machine slots empty into the player inventory, filling from the end. Player stacks go to
        // the fuel slot, then the upgrade slots; anything else swaps between main inventory and
        // hotbar.
        if (index < machineSlots) moved = moveItemStackTo(stack, machineSlots, end, true);
        else if (isFuel(stack)) moved = moveItemStackTo(stack, 0, 1, false);
        else if (MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE) moved = moveItemStackTo(stack, 1, machineSlots, false);
        else if (index < hotbar) moved = moveItemStackTo(stack, hotbar, end, false);
        else moved = moveItemStackTo(stack, machineSlots, hotbar, false);
        // Nothing moved, or an unchanged count, is reported as EMPTY so the caller stops.
        if (!moved || stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        // A drained source slot is set empty through setByPlayer; a partly moved one only needs
        // setChanged.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        // Returning the pre-move copy signals that items moved.
        return original;
    }
}
