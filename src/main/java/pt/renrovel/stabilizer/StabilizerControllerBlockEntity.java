/*
 * Block entity that runs a stabilizer multiblock from its controller block: it inspects the
 * structure, drives an assembly core, a commissioning stage and a singularity reactor, and keeps a
 * cold/hot coolant tank pair and a one-slot cartridge store. On each server tick, the static tick
 * method refreshes the inspection, advances the core and reactor, pumps coolant, pays for
 * circulation, exports reactor output over the network and syncs the block state. A `checking`
 * flag stops refresh from re-entering itself, and a `processing` flag defers syncs while coolant
 * is cycling. Resources are saved under shared keys, so world saves and dropped items carry the
 * same data. Clients extrapolate animation from the last update they received.
 */
package pt.renrovel.stabilizer;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorageUtil;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.fluid.FluidPair;
import pt.renrovel.fluid.FluidPort;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.RenroVelNetwork;
import pt.renrovel.network.RenroVelReceiver;

public final class StabilizerControllerBlockEntity extends BlockEntity
        implements MenuProvider, RenroVelReceiver, Container, LinkedMachine {
    private final MachineItemLink itemLink = new MachineItemLink();
    public MachineItemLink itemLink() { return itemLink; }

    /**
     * Amounts are in Fabric droplets, where one bucket is 81,000. COOL_STEP is a twentieth of a
     * bucket (4,050), and each tank holds eight buckets (648,000).
     */
    public static final long BUCKET = 81_000L, COOL_STEP = 4_050L, TANK_CAPACITY = BUCKET * 8L;
    private final AssemblyCore core = new AssemblyCore();
    private final CommissioningCore preparation = new CommissioningCore();
    private final SingularityCore reactor = new SingularityCore();
    /**
     * Cold fluid is the input tank and hot fluid is the output tank. Edits go through live() and
     * call resourcesChanged, so every fluid change marks the entity dirty, updates the hazard
     * journal and syncs.
     */
    private final FluidPair fluids = new FluidPair(() -> QuantumFluids.COLD, () -> QuantumFluids.HOT,
            TANK_CAPACITY, this::live, this::resourcesChanged);
    /**
     * token is random for each new instance but is persisted, so a reloaded controller keeps its
     * identity in the hazard registry. clientAt is the tick a client last received state, and
     * Long.MIN_VALUE means it is unset.
     */
    private long token = ThreadLocalRandom.current().nextLong(), clientAt = Long.MIN_VALUE;
    /**
     * receiveTick and received cap incoming energy per game tick. processedTick stops tick from
     * running twice in one game tick. flow is the coolant moved this tick, either 0 or COOL_STEP.
     */
    private long receiveTick = Long.MIN_VALUE, processedTick = Long.MIN_VALUE, received, flow;
    private long sentTick = Long.MIN_VALUE, sent;
    /**
     * Round-robin positions handed to RenroVelNetwork.route and stored back, so the next export
     * continues where the last one stopped.
     */
    private int consumerCursor, storageCursor;
    private StabilizerStructure.Inspection inspection = StabilizerStructure.empty();
    /**
     * dirty forces a refresh on the next tick. checking blocks re-entry into refresh. processing
     * suppresses immediate syncs during coolant cycling. removing makes live() false once removal
     * has begun.
     */
    private boolean dirty = true, checking, processing, removing;
    private Direction boundFacing;
    private final NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
    /**
     * reconciling is set by loadAdditional, and resumeAt is the game tick at which the post-load
     * wait ends.
     */
    private boolean reconciling, collapseComplete; private long resumeAt = Long.MIN_VALUE;

    public StabilizerControllerBlockEntity(BlockPos pos, BlockState state) {
        super(StabilizerBlocks.CONTROLLER_ENTITY, pos, state);
        // Starts from the block's facing; loadAdditional may replace it with the stored value.
        boundFacing = state.getValue(StabilizerControllerBlock.FACING);
    }

    public Direction boundFacing() { return boundFacing; }
    public void setBoundFacing(Direction face) { boundFacing = face; }

    public AssemblyCore core() { return core; }
    public CommissioningCore preparation() { return preparation; }
    public SingularityCore reactor() { return reactor; }
    public boolean collapseComplete() { return collapseComplete; }
    public void finishCollapse() { collapseComplete = true; setChanged(); sync(); }
    /**
     * Startup can be paid from the commissioning buffer plus the reactor reserve combined.
     */
    public long startupAvailable() { return energy().stored() + reactor.reserve(); }
    public long totalStored() { return energy().stored() + reactor.reserve() + reactor.output().stored(); }
    public long totalCapacity() { return energy().capacity() + SingularityCore.RESERVE + reactor.output().capacity(); }
    public FluidPair fluids() { return fluids; }
    @Override public EnergyBuffer energy() { return preparation.energy(); }
    public long flow() { return flow; }
    public long token() { return token; }
    public boolean checking() { return checking; }
    public Direction facing() { return getBlockState().getValue(StabilizerControllerBlock.FACING); }
    public StabilizerStructure.Inspection inspection() { return inspection; }
    /**
     * Most mutators return early unless this is the server-side instance still registered at its
     * position, so client copies and stale or removed instances never change state.
     */
    public boolean live() { return level != null && !level.isClientSide() && !isRemoved() && !removing && level.getBlockEntity(worldPosition) == this; }
    public boolean formed() { return getBlockState().getValue(StabilizerControllerBlock.FORMED) && level != null && StabilizerStructure.loaded(level, worldPosition, facing()); }
    /**
     * Returns false while checking, because refresh itself can reach this method. A pending dirty
     * flag is resolved first, so the inspection used below is current.
     */
    public boolean transferReady() {
        if (!live() || checking) return false; if (dirty) refresh();
        return core.ready() && inspection.status() == StabilizerStructure.READY && formed()
                && StabilizerStructure.simulationReady(level, worldPosition, facing());
    }
    /**
     * While processing is set, the sync is skipped, and tick's end-of-tick sync logic covers the
     * change instead.
     */
    public void resourcesChanged() { setChanged(); journal(); if (!processing) sync(); }
    private void journal() { if (live() && level instanceof ServerLevel server) StabilizerHazards.get(server).update(this); }
    /**
     * A locked reactor counts as holding resources even when every stored amount is zero.
     */
    public boolean hasResources() {
        return !isEmpty() || energy().stored() > 0L || fluids.input.amount > 0L || fluids.output.amount > 0L
                || reactor.output().stored() > 0L || reactor.reserve() > 0L || reactor.locked();
    }
    public void invalidate() { if (!live() || checking) return; dirty = true; }

    public void refresh() {
        // The finally block clears checking even on the early return during reconciliation, or if
        // an inspection call throws.
        if (!live() || checking) return; checking = true;
        try {
            // After loading, wait until the structure has been simulation-ready for 20 ticks before re-inspecting
            if (reconciling) {
                // Any tick where the structure is not simulation-ready resets the countdown. For
                // example, at tick 1000 with the structure ready, resumeAt becomes 1020, and
                // refreshes before 1020 report waiting and invalidate the core.
                if (!StabilizerStructure.simulationReady(level, worldPosition, facing())) resumeAt = Long.MIN_VALUE;
                else if (resumeAt == Long.MIN_VALUE) resumeAt = level.getGameTime() + 20L;
                if (resumeAt == Long.MIN_VALUE || level.getGameTime() < resumeAt) {
                    inspection = StabilizerStructure.waiting(); core.validate(false, false); return;
                }
                reconciling = false;
            }
            inspection = StabilizerStructure.inspect(this);
            boolean loaded = inspection.status() != StabilizerStructure.UNLOADED;
            boolean complete = inspection.status() == StabilizerStructure.READY;
            // Only a loaded but incomplete structure stops the reactor; unloaded chunks are not
            // treated as a broken structure.
            if (loaded && !complete) reactor.stop(SingularityCore.Reason.STRUCTURE);
            // With a locked reactor and an incomplete structure, the core is held rather than
            // revalidated. Otherwise, a locked reactor can only keep a core that was already
            // established, never form a new one.
            if (reactor.locked() && !complete) core.hold(loaded);
            else core.validate(complete && (!reactor.locked() || core.established()), loaded);
            // Losing core readiness interrupts commissioning and zeroes flow, so clients stop
            // showing circulation.
            if (!core.ready()) { preparation.interrupted(); flow = 0L; }
            if (loaded) {
                boolean canForm = complete && (!reactor.locked() || core.established());
                if (canForm) StabilizerStructure.bind(this); else StabilizerStructure.unbind(this);
                BlockState state = getBlockState(), next = state
                        .setValue(StabilizerControllerBlock.FORMED, canForm)
                        .setValue(StabilizerControllerBlock.ACTIVE, core.moving());
                // Writes the block only when FORMED or ACTIVE actually changes, which avoids
                // redundant client updates every ten ticks.
                if (!next.equals(state)) level.setBlock(worldPosition, next, Block.UPDATE_CLIENTS);
            } else if (getBlockState().getValue(StabilizerControllerBlock.ACTIVE))
                level.setBlock(worldPosition, getBlockState().setValue(StabilizerControllerBlock.ACTIVE, false), Block.UPDATE_CLIENTS);
            dirty = false; setChanged(); sync();
        } finally { checking = false; }
    }

    /**
     * Incoming energy is accepted only while charging, with an unlocked, uncollapsed reactor and a
     * ready structure.
     */
    @Override public long receiveFrom(EnergyBuffer source, long budget) {
        if (budget < 0L) throw new IllegalArgumentException("negative budget");
        if (reactor.locked() || reactor.mode() == SingularityCore.Mode.COLLAPSED
                || !preparation.charging() || !transferReady()) return 0L;
        long now = level.getGameTime();
        if (receiveTick != now) { receiveTick = now; received = 0L; }
        // The per-tick allowance is INPUT minus what has already arrived this tick, clamped at
        // zero. Once received reaches INPUT, the limit is min(budget, 0), so nothing more moves
        // until the game tick changes.
        long moved = EnergyTransfer.move(source, energy(), Math.min(budget, Math.max(0L,
                CommissioningCore.INPUT - received)));
        if (moved > 0L) { received += moved; setChanged(); }
        return moved;
    }

    public boolean setCharging(boolean value) {
        if (!live() || reactor.locked() || reactor.mode() == SingularityCore.Mode.COLLAPSED) return false;
        preparation.setCharging(value); resourcesChanged(); return true;
    }

    public boolean setTesting(boolean value) {
        if (!live() || reactor.locked() || reactor.mode() == SingularityCore.Mode.COLLAPSED) return false;
        // Turning testing off zeroes flow immediately, so the next sync shows circulation stopped.
        preparation.setTesting(value); if (!value) flow = 0L; resourcesChanged(); return true;
    }

    public boolean replay() {
        // Refreshes first so the replay decision uses the current inspection.
        if (!live() || reactor.locked()) return false; refresh();
        if (!core.replay()) return false;
        preparation.interrupted(); flow = 0L; setChanged(); journal(); sync(); return true;
    }

    /**
     * Checks run in order and the first match decides the code. With testing off, for example:
     * startupAvailable at or above STARTUP gives 10, charging below STARTUP gives 3, and anything
     * else gives 2.
     */
    public int preparationStatus() {
        if (reactor.locked()) return 12; if (core.paused() || inspection.status() == StabilizerStructure.UNLOADED) return 11;
        if (!formed()) return 0; if (!core.ready()) return 1;
        if (!preparation.testing()) return preparation.charging() && startupAvailable() < CommissioningCore.STARTUP ? 3 : (startupAvailable() >= CommissioningCore.STARTUP ? 10 : 2);
        if (!preparation.canWork()) return 4; if (fluids.input.amount < COOL_STEP) return 5; if (!fluids.canCycle(COOL_STEP)) return 6;
        if (!preparation.qualified()) return 7; return startupAvailable() >= CommissioningCore.STARTUP ? 8 : 9;
    }

    public int ignitionBlocker() {
        // && binds tighter than ||, so the hazard-occupancy test runs only on a server level,
        // checking whether another token holds this position.
        if (reactor.locked() || !reactor.canIgnite() || level instanceof ServerLevel server
                && StabilizerHazards.get(server).occupied(worldPosition, token)) return 1;
        if (!transferReady()) return 2;
        if (level.hasNeighborSignal(worldPosition)) return 3;
        if (startupAvailable() < CommissioningCore.STARTUP) return 4;
        if (!preparation.qualified() || flow == 0L) return 5;
        // The input tank needs a full bucket of cold fluid, and the output tank needs a bucket of
        // free room. With output at 600,000 of 648,000, only 48,000 is free, so the result is 7.
        if (fluids.input.amount < BUCKET) return 6;
        if (fluids.capacity - fluids.output.amount < BUCKET) return 7;
        return 0;
    }

    public boolean ignite() {
        if (!live()) return false; refresh();
        if (ignitionBlocker() != 0) return false;
        // The circulation phase is read before payStartup, and the reactor ignites from that
        // value. An ignite that fails after every check passed is raised as an
        // IllegalStateException.
        long initialPhase = preparation.phase();
        if (!preparation.payStartup(reactor.startupCost())) return false;
        if (!reactor.ignite(initialPhase)) throw new IllegalStateException("Validated ignition state changed");
        collapseComplete = false; flow = 0L; setChanged(); journal(); sync(); return true;
    }

    public boolean stop() {
        if (!live()) return false; boolean changed = reactor.stop(SingularityCore.Reason.MANUAL);
        if (changed) resourcesChanged(); return changed;
    }

    /**
     * Exports at most OUTPUT_LIMIT per game tick. sent accumulates across calls within one tick,
     * and the cursors carry the routing rotation over to later calls.
     */
    private void exportPower() {
        if (!transferReady() || reactor.output().stored() == 0L) return;
        long tick = level.getGameTime(); if (sentTick != tick) { sentTick = tick; sent = 0L; }
        RenroVelNetwork.RoutingResult result = RenroVelNetwork.route(level, worldPosition,
                reactor.output(), Math.max(0L, SingularityCore.OUTPUT_LIMIT - sent), true, consumerCursor, storageCursor);
        sent += result.moved(); consumerCursor = result.consumerCursor(); storageCursor = result.storageCursor();
        if (result.moved() > 0L) setChanged();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, StabilizerControllerBlockEntity blockEntity) {
        // processedTick makes repeated tick calls within the same game tick do nothing.
        if (!blockEntity.live() || blockEntity.processedTick == level.getGameTime()) return;
        // Refresh runs whenever dirty is set, and otherwise every tenth tick.
        blockEntity.processedTick = level.getGameTime(); if (blockEntity.dirty || level.getGameTime() % 10L == 0L) blockEntity.refresh();
        blockEntity.itemLink.tick(blockEntity);
        // The simulation counts as loaded only when the chunks are simulation-ready and the last
        // inspection was not UNLOADED; if not, the core is invalidated for this tick.
        boolean loaded = StabilizerStructure.simulationReady(level, pos, blockEntity.facing()) && blockEntity.inspection.status() != StabilizerStructure.UNLOADED;
        if (!loaded) blockEntity.core.validate(false, false);
        boolean moving = blockEntity.core.moving() && !blockEntity.reactor.locked();
        // moving is captured before the core ticks; the core does not advance while the reactor is
        // locked.
        if (!blockEntity.reactor.locked()) blockEntity.core.tick(); if (moving) blockEntity.setChanged();
        if (loaded && blockEntity.reactor.visible() && level.hasNeighborSignal(pos)) blockEntity.reactor.stop(SingularityCore.Reason.REDSTONE);
        // mode is captured for change detection. An unlocked reactor ticks here, and a locked one
        // ticks inside the locked branch below with the cooling result.
        var mode = blockEntity.reactor.mode(); if (!blockEntity.reactor.locked()) blockEntity.reactor.tick(loaded, true, false);
        long previousFlow = blockEntity.flow; blockEntity.flow = 0L;
        blockEntity.processing = true; try {
            // A locked reactor is cooled only while loaded. When it returns to IDLE, its phase is
            // copied into commissioning so circulation resumes from the same phase.
            if (blockEntity.reactor.locked()) {
                boolean cooled = loaded && blockEntity.fluids.cycle(COOL_STEP); if (cooled) blockEntity.flow = COOL_STEP;
                blockEntity.reactor.tick(loaded, blockEntity.core.ready() && blockEntity.formed(), cooled);
                if (blockEntity.reactor.mode() == SingularityCore.Mode.IDLE) blockEntity.preparation.setPhase(blockEntity.reactor.phase());
                if (loaded) blockEntity.setChanged();
            } else if (blockEntity.transferReady() && blockEntity.preparation.canWork() && blockEntity.fluids.cycle(COOL_STEP)) {
                if (!blockEntity.preparation.worked()) throw new IllegalStateException("Paid circulation lost its energy reservation");
                blockEntity.flow = COOL_STEP; blockEntity.setChanged();
            } else blockEntity.preparation.interrupted();
        } finally { blockEntity.processing = false; } blockEntity.journal(); if (loaded) blockEntity.exportPower();
        // An ACTIVE mismatch is written to the block and synced. Otherwise, a sync is sent when
        // the mode or flow changed, every fifth tick while the core moves, and every tenth tick
        // regardless.
        BlockState current = blockEntity.getBlockState(); if (current.getValue(StabilizerControllerBlock.ACTIVE) != blockEntity.core.moving()) {
            level.setBlock(pos, current.setValue(StabilizerControllerBlock.ACTIVE, blockEntity.core.moving()), Block.UPDATE_CLIENTS); blockEntity.sync();
        } else if (mode != blockEntity.reactor.mode() || previousFlow != blockEntity.flow || (moving && level.getGameTime() % 5L == 0L) || level.getGameTime() % 10L == 0L) blockEntity.sync();
    }

    public boolean recoverFluid(Player player, InteractionHand hand) {
        if (!live() || reactor.locked() || !player.getItemInHand(hand).is(Items.BUCKET)) return false;
        // Drains from the input tank when it holds at least one bucket, and otherwise from the
        // output tank.
        var tank = fluids.input.amount >= BUCKET ? fluids.input : fluids.output;
        return FluidStorageUtil.interactWithFluidStorage(new FluidPort(tank, false, true, this::live), player, hand);
    }

    private void sync() { if (live()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }
    /**
     * Extrapolates from the last synced progress by up to 6 ticks in the core's direction, clamped
     * to [0, DURATION]. For example, progress 40, direction 1 and 3.5 ticks since clientAt give
     * 43.5.
     */
    public double clientProgress(float partial) { if (level == null) return core.progress(); if (clientAt == Long.MIN_VALUE) clientAt = level.getGameTime(); return Math.clamp(core.progress() + (getBlockState().getValue(StabilizerControllerBlock.ACTIVE) ? Math.clamp(level.getGameTime() + partial - clientAt, 0f, 6f) * core.direction() : 0f), 0f, AssemblyCore.DURATION); }
    /**
     * While flow is positive, the phase advances 6 per tick for at most 25 ticks past the last
     * update.
     */
    public double clientCirculationPhase(float partial) { if (level == null) return preparation.phase(); if (clientAt == Long.MIN_VALUE) clientAt = level.getGameTime(); return preparation.phase() + (flow > 0L ? Math.clamp(level.getGameTime() + partial - clientAt, 0f, 25f) * 6f : 0f); }
    /**
     * Advances by the reactor speed per tick for up to 12 ticks, unless the core is paused.
     */
    public double clientReactorPhase(float partial) { if (level == null) return reactor.phase(); if (clientAt == Long.MIN_VALUE) clientAt = level.getGameTime(); return reactor.phase() + (!core.paused() ? Math.clamp(level.getGameTime() + partial - clientAt, 0f, 12f) * reactor.speed() : 0f); }
    /**
     * Size is extrapolated only when the core is unpaused, there are no fault ticks and an update
     * has been received; otherwise it uses 0 elapsed ticks.
     */
    public double clientReactorSize(float partial) { return reactor.visualSize(level != null && !core.paused() && reactor.faultTicks() <= 0 && clientAt != Long.MIN_VALUE ? Math.clamp(level.getGameTime() + partial - clientAt, 0f, 12f) : 0d); }
    /**
     * 256 is 16 squared, so a player must be within 16 blocks of the block's centre.
     */
    public boolean valid(Player player) { return live() && player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + .5, worldPosition.getZ() + .5) <= 256d; }
    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }
    /**
     * Refreshes so the menu opens with the current inspection.
     */
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { refresh(); return new StabilizerMenu(id, inv, this); }
    public boolean canSuppress() { return live() && items.getFirst().is(StabilizerBlocks.SUPPRESSION_CARTRIDGE) && reactor.canSuppress(transferReady()); }
    /**
     * The cartridge is removed only after the reactor accepts the suppression.
     */
    public boolean suppress() { if (!canSuppress()) return false; if (!reactor.suppress(true)) return false; items.set(0, ItemStack.EMPTY); resourcesChanged(); return true; }
    /**
     * Zeroes stored energy and restores the reactor with fixed values, keeping its reason and
     * phase. Safety is set with FINAL_TICKS, charging and testing are switched off, and
     * collapseComplete is cleared until finishCollapse runs.
     */
    public void collapse() { collapseComplete = false; energy().restore(0L); reactor.restore(5, reactor.reason().ordinal(), 0, SingularityCore.AMBIENT, 0L, 0L, reactor.phase(), 0); reactor.restoreSafety(0, SingularityCore.FINAL_TICKS, 0); preparation.setCharging(false); preparation.setTesting(false); setChanged(); sync(); }

    @Override public int getContainerSize() { return 1; }
    @Override public boolean isEmpty() { return items.getFirst().isEmpty(); }
    @Override public ItemStack getItem(int slot) { return slot == 0 ? items.getFirst() : ItemStack.EMPTY; }
    /**
     * Only a non-empty removal counts as a resource change.
     */
    @Override public ItemStack removeItem(int slot, int count) { ItemStack stack = ContainerHelper.removeItem(items, slot, count); if (!stack.isEmpty()) resourcesChanged(); return stack; }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack stack = ContainerHelper.takeItem(items, slot); if (!stack.isEmpty()) resourcesChanged(); return stack; }
    /**
     * Accepts only slot 0 with an empty stack or a cartridge, and stores a copy of count 1 (or 0
     * when empty), so the slot never holds more than one. Anything else is silently ignored.
     */
    @Override public void setItem(int slot, ItemStack stack) { if (slot != 0 || !stack.isEmpty() && !stack.is(StabilizerBlocks.SUPPRESSION_CARTRIDGE)) return; items.set(0, stack.copyWithCount(stack.isEmpty() ? 0 : 1)); resourcesChanged(); }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return slot == 0 && stack.is(StabilizerBlocks.SUPPRESSION_CARTRIDGE); }
    @Override public boolean stillValid(Player player) { return valid(player); }
    @Override public void clearContent() { items.set(0, ItemStack.EMPTY); resourcesChanged(); }

    /**
     * Shared by the world save and the item component, so every key here travels with a dropped
     * controller.
     */
    private void saveResources(ValueOutput out) {
        itemLink.save(out);
        out.putBoolean("collapse_complete", collapseComplete);
        ContainerHelper.saveAllItems(out, items); out.putLong("energy", energy().stored()); fluids.save(out.child("fluids"));
        out.putBoolean("charging", preparation.charging()); out.putBoolean("testing", preparation.testing()); out.putLong("circulation_phase", preparation.phase());
        ValueOutput active = out.child("reactor");
        active.putInt("mode", reactor.mode().ordinal()); active.putInt("reason", reactor.reason().ordinal()); active.putInt("elapsed", reactor.elapsed()); active.putInt("heat", reactor.heat());
        active.putLong("reserve", reactor.reserve()); active.putLong("output", reactor.output().stored()); active.putLong("phase", reactor.phase()); active.putInt("formation", reactor.formation());
        active.putInt("stability", reactor.stability()); active.putInt("danger", reactor.danger()); active.putInt("fault_ticks", reactor.faultTicks());
    }

    /**
     * Defaults mirror a fresh controller, such as stability 1000 and heat AMBIENT. The per-tick
     * counters are reset so accounting starts over after a load or a placement.
     */
    private void loadResources(ValueInput in) {
        itemLink.load(in);
        collapseComplete = in.getBooleanOr("collapse_complete", false);
        items.clear(); ContainerHelper.loadAllItems(in, items); fluids.load(in.childOrEmpty("fluids"));
        preparation.restore(in.getLongOr("energy", 0L), in.getBooleanOr("charging", false), in.getBooleanOr("testing", false), in.getLongOr("circulation_phase", 0L));
        ValueInput active = in.childOrEmpty("reactor"); reactor.restore(active.getIntOr("mode", 0), active.getIntOr("reason", 0), active.getIntOr("elapsed", 0), active.getIntOr("heat", SingularityCore.AMBIENT),
                active.getLongOr("reserve", 0L), active.getLongOr("output", 0L), active.getLongOr("phase", 0L), active.getIntOr("formation", 0));
        reactor.restoreSafety(active.getIntOr("stability", 1000), active.getIntOr("danger", 0), active.getIntOr("fault_ticks", 0)); flow = 0L; sentTick = Long.MIN_VALUE; processedTick = Long.MIN_VALUE; receiveTick = Long.MIN_VALUE; sent = 0L; received = 0L;
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out); saveResources(out);
        // The token, core progress and bound facing are stored only in the world save, not in item
        // data.
        out.putLong("token", token); out.putBoolean("established", core.established());
        out.putInt("progress", core.progress()); out.putInt("direction", core.direction()); out.putInt("bound_facing", boundFacing.ordinal());
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in); loadResources(in); token = in.getLongOr("token", token);
        core.restore(in.getBooleanOr("established", false), in.getIntOr("progress", 0), in.getIntOr("direction", 0));
        // The stored ordinal is clamped to 0..5. Vertical values fall back to the block facing:
        // stored 0 becomes DOWN and is then replaced by facing().
        boundFacing = Direction.values()[Math.clamp(in.getIntOr("bound_facing", facing().ordinal()), 0, 5)];
        if (boundFacing == Direction.UP || boundFacing == Direction.DOWN) boundFacing = facing();
        // paused and circulating come only from getUpdateTag, so this applies the server's state
        // on the client.
        if (in.getBooleanOr("paused", false)) core.validate(false, false);
        flow = in.getBooleanOr("circulating", false) ? COOL_STEP : 0L;
        // The first refresh after a load waits for 20 simulation-ready ticks before re-inspecting.
        clientAt = level == null ? Long.MIN_VALUE : level.getGameTime(); dirty = true; reconciling = true; resumeAt = Long.MIN_VALUE;
    }

    @Override protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        // Custom data is written only when there is something to keep: resources, charging or
        // testing, or item link settings.
        super.collectImplicitComponents(builder); if (level == null || !hasResources() && isEmpty() && !preparation.charging() && !preparation.testing() && !itemLink.hasSettings()) return;
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess()); saveResources(out);
        builder.set(DataComponents.CUSTOM_DATA, CustomData.of(out.buildResult()));
    }

    @Override protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components); CustomData saved = components.get(DataComponents.CUSTOM_DATA);
        if (saved == null || level == null) return;
        // Nothing loads without custom data or a level. The reactor is marked transported, and
        // collapseComplete is cleared for the newly placed controller.
        loadResources(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.copyTag())); reactor.transported(); collapseComplete = false;
    }

    /**
     * Adds paused and circulating on top of the saved data, so loadAdditional on the client can
     * restore flow and the core pause.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { CompoundTag tag = saveCustomOnly(lookup); tag.putBoolean("paused", core.paused()); tag.putBoolean("circulating", flow > 0L); return tag; }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Does nothing on the client or when another block entity now occupies the position. journal
     * runs before removing is set, because journal requires live(); the structure is then unbound.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState) { if (level == null || level.isClientSide() || level.getBlockEntity(pos) != null && level.getBlockEntity(pos) != this) return; journal(); removing = true; StabilizerStructure.unbind(this); }
}
