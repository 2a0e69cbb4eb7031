/*
 * Runs both thermal machines from one block entity, taking mixer or dissipator behaviour from the
 * block it sits in. Each server tick, tick() checks redstone, items, tank levels and energy in
 * that order, records a status code, advances ThermalProcessCore and moves fluid through FluidPair
 * from the input tank to the cold output. Energy arrives through receiveFrom with a per-tick cap,
 * items through a three-slot container view, and fluid through two faced ports. Menus read state
 * from the data array; clients are sent only fluids and animation phase.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorageUtil;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.energy.ThermalProcessCore;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.RenroVelReceiver;

/** Block entity for the cryogenic mixer and dissipator: items, energy, and an input/output fluid pair. */
public final class ThermalMachineBlockEntity extends BlockEntity implements MenuProvider, WorldlyContainer,
        RenroVelReceiver, LinkedMachine {
    private final MachineItemLink itemLink = new MachineItemLink();
    /** Fluid moved by one mixer cycle. */
    public static final long B = 81_000;
    /** Fluid moved by one active dissipator tick. */
    public static final long COOL_STEP = B / 20;
    /**
     * Slot 0 holds the quantum crystal, slot 1 prismarine crystals and slot 2 blue ice;
     * canPlaceItem enforces this order and finish() takes 1, 4 and 1 from them.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private final ThermalProcessCore core;
    private final FluidPair fluids;
    private boolean enabled = true;
    /**
     * Status from the last tick: 1 working, 2 short of energy, 3 missing ingredients, 4 input too
     * low, 5 output cannot take the cycle, 6 disabled or redstone-powered; 0 after a load until
     * the next tick.
     */
    private int status;
    /**
     * Animation counter, raised by 12 on each working tick and sent to clients for clientPhase.
     */
    private long phase;
    /**
     * clientSnapshotAt is the client game time when phase last arrived; lastReceive and received
     * track energy intake for the current tick; flow is the fluid moved this tick.
     */
    private long clientSnapshotAt = Long.MIN_VALUE, lastReceive = Long.MIN_VALUE, received, flow;

    // Menu sync values; 32-bit amounts are split into low/high 16-bit halves.
    private final ContainerData data = new ContainerData() { public int get(int k) {
        // Amounts above 65535 are split into 16-bit halves: an input of 324000 goes out as low
        // 61856 and high 4, and ThermalMachineMenu.value rebuilds it.
        return switch (k) {
            case 0 -> (int) energy().stored() & 0xFFFF; case 1 -> (int) (energy().stored() >>> 16);
            case 2 -> core.progress(); case 3 -> status; case 4 -> mixer() ? 0 : 1;
            case 5 -> (int) fluids.input.amount & 0xFFFF; case 6 -> (int) (fluids.input.amount >>> 16);
            case 7 -> (int) fluids.output.amount & 0xFFFF; case 8 -> (int) (fluids.output.amount >>> 16);
            // Flow is scaled so B reads 1000: a dissipator step of 4050 reports 50.
            case 9 -> (int) (flow * 1000 / B); case 10 -> enabled ? 1 : 0;
            case 11 -> core.cost(); case 12 -> mixer() ? 400 : 1;
            case 13 -> 4000;
            default -> 0;
        }; } public void set(int k, int v) {} public int getCount() { return ThermalMachineMenu.DATA_COUNT; } };

    @Override
    public MachineItemLink itemLink() {
        return itemLink;
    }

    public ThermalMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ThermalMachines.ENTITY, pos, state);
        this.core = new ThermalProcessCore(((ThermalMachineBlock) state.getBlock()).mixer());
        // Input is water for the mixer and QuantumFluids.HOT for the dissipator, output is
        // QuantumFluids.COLD; the pair also gets 324000 (four times B), the live check, and a
        // callback that marks the entity changed and resyncs clients.
        this.fluids = new FluidPair(() -> mixer() ? Fluids.WATER : QuantumFluids.HOT, () -> QuantumFluids.COLD,
                324_000, this::live, () -> { setChanged(); sync(); });
    }
    public boolean mixer() { return ((ThermalMachineBlock) getBlockState().getBlock()).mixer(); }
    public ThermalProcessCore core() { return core; }
    public FluidPair fluids() { return fluids; }
    @Override public EnergyBuffer energy() { return core.energy(); }
    public int status() { return status; }
    public boolean enabled() { return enabled; }
    public void setEnabled(boolean on) { enabled = on; setChanged(); sync(); }
    /**
     * True only on the server while this exact instance is still placed at its position; every
     * mutating path checks it, so a client or stale copy changes nothing.
     */
    public boolean live() { return level != null && !level.isClientSide() && !isRemoved() && level.getBlockEntity(worldPosition) == this; }
    public boolean hasContents() {
        return !isEmpty() || energy().stored() > 0 || fluids.input.amount > 0 || fluids.output.amount > 0 || core.progress() > 0;
    }

    public boolean hasIngredients() {
        return items.get(0).is(RenroVel.QUANTUM_CRYSTAL) && items.get(0).getCount() >= 1
                && items.get(1).is(Items.PRISMARINE_CRYSTALS) && items.get(1).getCount() >= 4
                && items.get(2).is(Items.BLUE_ICE) && items.get(2).getCount() >= 1;
    }
    /**
     * The facing side gives the outlet, the opposite side the inlet, and other sides null, so no
     * fluid storage is found there.
     */
    public Storage<FluidVariant> port(Direction side) {
        Direction f = getBlockState().getValue(ThermalMachineBlock.FACING);
        return side == f ? fluids.outlet : side == f.getOpposite() ? fluids.inlet : null;
    }
    /**
     * An empty bucket fills from the output once it holds at least B, otherwise from the input
     * through a FluidPort wrapper; any other held item works on the inlet.
     */
    public boolean interact(Player player, InteractionHand hand) {
        if (!live()) return false; ItemStack held = player.getItemInHand(hand);
        if (held.is(Items.BUCKET)) {
            if (fluids.output.amount >= B)
                return FluidStorageUtil.interactWithFluidStorage(fluids.outlet, player, hand);
            return FluidStorageUtil.interactWithFluidStorage(new FluidPort(fluids.input, false, true, this::live), player, hand);
        }
        return FluidStorageUtil.interactWithFluidStorage(fluids.inlet, player, hand);
    }

    /**
     * Intake is capped at 512 per game tick over all callers: after one source moves 400, another
     * that tick is offered at most 112; the tally resets when game time changes.
     */
    @Override public long receiveFrom(EnergyBuffer source, long budget) {
        if (budget < 0) throw new IllegalArgumentException("negative budget"); if (!live()) return 0;
        long now = level.getGameTime(); if (lastReceive != now) { lastReceive = now; received = 0; }
        long moved = EnergyTransfer.move(source, energy(), Math.min(budget, Math.max(0, 512 - received)));
        if (moved > 0) {
            received += moved; setChanged();
        } return moved;
    }

    /**
     * The fluid cycle runs before any item is taken, so a full output leaves the ingredients
     * untouched.
     */
    private boolean finish() {
        if (!core.ready() || !hasIngredients() || !fluids.cycle(B)) return false;
        items.get(0).shrink(1); items.get(1).shrink(4); items.get(2).shrink(1); core.complete(); flow = B; setChanged(); return true;
    }

    /**
     * The first failing check sets the status, so a disabled machine reports 6 even when short of
     * items. A mixer whose core is already ready retries finish() without spending energy;
     * otherwise it ticks the core and may finish that same tick. The dissipator moves COOL_STEP
     * (4050) before ticking the core.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, ThermalMachineBlockEntity be) {
        if (!be.live()) return; be.itemLink.tick(be); int old = be.status; long progress = 0; boolean work = false; be.flow = 0;
        if (!be.enabled || level.hasNeighborSignal(pos)) be.status = 6;
        else if (be.mixer()) {
            if (!be.hasIngredients()) be.status = 3;
            else if (be.fluids.input.amount < B) be.status = 4;
            else if (!be.fluids.canCycle(B)) be.status = 5;
            else if (be.core.ready()) { work = be.finish(); be.status = work ? 1 : 5; }
            else if (be.energy().stored() < be.core.cost()) be.status = 2;
            else { progress = be.core.tick(true); work = progress > 0; if (be.core.ready()) be.finish(); be.status = 1; }
        } else if (be.fluids.input.amount < COOL_STEP) be.status = 4;
        else if (!be.fluids.canCycle(COOL_STEP)) be.status = 5;
        else if (be.energy().stored() < be.core.cost()) be.status = 2;
        else if (be.fluids.cycle(COOL_STEP)) {
            progress = be.core.tick(true); work = progress > 0; be.flow = COOL_STEP; be.status = 1;
        } else be.status = 5;
        if (work) { be.phase += 12; be.setChanged(); }
        // ACTIVE mirrors work and is written only when it changes; clients animate from it.
        if (state.getValue(ThermalMachineBlock.ACTIVE) != work) level.setBlock(pos, state.setValue(ThermalMachineBlock.ACTIVE, work), Block.UPDATE_CLIENTS);
        // Clients resync on a status change and otherwise every 20 game ticks, refreshing phase.
        if (old != be.status || level.getGameTime() % 20 == 0) be.sync();
    }
    public void sync() { if (live()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }
    /**
     * While ACTIVE the client adds 12 per tick since the last snapshot, capped at 25 ticks; 10.5
     * ticks after a snapshot at phase 240 gives 366.
     */
    public double clientPhase(float partialTick) {
        if (level == null) return phase;
        if (clientSnapshotAt == Long.MIN_VALUE) clientSnapshotAt = level.getGameTime();
        return phase + (getBlockState().getValue(ThermalMachineBlock.ACTIVE)
                ? Math.clamp(level.getGameTime() + partialTick - clientSnapshotAt, 0.0F, 25.0F) * 12 : 0);
    }

    @Override public int getContainerSize() { return 3; } @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int s) { return s >= 0 && s < 3 ? items.get(s) : ItemStack.EMPTY; }
    /**
     * The dissipator accepts no items, and each mixer slot only its one ingredient.
     */
    @Override public boolean canPlaceItem(int s, ItemStack stack) {
        return mixer() && s >= 0 && s < 3 && stack.is(s == 0 ? RenroVel.QUANTUM_CRYSTAL : s == 1 ? Items.PRISMARINE_CRYSTALS : Items.BLUE_ICE);
    }
    /**
     * Invalid non-empty stacks are ignored, and a copy clamped to the stack limit is stored.
     */
    @Override public void setItem(int s, ItemStack stack) {
        if (s < 0 || s >= 3 || !stack.isEmpty() && !canPlaceItem(s, stack)) return;
        items.set(s, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(Math.min(stack.getCount(), stack.getMaxStackSize()))); setChanged();
    }
    @Override public ItemStack removeItem(int s, int amount) {
        if (s < 0 || s >= 3) return ItemStack.EMPTY; ItemStack out = ContainerHelper.removeItem(items, s, amount);
        if (!out.isEmpty()) setChanged(); return out;
    }
    @Override public ItemStack removeItemNoUpdate(int s) { return removeItem(s, 64); }
    @Override public void clearContent() { items.clear(); setChanged(); }
    @Override public boolean stillValid(Player player) { return live() && Container.stillValidBlockEntity(this, player); }

    /**
     * Automation sees all three slots on a mixer and none on a dissipator; extraction through
     * faces is never allowed.
     */
    @Override public int[] getSlotsForFace(Direction side) { return mixer() ? new int[] {0, 1, 2} : new int[0]; }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return canPlaceItem(slot, stack); }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return false; }
    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return new ThermalMachineMenu(id, inv, this, data); }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out); itemLink.save(out); fluids.save(out.child("fluids"));
        ContainerHelper.saveAllItems(out, items); out.putLong("energy", energy().stored());
        out.putInt("progress", core.progress()); out.putLong("phase", phase); out.putBoolean("enabled", enabled);
    }
    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in); fluids.load(in.childOrEmpty("fluids"));
        // Fluids and phase load from both full and render-only tags, and the snapshot time
        // restarts so clientPhase extrapolates from the new phase.
        phase = Math.max(0L, in.getLongOr("phase", 0L)); clientSnapshotAt = level == null ? Long.MIN_VALUE : level.getGameTime();
        // Render-only tags stop here, so a client sync never clears items, energy or settings.
        if (in.getBooleanOr("render_only", false)) return;
        // Full loads replace the items and reset intake tally, status and flow, which the next
        // tick recomputes.
        itemLink.load(in); items.clear();
        ContainerHelper.loadAllItems(in, items); core.restore(in.getLongOr("energy", 0), in.getIntOr("progress", 0));
        enabled = in.getBooleanOr("enabled", true); lastReceive = Long.MIN_VALUE; received = 0; status = 0; flow = 0;
    }
    /**
     * Items and custom save data go onto the dropped item, and applyImplicitComponents reads the
     * data back when the block is placed.
     */
    @Override protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder); builder.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        if (level != null) builder.set(DataComponents.CUSTOM_DATA, CustomData.of(saveCustomOnly(level.registryAccess())));
    }
    @Override protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components); CustomData data = components.get(DataComponents.CUSTOM_DATA);
        if (data != null && level != null) loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data.copyTag()));
    }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        out.putBoolean("render_only", true); fluids.save(out.child("fluids")); out.putLong("phase", phase);
        return out.buildResult();
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Empty body: removal runs no side effects here, leaving contents to the item components.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {}
}
