/*
 * Runs a fuel-burning generator block. Each server tick it burns one fuel item at the start of
 * each new burn, routes the stored energy into the surrounding network, and mirrors its running
 * state and upgrades onto the block state and any top block. It also acts as a slot container,
 * with one fuel slot plus as many upgrade slots as its tier allows. The CombustionCore holds
 * energy, fuel, tier and upgrades, and the container methods keep that core in step with the
 * upgrade items. Promotion moves a basic generator to industrial and an industrial one to the
 * two-block advanced structure, whose top block must stay in place or the base destroys itself.
 */
package pt.renrovel.block;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.CombustionCore;
import pt.renrovel.energy.GeneratorProfile;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.menu.CombustionGeneratorMenu;
import pt.renrovel.network.CombustionFuelStorage;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.RenroVelNetwork;

public class CombustionGeneratorBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider, LinkedMachine {
    /**
     * Ticked from serverTick before energy routing, and saved and loaded alongside the items.
     */
    private final MachineItemLink itemLink = new MachineItemLink();

    @Override
    public MachineItemLink itemLink() {
        return itemLink;
    }
    /**
     * Slot indices into items. Upgrade slot n maps to core upgrade index n - 1, so slot 1 maps to
     * index 0.
     */
    public static final int FUEL = 0;
    public static final int UPGRADE = 1;
    public static final int EXTRA_UPGRADE = 2;
    public static final int THIRD_UPGRADE = 3;
    public static final int SIZE = 4;
    /**
     * Always holds SIZE slots whatever the tier. getContainerSize decides how many of them are
     * reachable.
     */
    protected final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private final CombustionCore core;
    private final CombustionFuelStorage fuelStorage = new CombustionFuelStorage(this);
    /**
     * Round-robin positions returned by RenroVelNetwork.route and passed back on the next tick, so
     * delivery resumes where it stopped. They are not saved.
     */
    private int consumerCursor;
    private int storageCursor;
    /**
     * Set once removal starts, so serverTick stops and a second removal call does not drop the
     * items twice.
     */
    private boolean dismantling;
    /**
     * Read-only values for the menu. The long energy figures are split into bits 0–15 (indices 0,
     * 1) and bits 16–31 (indices 11, 12); anything above bit 31 is lost. For example, 70000 stored
     * gives index 0 = 4464 and index 11 = 1. Fuel figures use indices 13–15 for their upper
     * halves.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> (int) core.energy().stored() & 0xFFFF;
                case 1 -> (int) core.energy().capacity() & 0xFFFF;
                case 2 -> core.remainingFuelEnergy();
                case 3 -> core.totalFuelEnergy();
                case 4 -> core.isGenerating() ? 1 : 0;
                case 5 -> core.upgrade().id();
                case 6 -> core.generationRate();
                case 7 -> core.fuelYield();
                case 8 -> status();
                case 9 -> core.upgrade(1).id();
                case 10 -> core.upgrade(2).id();
                case 11 -> (int) (core.energy().stored() >>> 16) & 0xFFFF;
                case 12 -> (int) (core.energy().capacity() >>> 16) & 0xFFFF;
                case 13 -> core.remainingFuelEnergy() >>> 16;
                case 14 -> core.totalFuelEnergy() >>> 16;
                case 15 -> core.fuelYield() >>> 16;
                default -> 0;
            };
        }

        // Writes from the menu are ignored, because every value is derived from the core.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 16;
        }
    };

    public CombustionGeneratorBlockEntity(BlockPos pos, BlockState state) {
        this(RenroVel.COMBUSTION_GENERATOR_ENTITY, pos, state, new CombustionCore(tierOf(state)));
    }

    /**
     * Lets a subclass supply its own entity type and a ready-built core.
     */
    protected CombustionGeneratorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
            CombustionCore core) {
        super(type, pos, state);
        this.core = core;
    }

    /**
     * Maps the TIER property to a tier. 3 gives QUANTUM, 2 gives INDUSTRIAL, and any other value
     * falls back to BASIC.
     */
    protected static MachineTier tierOf(BlockState state) {
        return switch (state.getValue(CombustionGeneratorBlock.TIER)) {
            case 3 -> MachineTier.QUANTUM;
            case 2 -> MachineTier.INDUSTRIAL;
            default -> MachineTier.BASIC;
        };
    }

    public CombustionCore core() {
        return core;
    }

    public ContainerData menuData() {
        return data;
    }

    public SingleSlotStorage<ItemVariant> fuelStorage() {
        return fuelStorage;
    }

    public boolean isDismantling() {
        return dismantling;
    }

    public static boolean isFuel(ItemStack stack) {
        return stack.is(Items.COAL) || stack.is(Items.CHARCOAL);
    }

    /**
     * The resonance profile burns only amethyst shards. Every other profile burns coal or
     * charcoal.
     */
    public boolean acceptsFuel(ItemStack stack) {
        return core.profile() == GeneratorProfile.RESONANCE
                ? stack.is(Items.AMETHYST_SHARD)
                : isFuel(stack);
    }

    public boolean canRemoveUpgrade() {
        return canRemoveUpgrade(UPGRADE);
    }

    /**
     * Removing an upgrade is asked of the core as a change to NONE, so the core can refuse it.
     */
    public boolean canRemoveUpgrade(int slot) {
        return core.canChangeUpgrade(slot - 1, MachineUpgrade.NONE);
    }

    public boolean canInstallUpgrade(ItemStack stack) {
        return canInstallUpgrade(UPGRADE, stack);
    }

    /**
     * Items that map to no upgrade are rejected before the core is consulted.
     */
    public boolean canInstallUpgrade(int slot, ItemStack stack) {
        MachineUpgrade type = MachineUpgrades.fromStack(stack);
        return type != MachineUpgrade.NONE && core.canChangeUpgrade(slot - 1, type);
    }

    /**
     * Works on the server only, for a builder within reach of a basic generator. The block state
     * is changed first, so a failed setBlock leaves everything as it was.
     */
    public boolean promoteToIndustrial(Player player) {
        if (level == null || level.isClientSide()
                || core.tier() != MachineTier.BASIC
                || !player.getAbilities().mayBuild
                || !stillValid(player)) {
            return false;
        }
        if (!level.setBlock(worldPosition,
                getBlockState().setValue(CombustionGeneratorBlock.TIER, 2), Block.UPDATE_ALL)) {
            return false;
        }
        // All preconditions were checked above, so a refusal here means block and core disagree.
        if (!core.promoteToIndustrial()) {
            throw new IllegalStateException("Validated basic generator promotion failed");
        }
        // getContainerSize depends on the tier, so menus opened at the old size are closed.
        closeViewers();
        setChanged();
        level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        return true;
    }

    /**
     * Also requires space for the top block. The base is switched with client-only updates until
     * the top block is placed, so a failed placement can put the old state back.
     */
    public boolean promoteToAdvanced(Player player) {
        if (level == null || level.isClientSide()
                || core.tier() != MachineTier.INDUSTRIAL
                || !player.getAbilities().mayBuild
                || !stillValid(player)
                || !AdvancedGeneratorStructure.canAddTop(level, worldPosition, getBlockState(), player)) {
            return false;
        }
        BlockState old = getBlockState();
        BlockState upgraded = old.setValue(CombustionGeneratorBlock.TIER, 3);
        if (!level.setBlock(worldPosition, upgraded, Block.UPDATE_CLIENTS)) {
            return false;
        }
        if (!level.setBlock(worldPosition.above(), AdvancedGeneratorStructure.topState(
                upgraded, AdvancedGeneratorStructure.moduleMask(this), core.isGenerating()),
                Block.UPDATE_ALL)) {
            // Rolls the base back to its old tier so the structure is never left half-built.
            level.setBlock(worldPosition, old, Block.UPDATE_ALL);
            return false;
        }
        if (!core.promoteToQuantum()) {
            throw new IllegalStateException("Validated industrial generator promotion failed");
        }
        closeViewers();
        setChanged();
        // Full neighbour and comparator updates are held back until both blocks are in place.
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock(), null);
        level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        notifyTopComparator();
        return true;
    }

    private void closeViewers() {
        // Only server players whose open generator menu points at this entity are closed.
        for (Player viewer : level.players()) {
            if (viewer instanceof ServerPlayer serverPlayer
                    && viewer.containerMenu instanceof CombustionGeneratorMenu menu
                    && menu.references(this)) {
                serverPlayer.closeContainer();
            }
        }
    }

    /**
     * On a complete advanced structure, comparators next to the top block are also updated.
     */
    private void notifyTopComparator() {
        if (level != null && !level.isClientSide()
                && core.tier() == MachineTier.QUANTUM
                && AdvancedGeneratorStructure.complete(level, worldPosition)) {
            level.updateNeighbourForOutputSignal(worldPosition.above(), RenroVel.ADVANCED_GENERATOR_TOP);
        }
    }

    /**
     * Returns 1 while generating. It returns 2 when no burn is in progress and the fuel slot holds
     * nothing acceptable. It returns 3 when free capacity cannot take the next pulse, and 0
     * otherwise.
     */
    public int status() {
        if (core.isGenerating()) {
            return 1;
        }
        if (core.remainingFuelEnergy() == 0 && !acceptsFuel(items.get(FUEL))) {
            return 2;
        }
        // The next pulse is the rate capped by the fuel left. With capacity 10000, stored 9950 and
        // rate 80, a remaining fuel of 30 gives a pulse of 30, which fits in the 50 free, so the
        // result is 0. A remaining fuel of 0 gives a pulse of 80, so the result is 3.
        int pulse = core.remainingFuelEnergy() > 0
                ? Math.min(core.generationRate(), core.remainingFuelEnergy())
                : core.generationRate();
        return core.energy().capacity() - core.energy().stored() < pulse ? 3 : 0;
    }

    public int comparatorSignal() {
        // Computed as a long to avoid overflow. For example, 5000 of 10000 gives 75000 / 10000 =
        // 7.
        return (int) (core.energy().stored() * 15L / core.energy().capacity());
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
            CombustionGeneratorBlockEntity generator) {
        // Skips stale entities: the block is being dismantled, the entity is removed, or a
        // different entity now sits at this position.
        if (level.isClientSide() || generator.dismantling || generator.isRemoved()
                || level.getBlockEntity(pos) != generator) {
            return;
        }
        if (generator.core.tier() == MachineTier.QUANTUM
                && !AdvancedGeneratorStructure.complete(level, pos)) {
            level.destroyBlock(pos, true);
            return;
        }
        // Captured before generation and routing so any change in the signal can be detected at
        // the end.
        int previousSignal = generator.comparatorSignal();
        long generated = generator.generateEnergy();
        if (generated > 0L) {
            generator.setChanged();
        }
        generator.itemLink.tick(generator);
        // Extraction is capped at the core's maxExtraction. The saved cursors spread the energy
        // across consumers and storages over successive ticks.
        RenroVelNetwork.RoutingResult route = RenroVelNetwork.route(level, pos,
                generator.core.energy(), generator.core.maxExtraction(), true,
                generator.consumerCursor, generator.storageCursor);
        generator.consumerCursor = route.consumerCursor();
        generator.storageCursor = route.storageCursor();
        if (route.moved() > 0L) {
            generator.setChanged();
        }
        BlockState current = generator.getBlockState();
        // The block state is written only when one of the four properties differs, which avoids a
        // block update on every tick.
        if (current.getValue(CombustionGeneratorBlock.ACTIVE) != generator.core.isGenerating()
                || current.getValue(CombustionGeneratorBlock.MODULE) != generator.core.upgrade().id()
                || current.getValue(CombustionGeneratorBlock.EXTRA_MODULE) != generator.core.upgrade(1).id()
                || current.getValue(CombustionGeneratorBlock.THIRD_MODULE) != generator.core.upgrade(2).id()) {
            level.setBlock(pos, current
                    .setValue(CombustionGeneratorBlock.ACTIVE, generator.core.isGenerating())
                    .setValue(CombustionGeneratorBlock.MODULE, generator.core.upgrade().id())
                    .setValue(CombustionGeneratorBlock.EXTRA_MODULE, generator.core.upgrade(1).id())
                    .setValue(CombustionGeneratorBlock.THIRD_MODULE, generator.core.upgrade(2).id()),
                    Block.UPDATE_CLIENTS);
        }
        // The top block shows the same modules and running state as the base, and is rewritten
        // only when it differs.
        if (generator.core.tier() == MachineTier.QUANTUM) {
            BlockState top = AdvancedGeneratorStructure.topState(
                    generator.getBlockState(), AdvancedGeneratorStructure.moduleMask(generator),
                    generator.core.isGenerating());
            if (!level.getBlockState(pos.above()).equals(top)) {
                level.setBlock(pos.above(), top, Block.UPDATE_CLIENTS);
            }
        }
        if (previousSignal != generator.comparatorSignal()) {
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
            generator.notifyTopComparator();
        }
    }

    protected long generateEnergy() {
        // Read before core.tick, because the tick refills remaining fuel. That refill is how a new
        // burn is detected.
        boolean starting = core.remainingFuelEnergy() == 0;
        long generated = core.tick(acceptsFuel(items.get(FUEL)));
        // Consumes one item only when a fresh burn actually produced energy. A burn already in
        // progress uses no items.
        if (generated > 0L && starting) {
            items.get(FUEL).shrink(1);
        }
        return generated;
    }

    @Override
    public int getContainerSize() {
        // One fuel slot plus the tier's upgrade slots. Slots beyond that read as empty and refuse
        // all changes.
        return 1 + core.tier().upgradeSlots();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < getContainerSize() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Upgrade slots can be emptied only when the core accepts running without that upgrade.
        if (slot < 0 || slot >= getContainerSize() || slot > 0 && !canRemoveUpgrade(slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) {
            if (slot > 0) {
                // The core is updated from whatever is left in the slot, which is NONE once the
                // single upgrade item is taken.
                core.changeUpgrade(slot - 1, MachineUpgrades.fromStack(items.get(slot)));
                notifyTopComparator();
            }
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= getContainerSize() || slot > 0 && !canRemoveUpgrade(slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = ContainerHelper.takeItem(items, slot);
        if (slot > 0 && !removed.isEmpty()) {
            core.changeUpgrade(slot - 1, MachineUpgrade.NONE);
            setChanged();
            notifyTopComparator();
        }
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) {
            return;
        }
        if (slot > 0) {
            // An upgrade item is stored only after the core has accepted the change, so the slot
            // and the core never disagree. Upgrades are trimmed to a stack of one.
            if (!stack.isEmpty() && !canInstallUpgrade(slot, stack)) {
                return;
            }
            MachineUpgrade next = MachineUpgrades.fromStack(stack);
            if (!core.changeUpgrade(slot - 1, next)) {
                return;
            }
            if (!stack.isEmpty()) {
                stack.setCount(1);
            }
        } else {
            // Caps the fuel count at the container's maximum stack size. This mutates the stack
            // that was passed in.
            stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        }
        items.set(slot, stack);
        setChanged();
        if (slot > 0) {
            notifyTopComparator();
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot >= 0 && slot < getContainerSize()
                && (slot == FUEL ? acceptsFuel(stack) : canInstallUpgrade(slot, stack));
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every face exposes only the fuel slot, and canTakeItemThroughFace refuses extraction, so
        // automation can only insert fuel.
        return new int[] { FUEL };
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot == FUEL && acceptsFuel(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    @Override
    public void clearContent() {
        items.clear();
        // Clears energy, fuel and upgrades together with the items.
        core.restoreState(0L, 0, 0, MachineUpgrade.NONE);
        setChanged();
        notifyTopComparator();
    }

    @Override
    public boolean stillValid(Player player) {
        // The block here must still match the profile: a resonator for resonance, a combustion
        // generator otherwise.
        return level != null && !isRemoved()
                && getBlockState().is(core.profile() == GeneratorProfile.RESONANCE
                        ? RenroVel.QUANTUM_RESONATOR
                        : RenroVel.COMBUSTION_GENERATOR)
                && Container.stillValidBlockEntity(this, player);
    }

    @Override
    public Component getDisplayName() {
        if (core.profile() == GeneratorProfile.RESONANCE) {
            // Picks a translation key for each tier, with BASIC using the default branch.
            String key = switch (core.tier()) {
                case QUANTUM -> "block.renrovel.advanced_resonator";
                case INDUSTRIAL -> "block.renrovel.industrial_resonator";
                default -> "block.renrovel.quantum_resonator";
            };
            return Component.translatable(key);
        }
        String key = switch (core.tier()) {
            case QUANTUM -> "block.renrovel.advanced_combustion_generator";
            case INDUSTRIAL -> "block.renrovel.industrial_combustion_generator";
            default -> "block.renrovel.combustion_generator";
        };
        return Component.translatable(key);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CombustionGeneratorMenu(id, inventory, this, data);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        itemLink.save(out);
        // Upgrades are not stored separately. They are rebuilt from the upgrade items when
        // loading.
        ContainerHelper.saveAllItems(out, items);
        out.putLong("energy", core.energy().stored());
        // Schema 2 marks data written in this layout. loadAdditional passes a check of at least 2
        // to the core, and data without the key counts as 0.
        out.putInt("upgrade_schema", 2);
        out.putInt("fuel_remaining", core.remainingFuelEnergy());
        out.putInt("fuel_total", core.totalFuelEnergy());
        out.putInt("fuel_rate", core.activeGenerationRate());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        itemLink.load(in);
        items.clear();
        ContainerHelper.loadAllItems(in, items);

        // Sanitises loaded slots. It caps counts (upgrades at one), empties slots beyond the
        // tier's container size, and removes upgrade slots whose item maps to no upgrade. The tier
        // comes from the block state at construction.
        for (int i = 0; i < SIZE; i++) {
            items.get(i).setCount(Math.min(items.get(i).getCount(), i > FUEL ? 1 : getMaxStackSize(items.get(i))));
            if (i >= getContainerSize() || i > FUEL && !items.get(i).isEmpty()
                    && MachineUpgrades.fromStack(items.get(i)) == MachineUpgrade.NONE) {
                items.set(i, ItemStack.EMPTY);
            }
        }

        // A later slot holding the same upgrade as an earlier slot is emptied. For example,
        // matching upgrades in slots 1 and 3 leave only slot 1.
        for (int i = UPGRADE; i < getContainerSize(); i++) {
            for (int earlier = UPGRADE; earlier < i; earlier++) {
                if (!items.get(i).isEmpty()
                        && MachineUpgrades.fromStack(items.get(i))
                                .is(MachineUpgrades.fromStack(items.get(earlier)))) {
                    items.set(i, ItemStack.EMPTY);
                }
            }
        }
        // Missing keys fall back to zero energy and fuel and to BASE_RATE.
        core.restoreState(in.getLongOr("energy", 0L), in.getIntOr("fuel_remaining", 0),
                in.getIntOr("fuel_total", 0), MachineUpgrades.fromStack(items.get(UPGRADE)),
                MachineUpgrades.fromStack(items.get(EXTRA_UPGRADE)),
                MachineUpgrades.fromStack(items.get(THIRD_UPGRADE)),
                in.getIntOr("fuel_rate", CombustionCore.BASE_RATE), in.getIntOr("upgrade_schema", 0) >= 2);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState old) {
        if (level != null && !level.isClientSide()) {
            // Runs once on the server. It is skipped if another entity has already replaced this
            // one.
            if (dismantling) {
                return;
            }
            BlockEntity current = level.getBlockEntity(pos);
            if (current != null && current != this) {
                return;
            }
            dismantling = true;
            // Every slot is dropped at the block centre, including slots beyond the current
            // container size.
            for (int i = 0; i < SIZE; i++) {
                ItemStack stack = items.set(i, ItemStack.EMPTY);
                if (!stack.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX() + 0.5D, pos.getY() + 0.5D,
                            pos.getZ() + 0.5D, stack);
                }
            }
            core.restoreState(0L, 0, 0, MachineUpgrade.NONE);
            // The top block is cleared only when it still matches the old base state, so an
            // unrelated block above is left alone.
            if (AdvancedGeneratorStructure.matches(old, level.getBlockState(pos.above()))) {
                level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        super.preRemoveSideEffects(pos, old);
    }
}
