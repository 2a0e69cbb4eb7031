/*
 * Runs a stone-generating machine on the server. Each tick, water or lava buckets in slot 0 are
 * emptied into two tanks, StoneCore spends stored energy on cycles, and every finished cycle adds
 * one product to slots 1–4; an item link and a shared bulk budget can run several cycles per tick.
 * Slots 5–7 hold upgrade items that are mirrored into the core, and setItem, removeItem and
 * loadAdditional keep the two in step. Clients get only a small render tag from getUpdateTag,
 * which loadAdditional applies without touching the inventory or the core.
 */
package pt.renrovel.stone;

import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.fluid.FluidPair;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.RenroVelReceiver;

public final class StoneBlockEntity extends BlockEntity
        implements WorldlyContainer, MenuProvider, RenroVelReceiver, LinkedMachine {
    /**
     * Slot layout: 0 takes buckets, 1–4 receive products, and 5 onward hold upgrades; DATA_COUNT
     * is how many values menuData exposes.
     */
    public static final int SERVICE = 0, FIRST_OUTPUT = 1, FIRST_MODULE = 5, DATA_COUNT = 20;

    /**
     * Sized for the largest tier, while getContainerSize limits the Container methods to
     * FIRST_MODULE plus the tier's upgrade slot count, so slots past that cannot be reached
     * through them.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(8, ItemStack.EMPTY);
    private final StoneCore core;
    private final MachineItemLink link = new MachineItemLink();
    /**
     * Each tank holds up to 81000 units, the amount service() inserts from one bucket; validPort
     * and fluidChanged are handed to the pair as callbacks.
     */
    private final FluidPair tanks = new FluidPair(
            () -> Fluids.WATER, () -> Fluids.LAVA, 81000L, this::validPort, this::fluidChanged);
    private final Storage<FluidVariant> fluids = new CombinedStorage<>(List.of(tanks.input, tanks.output));
    /**
     * The render fields are filled only on the client from the render tag; lastSignal starts at -1
     * so the first server setChanged always notifies neighbours.
     */
    private int selected = 1, pending, lastSignal = -1, renderWater, renderLava, renderProfile = 1;
    private boolean enabled = true, dismantling;
    /**
     * lastReceive and received track energy accepted in the current game tick; activeUntil keeps
     * ACTIVE set briefly after work stops; clientAt is when render data last arrived.
     */
    private long lastReceive = Long.MIN_VALUE, received, animation, clientAt, activeUntil;

    public StoneBlockEntity(BlockPos pos, BlockState state) {
        super(StoneMachines.ENTITY, pos, state);
        // The TIER block state property is 1-based, so tier 1 maps to MachineTier.values()[0].
        core = new StoneCore(MachineTier.values()[state.getValue(StoneBlock.TIER) - 1]);
    }

    public StoneCore core() { return core; }
    public int tier() { return core.tier().number(); }
    public boolean enabled() { return enabled; }
    public boolean dismantling() { return dismantling; }
    @Override public EnergyBuffer energy() { return core.energy(); }
    @Override public MachineItemLink itemLink() { return link; }
    @Override public int[] linkOutputs() { return new int[]{1, 2, 3, 4}; }
    public FluidPair tanks() { return tanks; }
    public Storage<FluidVariant> fluids() { return fluids; }
    /**
     * Once in a level, ports work only on the server, in a loaded chunk, and while the level still
     * holds this same entity at its position; before a level is set, only the dismantling and
     * removal checks apply.
     */
    private boolean validPort() {
        return !dismantling && !isRemoved() && (level == null
                || !level.isClientSide() && level.hasChunkAt(worldPosition)
                && level.getBlockEntity(worldPosition) == this);
    }
    private void fluidChanged() { setChanged(); sync(); }
    /**
     * The server derives per-mille fill from the tank amount, e.g. 40500 units gives 500; the
     * client returns the value from the last render tag.
     */
    public int water() { return level != null && level.isClientSide() ? renderWater : (int) (tanks.input.amount * 1000 / 81000L); }
    public int lava() { return level != null && level.isClientSide() ? renderLava : (int) (tanks.output.amount * 1000 / 81000L); }
    public StoneProfile profile() { return StoneProfile.from(level != null && level.isClientSide() ? renderProfile : selected); }

    /**
     * Accepts ids from 1 to the profile count that the core can process. Choosing the current
     * profile only cancels a queued change; while a cycle runs, another id is queued in pending
     * and applied when tick completes that cycle; otherwise it switches at once. Returns false
     * when nothing changed.
     */
    public boolean select(int id) {
        if (id < 1 || id > StoneProfile.values().length || !core.canProcess(id)) return false;
        if (id == selected) {
            if (pending == 0) return false;
            pending = 0;
        } else if (core.progress() > 0) {
            if (pending == id) return false;
            pending = id;
        } else {
            selected = id;
            pending = 0;
        }
        setChanged();
        sync();
        return true;
    }

    public void toggle() { enabled = !enabled; setChanged(); sync(); }
    /**
     * Production needs both tanks completely full.
     */
    private boolean supplied() { return tanks.input.amount == 81000L && tanks.output.amount == 81000L; }
    /**
     * A stack of the current product with fewer than 64 items is preferred over the first empty
     * output slot; -1 means none of the four output slots can take a product.
     */
    private int outputSlot() {
        ItemStack prototype = new ItemStack(StoneMachines.output(profile()));
        for (int slot = FIRST_OUTPUT; slot <= 4; slot++) {
            if (!items.get(slot).isEmpty() && ItemStack.isSameItemSameComponents(items.get(slot), prototype)
                    && items.get(slot).getCount() < 64) return slot;
        }
        for (int slot = FIRST_OUTPUT; slot <= 4; slot++) if (items.get(slot).isEmpty()) return slot;
        return -1;
    }

    /**
     * Status codes in order of precedence: 0 disabled or powered by redstone, 2 tanks not full, 3
     * no output room, 4 less energy than one tick costs, then 1 if the core is working, else 5.
     * The menu reads this as data index 12.
     */
    public int status() {
        if (!enabled || level != null && level.hasNeighborSignal(worldPosition)) return 0;
        if (!supplied()) return 2;
        if (outputSlot() < 0) return 3;
        if (energy().stored() < core.energyPerTick()) return 4;
        return core.isWorking() ? 1 : 5;
    }

    private void service() {
        // A single water or lava bucket is emptied only when all 81000 units fit; the transaction
        // is committed only then, so a partial insert is rolled back and the bucket stays in
        // place.
        ItemStack held = items.get(SERVICE); var tank = held.is(Items.WATER_BUCKET) ? tanks.input :
                held.is(Items.LAVA_BUCKET) ? tanks.output : null;
        if (tank == null || held.getCount() != 1) return;
        var fluid = held.is(Items.WATER_BUCKET) ? Fluids.WATER : Fluids.LAVA;
        try (Transaction tx = Transaction.openOuter()) {
            if (tank.insert(FluidVariant.of(fluid), 81000L, tx) != 81000L) return;
            tx.commit();
        }
        // This is reached only after a committed insert, because a short insert returns inside the
        // transaction.
        items.set(SERVICE, new ItemStack(Items.BUCKET));
        setChanged();
    }

    /**
     * Energy accepted per game tick is capped by core.inputLimit(): received resets when the tick
     * changes, and each call moves at most the remaining allowance. With a limit of 100, a first
     * call with budget 80 moves up to 80 and a second call in the same tick at most 20.
     */
    @Override public long receiveFrom(EnergyBuffer source, long budget) {
        if (budget < 0) throw new IllegalArgumentException("negative budget");
        if (!validPort()) return 0;
        long tick = level == null ? 0 : level.getGameTime();
        if (tick != lastReceive) { lastReceive = tick; received = 0; }
        long moved = EnergyTransfer.move(source, energy(),
                Math.min(budget, Math.max(0, core.inputLimit() - received)));
        received += moved;
        if (moved > 0) setChanged();
        return moved;
    }

    /**
     * Order: fill from buckets, run the item link, then run up to limit core cycles, with limit
     * taken from the shared bulk budget at speed level 5 and 1 otherwise. When outputs fill
     * mid-batch after a product was made, the link refills once before the next try. Afterwards
     * ACTIVE and the three module properties are written when they differ, and while working a
     * sync is also sent every 20 ticks.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, StoneBlockEntity machine) {
        if (level.isClientSide() || !machine.validPort()) return;
        machine.service();
        machine.link.tick(machine);
        boolean bulk = machine.core.level(MachineUpgrade.SPEED) == 5;
        int limit = bulk ? BulkWorkBudget.claim(level, pos) : 1;
        boolean worked = false, produced = false;
        int previous = machine.core.progress();
        // Computed once before the loop, so redstone or tank changes during a batch take effect on
        // the next tick.
        boolean supplied = machine.enabled && !level.hasNeighborSignal(pos) && machine.supplied();
        for (int step = 0; step < limit; step++) {
            int slot = machine.outputSlot();
            if (slot < 0 && produced) {
                machine.link.refillBatch(machine);
                produced = false;
                slot = machine.outputSlot();
            }
            // The core is told whether it may run; it returns true only when a cycle completes,
            // and false ends the batch.
            boolean complete = machine.core.tick(machine.selected,
                    supplied && slot >= 0);
            worked |= machine.core.isWorking();
            if (!complete) break;
            // profile() reads selected on the server, so the product is taken before any pending
            // switch below.
            ItemStack result = new ItemStack(StoneMachines.output(machine.profile()));
            if (machine.items.get(slot).isEmpty()) machine.items.set(slot, result);
            else machine.items.get(slot).grow(1);
            if (machine.pending > 0) {
                machine.selected = machine.pending;
                machine.pending = 0;
                machine.sync();
            }
            produced = true;
        }
        if (bulk && produced) machine.link.refillBatch(machine);
        if (worked) {
            machine.animation++;
            // ACTIVE stays set for 3 ticks after the last working tick, bridging short gaps.
            machine.activeUntil = level.getGameTime() + 3;
            machine.setChanged();
        } else if (previous != machine.core.progress()) machine.setChanged();
        BlockState current = machine.getBlockState();
        BlockState next = current.setValue(StoneBlock.ACTIVE, worked
                        || level.getGameTime() < machine.activeUntil)
                .setValue(StoneBlock.MODULE, machine.core.upgrade(0).id())
                .setValue(StoneBlock.EXTRA_MODULE, machine.core.upgrade(1).id())
                .setValue(StoneBlock.THIRD_MODULE, machine.core.upgrade(2).id());
        if (!current.equals(next)) {
            level.setBlock(pos, next, Block.UPDATE_CLIENTS);
            machine.sync();
        } else if (worked && level.getGameTime() % 20 == 0) machine.sync();
    }

    /**
     * Stored energy is scaled to 0–15 with integer division, e.g. 500 of 1000 gives 7.
     */
    public int signal() { return (int) (15 * energy().stored() / energy().capacity()); }
    /**
     * Neighbours get a comparator update only when the computed signal changes; the core null
     * check covers calls made before core is assigned.
     */
    @Override public void setChanged() {
        super.setChanged();
        if (level == null || level.isClientSide() || core == null || dismantling) return;
        int signal = signal();
        if (signal != lastSignal) {
            lastSignal = signal;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Only a step of exactly one tier is allowed. The block state is changed first; once that
     * succeeds the core promotion is expected to succeed, so its failure throws. Open menus on
     * this machine are closed because the slot count depends on tier.
     */
    public boolean promote(Player player, MachineTier next) {
        if (level == null || level.isClientSide() || !validPort() || next.number() != tier() + 1) return false;
        var state = getBlockState().setValue(StoneBlock.TIER, next.number());
        if (!level.setBlock(worldPosition, state, Block.UPDATE_CLIENTS)) return false;
        if (!core.promote(next)) throw new IllegalStateException("Validated stone promotion failed");
        for (var viewer : level.players()) {
            if (viewer instanceof ServerPlayer open && open.containerMenu instanceof StoneMenu menu
                    && menu.references(this)) open.closeContainer();
        }
        setChanged(); sync();
        return true;
    }

    /**
     * The slot index minus FIRST_MODULE gives the core's upgrade slot, and the core decides
     * whether that upgrade may go there.
     */
    public boolean canInstall(int slot, ItemStack stack) {
        MachineUpgrade upgrade = MachineUpgrades.fromStack(stack);
        return slot >= FIRST_MODULE && slot < getContainerSize() && upgrade != MachineUpgrade.NONE
                && core.canChangeUpgrade(slot - FIRST_MODULE, upgrade);
    }

    public boolean canRemove(int slot) {
        return slot >= FIRST_MODULE && slot < getContainerSize()
                && core.canChangeUpgrade(slot - FIRST_MODULE, MachineUpgrade.NONE);
    }

    @Override public int getContainerSize() { return FIRST_MODULE + core.tier().upgradeSlots(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) {
        return slot >= 0 && slot < getContainerSize() ? items.get(slot) : ItemStack.EMPTY;
    }

    /**
     * A module slot can be emptied only when the core allows NONE there; after removal the core is
     * set from whatever remains in the slot.
     */
    @Override public ItemStack removeItem(int slot, int count) {
        if (slot < 0 || slot >= getContainerSize() || slot >= FIRST_MODULE && !canRemove(slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) {
            if (slot >= FIRST_MODULE) core.changeUpgrade(slot - FIRST_MODULE,
                    MachineUpgrades.fromStack(items.get(slot)));
            setChanged();
        }
        return removed;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 64); }
    /**
     * For module slots the core must accept the change first and only one item is stored; an empty
     * stack asks the core for NONE. Other slots are capped at the stack's maximum size. A rejected
     * stack leaves the slot unchanged.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        if (slot >= FIRST_MODULE) {
            boolean rejected = !stack.isEmpty() && !canInstall(slot, stack)
                    || !core.changeUpgrade(slot - FIRST_MODULE, MachineUpgrades.fromStack(stack));
            if (rejected) return;
            stack = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        } else stack = stack.copyWithCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
        items.set(slot, stack);
        setChanged();
    }

    /**
     * Only buckets in the service slot and installable upgrades are placeable; output slots accept
     * nothing from outside.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == SERVICE && (stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET))
                || slot >= FIRST_MODULE && canInstall(slot, stack);
    }

    @Override public boolean stillValid(Player player) {
        return validPort() && Container.stillValidBlockEntity(this, player);
    }

    @Override public void clearContent() {
        // Goes through removeItemNoUpdate, so module slots the core will not release keep their
        // items.
        for (int slot = 0; slot < getContainerSize(); slot++) removeItemNoUpdate(slot);
        setChanged();
    }

    /**
     * The top face reaches the service slot; every other face reaches the four output slots.
     */
    @Override public int[] getSlotsForFace(Direction side) {
        return side == Direction.UP ? new int[]{SERVICE} : new int[]{1, 2, 3, 4};
    }

    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot == SERVICE && side == Direction.UP && canPlaceItem(slot, stack);
    }

    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Products may be taken from any face, and so may an empty bucket left in the service
        // slot.
        return slot >= FIRST_OUTPUT && slot <= 4 || slot == SERVICE && stack.is(Items.BUCKET);
    }

    @Override public Component getDisplayName() {
        String key = switch (tier()) {
            case 2 -> "industrial_stone_generator";
            case 3 -> "advanced_stone_generator";
            default -> "stone_generator";
        };
        return Component.translatable("block.renrovel." + key);
    }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new StoneMenu(id, inv, this);
    }

    /**
     * Read-only values for the menu; set ignores writes.
     */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override public int get(int index) { return switch (index) {
                // Energy is split into 16-bit halves: 70000 stored gives 4464 at index 0 and 1 at
                // index 1, since 1 × 65536 + 4464 = 70000.
                case 0 -> (int) energy().stored() & 0xFFFF;
                case 1 -> (int) (energy().stored() >>> 16);
                case 2 -> (int) energy().capacity() & 0xFFFF;
                case 3 -> (int) (energy().capacity() >>> 16);
                case 4 -> tier();
                case 5 -> selected;
                case 6 -> core.progress();
                case 7 -> core.processTicks();
                // The running cycle's total is shown while in progress, otherwise the total
                // configured for the selected profile.
                case 8 -> core.progress() > 0 ? core.cycleTotal() : core.configuredTotal(selected);
                case 9 -> water();
                case 10 -> lava();
                case 11 -> enabled ? 1 : 0;
                case 12 -> status();
                case 13 -> core.level(MachineUpgrade.SPEED);
                case 14 -> core.level(MachineUpgrade.EFFICIENCY);
                case 15 -> core.level(MachineUpgrade.CAPACITY);
                case 16 -> core.configuredTicks(selected);
                case 17 -> core.configuredTotal(selected);
                case 18 -> getBlockState().getValue(StoneBlock.ACTIVE) ? 1 : 0;
                case 19 -> pending;
                default -> 0; }; }
            @Override public void set(int index, int value) {}
            @Override public int getCount() { return DATA_COUNT; }
        };
    }

    /**
     * The running cycle's ticks, cost, total and recipe are saved so an unfinished cycle resumes
     * with the same parameters.
     */
    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        link.save(out); tanks.save(out.child("sources"));
        out.putLong("energy", energy().stored());
        out.putInt("profile", selected); out.putInt("pending", pending); out.putBoolean("enabled", enabled);
        out.putInt("progress", core.progress()); out.putInt("cycle_ticks", core.cycleTicks());
        out.putInt("cycle_cost", core.cycleCost()); out.putInt("cycle_total", core.cycleTotal());
        out.putInt("cycle_recipe", core.recipeId());
        out.putLong("animation", animation);
    }

    /**
     * Two formats arrive here: the client render tag, marked render_only, updates only display
     * fields and stamps clientAt, while full saves restore items, profile, core state, tanks and
     * link.
     */
    @Override protected void loadAdditional(ValueInput in) {
        if (in.getBooleanOr("render_only", false)) {
            animation = in.getLongOr("animation", 0);
            renderWater = in.getIntOr("water", 0); renderLava = in.getIntOr("lava", 0);
            renderProfile = in.getIntOr("profile", 1);
            clientAt = level == null ? 0 : level.getGameTime();
            return;
        }
        super.loadAdditional(in);
        items.clear(); ContainerHelper.loadAllItems(in, items);
        selected = in.getIntOr("profile", 1);
        // A saved profile the core cannot process falls back to 1.
        if (!core.canProcess(selected)) selected = 1;
        enabled = in.getBooleanOr("enabled", true);
        // The upgrade items in slots 5–7 are passed so the core restores its upgrades together
        // with energy and cycle state; missing keys use the given defaults.
        core.restoreState(in.getLongOr("energy", 0), in.getIntOr("progress", 0),
                in.getIntOr("cycle_recipe", selected), in.getIntOr("cycle_ticks", 20),
                in.getIntOr("cycle_cost", 1), MachineUpgrades.fromStack(items.get(FIRST_MODULE)),
                MachineUpgrades.fromStack(items.get(6)), MachineUpgrades.fromStack(items.get(7)),
                in.getIntOr("cycle_total", -1));
        // Module slots are then made to match what the core accepted: empty where it holds NONE,
        // otherwise a single item.
        for (int slot = FIRST_MODULE; slot < 8; slot++) {
            items.set(slot, core.upgrade(slot - FIRST_MODULE) == MachineUpgrade.NONE
                    ? ItemStack.EMPTY : items.get(slot).copyWithCount(1));
        }
        for (int slot = 0; slot < FIRST_MODULE; slot++) {
            items.get(slot).setCount(Math.min(items.get(slot).getCount(),
                    items.get(slot).getMaxStackSize()));
        }
        pending = in.getIntOr("pending", 0);
        // A queued profile survives only if the core can process it, it differs from selected, and
        // a cycle is still running.
        if (!core.canProcess(pending) || pending == selected || core.progress() == 0) pending = 0;
        tanks.load(in.childOrEmpty("sources"));
        link.load(in);
        animation = Math.max(0, in.getLongOr("animation", 0));
        // Resetting makes the next receiveFrom start a fresh per-tick allowance.
        lastReceive = Long.MIN_VALUE; received = 0;
    }

    /**
     * While ACTIVE, ticks since the last render tag, clamped to 0–20, plus the partial tick are
     * added, so the value advances between server updates.
     */
    public double animation(float partial) {
        return animation + (getBlockState().getValue(StoneBlock.ACTIVE) && level != null
                ? Math.clamp(level.getGameTime() - clientAt, 0, 20) + partial : 0F);
    }

    @Override public void setLevel(Level level) {
        super.setLevel(level);
        clientAt = level.getGameTime();
    }

    /**
     * Sends the render tag to clients; does nothing on the client or before a level is set.
     */
    private void sync() { if (level != null && !level.isClientSide())
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }
    /**
     * Carries only display data; loadAdditional takes the render_only branch for it.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("render_only", true); tag.putLong("animation", animation);
        tag.putInt("profile", selected); tag.putInt("water", water()); tag.putInt("lava", lava());
        return tag;
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Runs once per removal: dismantling is set first so validPort returns false and setChanged
     * stops signalling, then menus close, every slot of the backing list including modules is
     * dropped, and stored energy is cleared.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
        if (level != null && !level.isClientSide() && !dismantling) {
            dismantling = true;
            for (var viewer : level.players()) {
                if (viewer instanceof ServerPlayer open && open.containerMenu instanceof StoneMenu menu
                        && menu.references(this)) open.closeContainer();
            }
            for (int slot = 0; slot < items.size(); slot++) {
                ItemStack stack = items.set(slot, ItemStack.EMPTY);
                if (!stack.isEmpty()) Containers.dropItemStack(level, pos.getX() + .5, pos.getY() + .5,
                        pos.getZ() + .5, stack);
            }
            energy().restore(0);
        }
        super.preRemoveSideEffects(pos, oldState);
    }
}
