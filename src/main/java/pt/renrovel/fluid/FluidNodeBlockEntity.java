/*
 * Implements one block entity shared by four fluid node kinds: pump, pipe, tank and creative tank.
 * It picks its behaviour from the kind of the block it sits in. Each node keeps a single fluid
 * slot and an energy buffer. Tanks route outside access through TankMultiblocks, creative tanks
 * expose an endlessly drainable copy of the chosen fluid, pipes expose per-face ports with a
 * per-tick throughput budget, and pumps move fluid in the static tick(). Server-side changes call
 * sync(), which either notifies the tank group or sends a block update. That update's tag, built
 * by getUpdateTag, carries transient status, flow, connections and tank layout, which
 * loadAdditional reads back on the client for rendering and the menu.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.fluid.base.SingleFluidStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.network.RenroVelReceiver;

public final class FluidNodeBlockEntity extends BlockEntity implements MenuProvider, RenroVelReceiver {
    /**
     * Per-tick caps in droplets. The pump tick stops pulling at PUMP_FLOW and stops pushing at
     * PUMP_FLOW, and remainingThroughput budgets a pipe at PIPE_FLOW. At 81_000 droplets per
     * bucket (the same factor data slot 12 divides by), 4_050 is 50 mB and 20_250 is 250 mB.
     */
    public static final long PUMP_FLOW = 4_050;
    public static final long PIPE_FLOW = 20_250;
    /**
     * Energy a pump needs stored before it works, and the amount it extracts on each tick in which
     * fluid actually moved.
     */
    public static final int POWER = 16;

    /**
     * Only pumps fill this buffer, because receiveFrom returns 0 for every other kind.
     */
    private final EnergyBuffer energy = new EnergyBuffer(16_000L, 256, POWER);
    /**
     * Capacity follows the block kind at call time, so the same slot holds a bucket in a pump and
     * a quarter bucket in a pipe.
     */
    private final SingleFluidStorage fluid = new SingleFluidStorage() {
        @Override protected long getCapacity(FluidVariant fluid) { return fluidCapacity(); }
        @Override protected boolean canInsert(FluidVariant fluid) {
            // Inserting needs a live server-side entity. A tank also needs its multiblock to
            // accept the fluid, and a pump in water-capture mode (pumpMode 1) takes only water.
            return live() && (kind() != FluidNodeBlock.Kind.TANK || TankMultiblocks.accepts(FluidNodeBlockEntity.this, fluid))
                    && (kind() != FluidNodeBlock.Kind.PUMP || pumpMode == 0 || fluid.equals(FluidVariant.of(Fluids.WATER)));
        }
        @Override protected boolean canExtract(FluidVariant fluid) { return live(); }
        // Runs once per committed outer transaction. A tank hands the change to its multiblock
        // group instead of sending its own block update.
        @Override protected void onFinalCommit() {
            setChanged();
            if (kind() == FluidNodeBlock.Kind.TANK) TankMultiblocks.changed(FluidNodeBlockEntity.this);
            else sync();
        }
    };
    /**
     * Outside access for tanks goes through this endpoint, which contents() returns in place of
     * the raw slot.
     */
    private final TankMultiblocks.Endpoint tankEndpoint = new TankMultiblocks.Endpoint(this);
    /**
     * Extraction view used by creative tanks. It refuses insertion and reports the stored amount
     * only while live.
     */
    private final SingleSlotStorage<FluidVariant> creativeOutput = new SingleSlotStorage<>() {
        @Override public boolean supportsInsertion() { return false; }
        @Override public long insert(FluidVariant resource, long maxAmount, TransactionContext tx) { return 0; }
        @Override public long extract(FluidVariant resource, long maxAmount, TransactionContext tx) {
            if (maxAmount < 0) throw new IllegalArgumentException("negative amount");
            // The slot is never lowered here, so every call can deliver min(maxAmount,
            // fluidCapacity()) of the selected fluid again. A blank or different resource gets 0.
            return live() && !resource.isBlank() && resource.equals(fluid.variant) ? Math.min(maxAmount, fluidCapacity()) : 0L;
        }
        @Override public FluidVariant getResource() { return fluid.variant; }
        @Override public boolean isResourceBlank() { return fluid.variant.isBlank(); }
        @Override public long getAmount() { return live() ? fluid.amount : 0L; }
        @Override public long getCapacity() { return fluidCapacity(); }
    };
    /**
     * Client-only copy of the tank layout decoded from the last update tag. It is null when the
     * tag had no tank keys.
     */
    private TankMultiblocks.View renderTank;
    /**
     * 0 for normal pumping and 1 for capturing water blocks. Only 0 and 1 are ever stored.
     */
    private int pumpMode;
    /**
     * Ticks left before the next water block may be captured. It is set to 20 on capture and
     * lowered by one each pump tick.
     */
    private int captureCooldown;
    private boolean enabled = true;
    /**
     * Status code for the menu and renderer. The pump tick sets 1 when fluid moved, 2 for low
     * energy, 3 or 4 for idle with an empty or non-empty slot, 5 when route discovery overflowed,
     * 6 when input and output routes overlap, 7 when disabled or redstone-powered, 8 for a failed
     * water capture, and 0 during capture cooldown.
     */
    private int status;
    /**
     * Neighbour mask received from the server. connections() returns it on the client.
     */
    private int renderConnections;
    /**
     * One bit per Direction ordinal. A set bit closes that pipe face.
     */
    private int blockedFaces;
    /**
     * Game time of the last client update, used as the base for clientPhase interpolation.
     */
    private long clientSnapshotAt = Long.MIN_VALUE;
    /**
     * Droplets pushed out this tick. It is reset at the start of every pump tick.
     */
    private long flow;
    /**
     * Animation counter that grows by 12 for each active pump tick.
     */
    private long phase;
    /**
     * This tick marker and received enforce the 256-per-tick intake limit in receiveFrom.
     */
    private long lastReceiveTick = Long.MIN_VALUE;
    private long received;
    /**
     * lastFlowTick, throughput and passage form a pipe's per-tick budget. beginFlowTick lazily
     * resets them on the first query in a new game tick.
     */
    private long lastFlowTick = Long.MIN_VALUE;
    private long throughput;
    private FluidVariant passage = FluidVariant.blank();
    /**
     * Last fluid the pump moved. displayVariant shows it while the pump is active with an empty
     * slot.
     */
    private FluidVariant transported = FluidVariant.blank();
    // Long values are split into four 16-bit slots so they survive menu syncing.
    private final ContainerData data = new ContainerData() {
        // Example: an amount of 81_000 (0x13C68) gives slot 1 = 0x3C68 (15_464), slot 2 = 1, and
        // slots 3 and 4 = 0. The receiver must reassemble the slots in that low-to-high order.
        @Override public int get(int i) { return switch (i) {
            case 0 -> BuiltInRegistries.FLUID.getId(displayVariant().getFluid());
            case 1, 2, 3, 4 -> (int) (storedAmount() >>> ((i - 1) * 16)) & 0xFFFF;
            case 5, 6, 7, 8 -> (int) (displayCapacity() >>> ((i - 5) * 16)) & 0xFFFF;
            case 9 -> (int) energy.stored();
            case 10 -> kind().ordinal();
            case 11 -> status;
            // Converts droplets to millibuckets. A full pump tick of 4_050 shows as 50.
            case 12 -> (int) (flow * 1_000 / 81_000);
            case 13 -> enabled ? 1 : 0;
            case 14 -> pumpMode;
            // Slots 15 to 19 describe the tank multiblock. Other kinds report a 1x1x1 single cell
            // with status 0.
            case 15 -> kind() == FluidNodeBlock.Kind.TANK ? tankView().width() : 1;
            case 16 -> kind() == FluidNodeBlock.Kind.TANK ? tankView().depth() : 1;
            case 17 -> kind() == FluidNodeBlock.Kind.TANK ? tankView().height() : 1;
            case 18 -> kind() == FluidNodeBlock.Kind.TANK ? tankView().cells() : 1;
            case 19 -> kind() == FluidNodeBlock.Kind.TANK ? tankView().status() : 0;
            case 20 -> captureCooldown;
            default -> 0;
        }; }
        // Writes from the client are ignored, so every value is server-driven.
        @Override public void set(int i, int v) {}
        @Override public int getCount() { return FluidNodeMenu.DATA_COUNT; }
    };

    public FluidNodeBlockEntity(BlockPos pos, BlockState state) { super(QuantumFluids.ENTITY, pos, state); }
    /**
     * Assumes the block is a FluidNodeBlock. Any other block state makes this cast fail.
     */
    public FluidNodeBlock.Kind kind() { return ((FluidNodeBlock) getBlockState().getBlock()).kind(); }
    /**
     * A pump holds one bucket, which takes exactly 20 ticks at PUMP_FLOW to empty (81_000 /
     * 4_050). A pipe holds just one tick of PIPE_FLOW.
     */
    public long fluidCapacity() { return switch (kind()) {
        case PUMP -> 81_000L;
        case PIPE -> PIPE_FLOW;
        case TANK, CREATIVE_TANK -> TankMultiblocks.CELL_CAPACITY;
    }; }
    public SingleFluidStorage storage() { return fluid; }
    /**
     * Chooses the storage the outside world sees: the multiblock endpoint for tanks, the infinite
     * view for creative tanks, and the raw slot otherwise.
     */
    public Storage<FluidVariant> contents() { return kind() == FluidNodeBlock.Kind.TANK ? tankEndpoint
            : kind() == FluidNodeBlock.Kind.CREATIVE_TANK ? creativeOutput : fluid; }
    /**
     * On a live creative tank, switching fluids fills the slot to full capacity, and a blank fluid
     * empties it. Re-selecting the current fluid skips the save and sync but still reports
     * success.
     */
    boolean selectCreativeFluid(FluidVariant fluid) {
        if (kind() != FluidNodeBlock.Kind.CREATIVE_TANK || !live()) return false;
        if (!this.fluid.variant.equals(fluid)) {
            this.fluid.variant = fluid;
            this.fluid.amount = fluid.isBlank() ? 0L : fluidCapacity();
            setChanged();
            sync();
        }
        return true;
    }

    /**
     * The client prefers the layout from the last update. A server tank asks its multiblock group.
     * Everything else, or a tank without a group, gets a one-cell view built from its own slot.
     */
    public TankMultiblocks.View tankView() {
        if (level != null && level.isClientSide() && renderTank != null) return renderTank;
        if (kind() == FluidNodeBlock.Kind.TANK && level instanceof ServerLevel) {
            var group = TankMultiblocks.group(this);
            if (group != null) return group.view();
        }
        return new TankMultiblocks.View(worldPosition, 1, 1, 1, 1, 0, this.fluid.variant, this.fluid.amount, fluidCapacity());
    }
    public long storedAmount() { return kind() == FluidNodeBlock.Kind.TANK ? tankView().amount() : this.fluid.amount; }
    public long displayCapacity() { return kind() == FluidNodeBlock.Kind.TANK ? tankView().capacity() : fluidCapacity(); }
    /**
     * An active non-tank node with an empty slot shows the last transported fluid, so a pump that
     * pushed everything out this tick still displays what it is moving.
     */
    public FluidVariant displayVariant() { return kind() == FluidNodeBlock.Kind.TANK ? tankView().fluid()
            : this.fluid.amount == 0 && status == 1 ? transported : this.fluid.variant; }
    public int pumpMode() { return pumpMode; }

    /**
     * Accepts only a real change to 0 or 1 on a live pump. Switching to capture mode is refused
     * while holding a fluid other than water, because capture-mode inserts take only water.
     */
    public boolean setPumpMode(int mode) {
        if (!live() || kind() != FluidNodeBlock.Kind.PUMP || mode < 0 || mode > 1 || mode == pumpMode
                || mode == 1 && this.fluid.amount > 0 && !this.fluid.variant.equals(FluidVariant.of(Fluids.WATER))) return false;
        pumpMode = mode;
        setChanged();
        sync();
        return true;
    }

    @Override public EnergyBuffer energy() { return energy; }
    public boolean enabled() { return enabled; }
    public int status() { return status; }
    public long flow() { return flow; }
    public long phase() { return phase; }

    /**
     * Extrapolates the server's +12 per active tick from the last snapshot time. Elapsed time is
     * clamped to 0..20 ticks, so a pump 5.5 ticks past its last update renders at phase + 66.
     * Inactive blocks use the stored phase as is.
     */
    public double clientPhase(float partial) {
        if (level == null) return phase;
        if (clientSnapshotAt == Long.MIN_VALUE) clientSnapshotAt = level.getGameTime();
        return phase + (getBlockState().getValue(FluidNodeBlock.ACTIVE)
                ? Math.clamp(level.getGameTime() + partial - clientSnapshotAt, 0f, 20f) * 12f : 0f);
    }

    /**
     * Only pipes can close faces. A null side, used for side-less queries, always counts as open.
     */
    public boolean faceOpen(Direction side) {
        return kind() != FluidNodeBlock.Kind.PIPE || side == null || (blockedFaces & 1 << side.ordinal()) == 0;
    }

    /**
     * After flipping the bit, adjacent nodes are also resynced so their connection masks, computed
     * in getUpdateTag, reflect the changed face.
     */
    public void toggleFace(Direction side) {
        if (!live() || kind() != FluidNodeBlock.Kind.PIPE) return;
        blockedFaces ^= 1 << side.ordinal();
        setChanged();
        sync();
        for (Direction direction : Direction.values()) if (level.hasChunkAt(worldPosition.relative(direction))
                && level.getBlockEntity(worldPosition.relative(direction)) instanceof FluidNodeBlockEntity node) node.sync();
    }

    /**
     * Server side, a bit is set for each open face whose loaded neighbour exposes sided fluid
     * storage toward this node. Two pipes holding different non-empty fluids are left unconnected.
     */
    public int connections() {
        if (level == null) return 0;
        if (level.isClientSide()) return renderConnections;
        int mask = 0;
        for (Direction direction : Direction.values()) {
            if (!faceOpen(direction)) continue;
            BlockPos pos = worldPosition.relative(direction);
            if (!level.hasChunkAt(pos)) continue;
            var storage = FluidStorage.SIDED.find(level, pos, direction.getOpposite());
            if (storage == null) continue;
            if (level.getBlockEntity(pos) instanceof FluidNodeBlockEntity neighbour
                    && (kind() == FluidNodeBlock.Kind.PIPE && neighbour.kind() == FluidNodeBlock.Kind.PIPE
                    && fluid.amount > 0 && neighbour.fluid.amount > 0
                    && !fluid.variant.equals(neighbour.fluid.variant))) continue;
            mask |= 1 << direction.ordinal();
        }
        return mask;
    }

    /**
     * True only on the server, with the chunk loaded and this exact object still registered at its
     * position. Storage and control methods check it so stale or client copies do nothing.
     */
    public boolean live() { return level != null && !level.isClientSide() && !isRemoved()
            && level.hasChunkAt(worldPosition) && level.getBlockEntity(worldPosition) == this; }
    public void setEnabled(boolean value) { enabled = value; setChanged(); sync(); }

    /**
     * Tanks defer to their multiblock group, which decides how the shared update is sent.
     */
    public void sync() {
        if (kind() == FluidNodeBlock.Kind.TANK) TankMultiblocks.changed(this);
        else syncNow();
    }

    public void syncNow() {
        // Sends the same state as old and new, only to trigger a client block-entity update built
        // from getUpdateTag.
        if (level != null && !level.isClientSide() && !isRemoved()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Caps intake at 256 per game tick across all callers. If one source has already moved 200
     * this tick, the next gets at most 56.
     */
    @Override public long receiveFrom(EnergyBuffer source, long maxAmount) {
        if (maxAmount < 0) throw new IllegalArgumentException("negative budget");
        if (kind() != FluidNodeBlock.Kind.PUMP || !live()) return 0;
        long tick = level.getGameTime();
        if (lastReceiveTick != tick) { lastReceiveTick = tick; received = 0; }
        long moved = EnergyTransfer.move(source, energy, Math.min(maxAmount, Math.max(0L, 256L - received)));
        if (moved > 0) { received += moved; setChanged(); }
        return moved;
    }

    /**
     * Called by each pipe budget method, so the first query in a new game tick clears the
     * throughput and passage left from the previous tick.
     */
    private void beginFlowTick() {
        if (level != null && lastFlowTick != level.getGameTime()) {
            lastFlowTick = level.getGameTime();
            throughput = 0;
            passage = FluidVariant.blank();
        }
    }

    /**
     * A pipe conducts a fluid only if its slot is empty or holds the same fluid, and only if no
     * other fluid has passed through it this tick.
     */
    public boolean canConduct(FluidVariant fluid) {
        beginFlowTick();
        return live() && (this.fluid.amount == 0 || this.fluid.variant.equals(fluid))
                && (passage.isBlank() || passage.equals(fluid));
    }

    /**
     * Example: after recordFlow calls totalling 15_000 in one tick, 5_250 remains. Overshooting
     * clamps the remainder to 0.
     */
    public long remainingThroughput() {
        beginFlowTick();
        return Math.max(0, PIPE_FLOW - throughput);
    }

    /**
     * Marks the fluid as this tick's passage, which blocks other fluids in canConduct until the
     * next tick.
     */
    public void recordFlow(FluidVariant fluid, long amount) {
        beginFlowTick();
        passage = fluid;
        throughput += amount;
    }

    /**
     * Pipes give each open face a port on the shared slot that re-checks liveness and the face on
     * every use. A pump opens only its front and back: the back face gets the insert flag, the
     * front the extract flag, and capture mode closes the back. Side-less queries and other kinds
     * get contents().
     */
    public net.fabricmc.fabric.api.transfer.v1.storage.Storage<FluidVariant> port(Direction side) {
        if (!faceOpen(side)) return null;
        if (kind() == FluidNodeBlock.Kind.PIPE && side != null) return new FluidPort(fluid, true, true,
                () -> live() && faceOpen(side));
        if (kind() == FluidNodeBlock.Kind.PUMP && side != null) {
            Direction front = getBlockState().getValue(FluidNodeBlock.FACING);
            if (side != front && side != front.getOpposite()) return null;
            boolean insert = side == front.getOpposite();
            if (pumpMode == 1 && insert) return null;
            return new FluidPort(fluid, insert, !insert, () -> live());
        }
        return contents();
    }

    /**
     * Server-side pump update. It pulls up to PUMP_FLOW from the input side (opposite FACING),
     * then pushes up to PUMP_FLOW out of the front, charging POWER once if anything moved. Capture
     * mode replaces the whole pull and push stage.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FluidNodeBlockEntity node) {
        if (level.isClientSide() || node.kind() != FluidNodeBlock.Kind.PUMP) return;
        int old = node.status;
        node.flow = 0;
        // The cooldown counts down in both modes, so a capture started in mode 1 keeps cooling if
        // the mode is changed.
        if (node.captureCooldown > 0) { node.captureCooldown--; node.setChanged(); }
        if (node.pumpMode == 1) {
            node.captureWater();
            node.finishTick(state, old);
            return;
        }
        // Checked in order, so a disabled pump reports 7 even with no energy.
        if (!node.enabled || level.hasNeighborSignal(pos)) {
            node.status = 7;
        } else if (node.energy.stored() < POWER) {
            node.status = 2;
        } else {
            Direction output = state.getValue(FluidNodeBlock.FACING);
            var input = FluidRoutes.discover(level, pos, output.getOpposite());
            var outputRoutes = FluidRoutes.discover(level, pos, output);
            // Overflow is checked before overlap, so a pump whose route discovery overflowed
            // reports 5 even if its routes also overlap.
            if (input.overflow() || outputRoutes.overflow()) node.status = 5;
            else if (input.overlaps(outputRoutes)) node.status = 6;
            else {
                long pulled = 0;
                // Input routes are visited in ascending pipe order, while push routes further down
                // use the reverse order.
                var pullRoutes = new java.util.ArrayList<>(input.routes());
                pullRoutes.sort(java.util.Comparator.comparing(FluidRoutes.Route::pipe));
                java.util.Map<FluidVariant, FluidRoutes.Graph> compatibleInputs = new java.util.HashMap<>();
                for (var route : pullRoutes) {
                    if (pulled >= PUMP_FLOW) break;
                    var inputViews = new java.util.ArrayList<StorageView<FluidVariant>>();
                    // Views are copied first, so the transfers below don't alter the storage while
                    // it is being iterated.
                    route.storage().nonEmptyViews().forEach(inputViews::add);
                    for (var source : inputViews) {
                        FluidVariant source_fluid = source.getResource();
                        // Once the pump holds a fluid, only sources of that same fluid are drawn
                        // from.
                        if (source.isResourceBlank() || node.fluid.amount > 0 && !node.fluid.variant.equals(source_fluid)) continue;
                        // A fluid-specific route graph is discovered once per fluid per tick and
                        // reused for every later source of that fluid.
                        var inputGraph = compatibleInputs.computeIfAbsent(source_fluid,
                                fluid -> FluidRoutes.discover(level, pos, output.getOpposite(), fluid));
                        // A transfer happens only if the fluid-specific graph still reaches the
                        // same position and side, so routes blocked for that fluid are skipped.
                        var matching = inputGraph.routes().stream()
                                .filter(candidate -> candidate.pos().equals(route.pos()) && candidate.side() == route.side())
                                .findFirst();
                        if (matching.isPresent()) {
                            long moved = FluidRoutes.transfer(matching.get(), node.fluid, source_fluid, PUMP_FLOW - pulled, true);
                            pulled += moved;
                            if (moved > 0) node.transported = source_fluid;
                        }
                        if (pulled >= PUMP_FLOW) break;
                    }
                }
                // Pushing uses routes discovered for the held fluid. Each transfer is offered the
                // remaining budget: if the first route takes 3_000, the next is offered 1_050.
                if (node.fluid.amount > 0) {
                    FluidVariant output_fluid = node.fluid.variant;
                    var pushRoutes = new java.util.ArrayList<>(FluidRoutes.discover(level, pos, output,
                            output_fluid).routes());
                    pushRoutes.sort(java.util.Comparator.comparing(FluidRoutes.Route::pipe).reversed());
                    for (var route : pushRoutes) {
                        long moved = FluidRoutes.transfer(route, node.fluid, output_fluid, PUMP_FLOW - node.flow, false);
                        node.flow += moved;
                        if (moved > 0) node.transported = output_fluid;
                        if (node.flow >= PUMP_FLOW) break;
                    }
                }
                // Energy and phase advance only when fluid moved in either direction. Otherwise
                // the status tells an idle empty pump (3) from one that holds fluid it could not
                // place (4).
                if (pulled > 0 || node.flow > 0) {
                    node.energy.extract(POWER, false);
                    node.phase += 12;
                    node.setChanged();
                    node.status = 1;
                } else node.status = node.fluid.amount == 0 ? 3 : 4;
            }
        }
        node.finishTick(state, old);
    }

    /**
     * Rewrites the ACTIVE block state only when it differs. Clients are resynced on a status
     * change and every 10 game ticks so flow and phase stay current.
     */
    private void finishTick(BlockState state, int old) {
        boolean active = status == 1;
        if (state.getValue(FluidNodeBlock.ACTIVE) != active)
            level.setBlock(worldPosition, state.setValue(FluidNodeBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        // The block state here is the one passed into tick, read before any change this tick.
        if (old != status || level.getGameTime() % 10 == 0) sync();
    }

    /**
     * Capture mode: when the slot is empty, the water source block directly behind the pump is
     * turned into one bucket of stored water. The stored water is then pushed to routes in front
     * using the same budget as normal pumping.
     */
    private void captureWater() {
        if (!live()) return;
        if (!enabled || level.hasNeighborSignal(worldPosition)) {
            status = 7;
            return;
        }
        if (energy.stored() < POWER) { status = 2; return; }
        FluidVariant water = FluidVariant.of(Fluids.WATER);
        Direction impulse = getBlockState().getValue(FluidNodeBlock.FACING);
        var output = FluidRoutes.discover(level, worldPosition, impulse, water);
        if (output.overflow()) { status = 5; return; }
        if (fluid.amount == 0) {
            // While cooling down with an empty slot, the pump waits with status 0. A pump still
            // holding water skips capture and keeps pushing.
            if (captureCooldown > 0) { status = 0; return; }
            // A capture needs 272 stored, 17 × 16. That covers the 256 drained for the capture
            // plus the 16 charged when the water is then pushed.
            if (energy.stored() < POWER * 17) { status = 2; return; }
            BlockPos source = worldPosition.relative(impulse.getOpposite());
            if (!level.hasChunkAt(source)) { status = 8; return; }
            BlockState captured = level.getBlockState(source);
            if (!captured.is(Blocks.WATER) || !captured.getFluidState().isSource()) {
                status = 8;
                return;
            }
            // If the insert falls short or the block cannot be replaced, the transaction closes
            // uncommitted and the insert is rolled back.
            try (Transaction tx = Transaction.openOuter()) {
                if (fluid.insert(water, 81_000L, tx) != 81_000L || !level.setBlock(source, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                    status = 8;
                    return;
                }
                tx.commit();
            }
            // Drains exactly 256 in total across as many extract calls as the buffer needs.
            int left = 256;
            while (left > 0) left -= Math.toIntExact(energy.extract(left, false));
            // At full flow the captured bucket empties in 20 ticks, the same length as this
            // cooldown.
            captureCooldown = 20;
            transported = water;
            setChanged();
        }
        var routes = new java.util.ArrayList<>(output.routes());
        routes.sort(java.util.Comparator.comparing(FluidRoutes.Route::pipe).reversed());
        for (var route : routes) {
            long moved = FluidRoutes.transfer(route, fluid, water, PUMP_FLOW - flow, false);
            flow += moved;
            if (flow >= PUMP_FLOW) break;
        }
        if (flow > 0) {
            energy.extract(POWER, false);
            transported = water;
            phase += 12;
            setChanged();
            status = 1;
        } else status = 4;
    }

    /**
     * A removed tank invalidates its multiblock group at this position before the entity is
     * detached.
     */
    @Override public void setRemoved() {
        if (kind() == FluidNodeBlock.Kind.TANK && level instanceof ServerLevel server)
            TankMultiblocks.invalidate(server, worldPosition);
        super.setRemoved();
    }

    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new FluidNodeMenu(id, inv, this, data, ContainerLevelAccess.create(level, worldPosition));
    }
    /**
     * Also requires the player to be within the standard container reach of this block.
     */
    public boolean valid(Player player) { return live() && Container.stillValidBlockEntity(this, player); }

    /**
     * Only persistent settings are saved here. Status, flow and connections are transient and
     * travel only in getUpdateTag.
     */
    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        fluid.writeValue(output);
        output.putLong("energy", energy.stored());
        output.putBoolean("enabled", enabled);
        output.putLong("phase", phase);
        output.putInt("blocked_faces", blockedFaces);
        output.putInt("pump_mode", pumpMode);
        output.putInt("capture_cooldown", captureCooldown);
    }

    /**
     * Handles both disk loads and client updates. The status, flow, connections and tank keys
     * exist only in update tags, so disk loads fall back to their defaults.
     */
    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        fluid.readValue(input);
        // The amount is clamped to the current kind's capacity. A zero amount or blank variant
        // resets both, so an empty slot never keeps a stale fluid.
        fluid.amount = Math.clamp(fluid.amount, 0, fluidCapacity());
        if (fluid.amount == 0 || fluid.variant.isBlank()) {
            fluid.amount = 0;
            fluid.variant = FluidVariant.blank();
        }
        energy.restore(input.getLongOr("energy", 0));
        enabled = input.getBooleanOr("enabled", true);
        phase = Math.max(0, input.getLongOr("phase", 0));
        blockedFaces = input.getIntOr("blocked_faces", 0) & 63;
        // Status and flow are left as sent rather than clamped, since they come only from update
        // tags.
        status = input.getIntOr("status", 0);
        flow = input.getLongOr("flow", 0);
        renderConnections = input.getIntOr("connections", 0);
        // Restarts the clientPhase interpolation from the moment this update arrived.
        clientSnapshotAt = level == null ? Long.MIN_VALUE : level.getGameTime();
        pumpMode = Math.clamp(input.getIntOr("pump_mode", 0), 0, 1);
        // Repeats the setPumpMode rule so loaded data cannot leave capture mode holding a
        // non-water fluid.
        if (pumpMode == 1 && fluid.amount > 0 && !fluid.variant.equals(FluidVariant.of(Fluids.WATER))) pumpMode = 0;
        captureCooldown = Math.clamp(input.getIntOr("capture_cooldown", 0), 0, 20);
        renderTank = null;
        // Tank layout from an update tag is clamped to 1 to 2 in width and depth, 1 to 16 in
        // height and 1 to 64 cells.
        if (input.contains("tank_origin")) renderTank = new TankMultiblocks.View(
                BlockPos.of(input.getLongOr("tank_origin", worldPosition.asLong())),
                Math.clamp(input.getIntOr("tank_width", 1), 1, 2),
                Math.clamp(input.getIntOr("tank_depth", 1), 1, 2),
                Math.clamp(input.getIntOr("tank_height", 1), 1, 16),
                Math.clamp(input.getIntOr("tank_cells", 1), 1, 64),
                input.getIntOr("tank_status", 0),
                FluidVariant.of(BuiltInRegistries.FLUID.byId(input.getIntOr("tank_fluid", 0))),
                input.getLongOr("tank_amount", this.fluid.amount), input.getLongOr("tank_capacity", fluidCapacity()));
        // A loaded server tank drops any cached group at its position so the multiblock is rebuilt
        // from current data.
        if (kind() == FluidNodeBlock.Kind.TANK && level instanceof ServerLevel server)
            TankMultiblocks.invalidate(server, worldPosition);
        // Per-tick counters are cleared so budgets from before the load don't carry over.
        lastFlowTick = Long.MIN_VALUE;
        lastReceiveTick = Long.MIN_VALUE;
        throughput = 0;
        received = 0;
        passage = FluidVariant.blank();
    }

    /**
     * Builds the drop's custom data. A node in every default state (empty, unpowered, enabled,
     * zero phase, no blocked faces, mode 0, no cooldown) gets none.
     */
    @Override protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        if (level != null) builder.set(DataComponents.CUSTOM_DATA, fluid.amount <= 0 && energy.stored() <= 0 && enabled
                && phase <= 0 && blockedFaces == 0 && pumpMode == 0 && captureCooldown <= 0 ? null
                : CustomData.of(saveCustomOnly(level.registryAccess())));
    }

    /**
     * Restores saved state onto a placed node. This needs a level for registry access, so it is
     * skipped when the entity has none.
     */
    @Override protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        CustomData data = components.get(DataComponents.CUSTOM_DATA);
        if (data != null && level != null) loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING,
                level.registryAccess(), data.copyTag()));
    }

    /**
     * Starts from the persistent data, then adds the transient fields and, for tanks, the group
     * view that loadAdditional decodes into renderTank on the client.
     */
    @Override public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = saveCustomOnly(registries);
        tag.putInt("status", status);
        tag.putLong("flow", flow);
        tag.putInt("connections", connections());
        if (kind() == FluidNodeBlock.Kind.TANK) {
            TankMultiblocks.View view = tankView();
            tag.putLong("tank_origin", view.origin().asLong());
            tag.putInt("tank_width", view.width());
            tag.putInt("tank_depth", view.depth());
            tag.putInt("tank_height", view.height());
            tag.putInt("tank_cells", view.cells());
            tag.putInt("tank_status", view.status());
            tag.putInt("tank_fluid", BuiltInRegistries.FLUID.getId(view.fluid().getFluid()));
            tag.putLong("tank_amount", view.amount());
            tag.putLong("tank_capacity", view.capacity());
        }
        return tag;
    }

    /**
     * The packet's contents come from getUpdateTag.
     */
    @Override public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}
