/*
 * Finds the energy receivers reachable from a source through quantum cables, network extenders and
 * multiblock port links, and shares a source buffer's energy among them. discover canonicalises
 * the source and runs a cached walk under the ENERGY key. It then maps each receiver found to the
 * block that holds the power, dropping duplicates and the source itself. findReceivers turns those
 * positions into live RenroVelReceiver block entities. route splits them into consumers and
 * quantum cells and deals out a budget round-robin. It returns cursors the caller must pass back
 * on the next call to continue the rotation. QuantumItemNetwork reuses canonicalSource, wireKind
 * and ordinaryWireNeighbours.
 */
package pt.renrovel.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.RenroVel;
import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.block.AdvancedGeneratorStructure;
import pt.renrovel.block.QuantumCellBlockEntity;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.echo.EchoBlocks;
import pt.renrovel.echo.EchoPorts;
import pt.renrovel.enchanting.ChamberBlockEntity;
import pt.renrovel.enchanting.ChamberPower;
import pt.renrovel.energy.CableTraversal;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.fishing.FishingBlocks;
import pt.renrovel.fishing.FishingPorts;
import pt.renrovel.fluid.MagmaMachines;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.fluid.ThermalMachineBlock;
import pt.renrovel.forestry.ForestryBlocks;
import pt.renrovel.forestry.ForestryPorts;
import pt.renrovel.library.LibraryBlocks;
import pt.renrovel.library.LibraryPorts;
import pt.renrovel.mining.MiningBlocks;
import pt.renrovel.mining.MiningPorts;
import pt.renrovel.nexus.NexusPorts;
import pt.renrovel.ranch.RanchBlocks;
import pt.renrovel.ranch.RanchPorts;
import pt.renrovel.stabilizer.StabilizerPorts;
import pt.renrovel.stone.StoneMachines;
import pt.renrovel.teleporter.TeleporterBlockEntity;
import pt.renrovel.teleporter.Teleporters;

/** Walker for the placed quantum cable/extender energy network. */
public final class RenroVelNetwork {
    /**
     * Cable limit handed to CableTraversal; findReceivers returns nothing for any overflowed
     * result.
     */
    public static final int MAX_CABLES = 256;
    /**
     * Extender limit, shared with the item walk.
     */
    public static final int MAX_EXTENDERS = 15;
    /**
     * Cached because Direction.values() allocates a fresh array on each call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private RenroVelNetwork() {}

    public static CableTraversal.Result<BlockPos> discover(Level level, BlockPos sourcePos) {
        // immutable() freezes the root, because it is captured by lambdas given to the cache and
        // compared against receivers later.
        BlockPos root = canonicalSource(level, sourcePos).immutable();
        return NetworkGraphCache.discover(level, root, NetworkGraphCache.Network.ENERGY,
                observation -> discoverLoaded(level, root, observation));
    }

    /**
     * Each step receives the previous step's output, so the order decides which mapping sees a
     * position that an earlier mapping has already moved.
     */
    static BlockPos canonicalSource(Level level, BlockPos pos) {
        pos = RanchPorts.canonical(level, pos);
        pos = FishingPorts.canonical(level, pos);
        pos = EchoPorts.canonical(level, pos);
        pos = MiningPorts.canonical(level, pos);
        pos = ForestryPorts.canonical(level, pos);
        pos = LibraryPorts.canonical(level, pos);
        pos = AdvancedGeneratorStructure.canonicalSource(level, pos);
        pos = StabilizerPorts.canonical(level, pos);
        return NexusPorts.canonical(level, pos);
    }

    private static CableTraversal.Result<BlockPos> discoverLoaded(
            Level level, BlockPos root, NetworkGraphCache.Observation observation) {
        // An unloaded root gives an empty, non-overflowed result.
        if (observation == null ? !level.hasChunkAt(root) : !observation.hasChunk(level, root)) {
            return new CableTraversal.Result<>(List.of(), 0, false);
        }
        // The machine limit is 0 because classify here never returns JUNCTION. The starting kind
        // comes from the root block's wireKind alone.
        CableTraversal.Result<BlockPos> result = CableTraversal.discoverExpanded(
                root,
                current -> {
                    List<BlockPos> ordinary = ordinaryWireNeighbours(level, current);
                    if (ordinary != null) return ordinary;
                    // The expansion depends on the blocks around current, so under caching a
                    // recompute function is recorded along with the value used.
                    List<BlockPos> expanded = expandedNeighbours(level, root, current);
                    return observation == null
                            ? expanded
                            : observation.observeLive(world -> expandedNeighbours(world, root, current), expanded);
                },
                current -> classify(level, current, observation),
                wireKind(level.getBlockState(root)),
                MAX_CABLES, 0, MAX_EXTENDERS);
        // The linked set drops a receiver reached through several ports while keeping discovery
        // order. That order is the index space distribute's cursors walk.
        LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
        for (BlockPos pos : result.receivers()) {
            BlockPos target = pos;
            // Ports, teleporter roots and power blocks stand for another block, so the receiver
            // moves to that block's position. Under caching, that lookup is recorded.
            if (hasMappedReceiver(level, pos)) {
                target = receiverPosition(level, pos);
                if (observation != null) observation.observeLive(world -> receiverPosition(world, pos), target);
            }
            // The source is never its own receiver, even when a mapped port leads back to the
            // root.
            if (!target.equals(root)) unique.add(target);
        }
        // The walk's cable count, overflow flag and extenders are kept alongside the remapped
        // receivers.
        return new CableTraversal.Result<>(
                List.copyOf(unique), result.cableCount(), result.overflowed(),
                0, result.extenders());
    }

    private static boolean hasMappedReceiver(Level level, BlockPos pos) {
        // Checks the live level even when an observation exists; an unloaded position is left
        // where it is.
        if (!level.hasChunkAt(pos)) return false;
        BlockState state = level.getBlockState(pos);
        return state.is(StructuralParts.PORT) || state.is(Teleporters.ROOT)
                || ForestryPorts.isPort(state) || LibraryPorts.isPort(state)
                || NexusPorts.isPort(state) || StabilizerPorts.powerBlock(state);
    }

    private static List<BlockPos> expandedNeighbours(Level level, BlockPos root, BlockPos pos) {
        // At the root, the walk starts from the generator structure's ports, passed through the
        // stabilizer's energy neighbours, instead of the root's six faces.
        Iterable<BlockPos> adjacent = pos.equals(root)
                ? StabilizerPorts.energyNeighbours(level, root, AdvancedGeneratorStructure.ports(level, root))
                : neighbours(pos);
        adjacent = NexusPorts.neighbours(level, pos, adjacent);
        adjacent = LibraryPorts.neighbours(level, pos, adjacent);
        adjacent = ForestryPorts.neighbours(level, pos, adjacent);
        adjacent = MiningPorts.neighbours(level, pos, adjacent);
        adjacent = EchoPorts.neighbours(level, pos, adjacent);
        adjacent = RanchPorts.neighbours(level, pos, adjacent);
        adjacent = FishingPorts.neighbours(level, pos, adjacent);
        // Each candidate is mapped to its generator source and deduplicated, so positions that
        // share one source become a single neighbour.
        LinkedHashSet<BlockPos> canonical = new LinkedHashSet<>();
        for (BlockPos next : adjacent) canonical.add(AdvancedGeneratorStructure.canonicalSource(level, next));
        return List.copyOf(canonical);
    }

    /**
     * Chains the port mappings, then moves to the chamber or teleporter block entity if one claims
     * the result. Otherwise the mapped position is returned.
     */
    private static BlockPos receiverPosition(Level level, BlockPos pos) {
        BlockPos target = ForestryPorts.canonical(level, pos);
        target = LibraryPorts.canonical(level, target);
        target = StabilizerPorts.canonical(level, target);
        target = NexusPorts.canonical(level, target);
        ChamberBlockEntity chamber = ChamberPower.receiver(level, target);
        if (chamber != null) target = chamber.getBlockPos();
        TeleporterBlockEntity portal = Teleporters.receiver(level, target);
        return portal == null ? target : portal.getBlockPos();
    }

    /**
     * Positions are skipped if they are unloaded, if their block entity is not a RenroVelReceiver,
     * or if that block entity has been removed.
     */
    public static List<RenroVelReceiver> findReceivers(Level level, BlockPos sourcePos) {
        CableTraversal.Result<BlockPos> result = discover(level, sourcePos);
        if (result.overflowed()) return List.of(); // Incomplete graphs are inert.
        ArrayList<RenroVelReceiver> receivers = new ArrayList<>(result.receivers().size());
        for (BlockPos pos : result.receivers()) {
            if (!level.hasChunkAt(pos)) continue;
            if (level.getBlockEntity(pos) instanceof RenroVelReceiver receiver
                    && !((BlockEntity) receiver).isRemoved()) {
                receivers.add(receiver);
            }
        }
        return receivers;
    }

    /**
     * Unloaded and air positions block, and cables and extenders keep their wire kind. Everything
     * else becomes a receiver or blocked, never a junction.
     */
    private static CableTraversal.Kind classify(
            Level level, BlockPos pos, NetworkGraphCache.Observation observation) {
        if (observation == null ? !level.hasChunkAt(pos) : !observation.hasChunk(level, pos)) {
            return CableTraversal.Kind.BLOCKED;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return CableTraversal.Kind.BLOCKED;
        }
        CableTraversal.Kind wire = wireKind(state);
        if (wire != CableTraversal.Kind.BLOCKED) {
            return wire;
        }
        // A structural port or teleporter root is a receiver only while a chamber or teleporter
        // receiver answers for it. Otherwise it is checked against the lists below.
        if (state.is(StructuralParts.PORT) || state.is(Teleporters.ROOT)) {
            boolean receiver = dynamicReceiver(level, pos);
            if (observation != null) observation.observeLive(world -> dynamicReceiver(world, pos), receiver);
            if (receiver) return CableTraversal.Kind.RECEIVER;
        }
        // Roots and ports of these structures are receivers whatever their current state.
        if (state.is(RanchBlocks.ROOT) || RanchPorts.isPort(state)
                || state.is(FishingBlocks.ROOT)
                || FishingPorts.isPort(state)
                || state.is(EchoBlocks.ROOT)
                || EchoPorts.isPort(state)
                || state.is(MiningBlocks.ROOT)
                || MiningPorts.isPort(state)
                || state.is(ForestryBlocks.ROOT)
                || ForestryPorts.isPort(state)
                || state.is(LibraryBlocks.ROOT)
                || LibraryPorts.isPort(state)
                || NexusPorts.isPort(state) || StabilizerPorts.powerBlock(state)) {
            return CableTraversal.Kind.RECEIVER;
        }
        // Plain machines that take energy. This list has its own membership, separate from
        // QuantumItemNetwork.isMachine.
        return state.is(MagmaMachines.BLOCK) || state.is(StoneMachines.BLOCK)
                || state.getBlock() instanceof ThermalMachineBlock
                || state.is(QuantumFluids.PUMP)
                || state.is(RenroVel.QUANTUM_CELL)
                || state.is(RenroVel.INITIAL_CELL)
                || state.is(RenroVel.QUANTUM_INFUSER)
                || state.is(RenroVel.QUANTUM_STORAGE)
                || state.is(RenroVel.QUANTUM_CONTROLLER)
                || state.getBlock() instanceof AssemblerBlock
                || state.is(RenroVel.QUANTUM_TERMINAL)
                || state.is(RenroVel.QUANTUM_CULTIVATOR)
                || state.is(RenroVel.QUANTUM_IMPORTER)
                || state.is(RenroVel.QUANTUM_EXPORTER)
                || state.is(RenroVel.QUANTUM_CRUSHER)
                || state.is(RenroVel.QUANTUM_FURNACE)
                ? CableTraversal.Kind.RECEIVER
                : CableTraversal.Kind.BLOCKED;
    }

    private static boolean dynamicReceiver(Level level, BlockPos pos) {
        return ChamberPower.receiver(level, pos) != null
                || Teleporters.receiver(level, pos) != null;
    }

    /**
     * The block alone decides: only cable and extender are wire, and every other block is BLOCKED.
     */
    static CableTraversal.Kind wireKind(BlockState state) {
        if (state.is(RenroVel.QUANTUM_CABLE)) return CableTraversal.Kind.CABLE;
        return state.is(RenroVel.NETWORK_EXTENDER)
                ? CableTraversal.Kind.EXTENDER : CableTraversal.Kind.BLOCKED;
    }

    /**
     * Returns null if the position is unloaded, is not wire, or touches a loaded non-air quantum
     * block that is not wire. Null tells the caller to use the structure-aware expansion. Unloaded
     * faces are still listed and are left to classify to block.
     */
    static List<BlockPos> ordinaryWireNeighbours(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos) || wireKind(level.getBlockState(pos)) == CableTraversal.Kind.BLOCKED) {
            return null;
        }
        ArrayList<BlockPos> adjacent = new ArrayList<>(6);
        for (Direction side : DIRECTIONS) {
            BlockPos next = pos.relative(side);
            adjacent.add(next);
            if (level.hasChunkAt(next)) {
                BlockState state = level.getBlockState(next);
                if (!state.isAir() && wireKind(state) == CableTraversal.Kind.BLOCKED
                        && NetworkGraphCache.isQuantumBlock(state.getBlock())) {
                    return null;
                }
            }
        }
        return adjacent;
    }

    /**
     * moved is the total delivered by this call. The two cursors are the starting indexes the
     * caller stores and passes back into route.
     */
    public record RoutingResult(long moved, int consumerCursor, int storageCursor) {}

    /** Shares the budget round-robin across consumers, then offers the rest to storage cells if allowed. */
    public static RoutingResult route(Level level, BlockPos sourcePos, EnergyBuffer source,
            long budget, boolean chargeStorage, int consumerCursor, int storageCursor) {
        // With nothing to send, the cursors come back unchanged and the receiver walk is skipped.
        if (budget <= 0 || source.stored() == 0) {
            return new RoutingResult(0, consumerCursor, storageCursor);
        }
        ArrayList<RenroVelReceiver> consumers = new ArrayList<>();
        ArrayList<RenroVelReceiver> storage = new ArrayList<>();
        for (RenroVelReceiver receiver : findReceivers(level, sourcePos)) {
            // Quantum cells count as storage and are left out entirely when chargeStorage is
            // false.
            if (receiver instanceof QuantumCellBlockEntity) {
                if (chargeStorage) storage.add(receiver);
            } else consumers.add(receiver);
        }
        Distribution primary = distribute(source, consumers, budget, consumerCursor);
        // Storage only gets what consumers left. If consumers used the whole budget, distribute
        // returns zero at once and keeps the storage cursor.
        Distribution secondary = distribute(source, storage, budget - primary.moved(), storageCursor);
        return new RoutingResult(primary.moved() + secondary.moved(),
                primary.nextCursor(), secondary.nextCursor());
    }

    private record Distribution(long moved, int nextCursor) {}

    private static Distribution distribute(EnergyBuffer source,
            List<RenroVelReceiver> targets, long budget, int cursor) {
        if (targets.isEmpty() || budget == 0) return new Distribution(0, cursor);
        // floorMod keeps a stale or negative cursor inside the list after it shrinks or grows:
        // with 3 targets, a cursor of 4 starts at 1 and -1 starts at 2.
        int first = Math.floorMod(cursor, targets.size());
        int next = first;
        long remaining = budget;
        // The cursor moves past the last receiver that accepted energy.
        for (int offset = 0; offset < targets.size() && remaining > 0; ++offset) {
            // Each target is offered the remainder at most once per call. For example, with budget
            // 100, targets A, B, C and cursor 1: B takes 60 (next becomes 2), then C takes 40
            // (next becomes 0), and the loop stops, so A goes first next time. If nobody accepts,
            // next stays at the normalised first index.
            int index = (first + offset) % targets.size();
            long moved = targets.get(index).receiveFrom(source, remaining);
            remaining -= moved;
            if (moved > 0) next = (index + 1) % targets.size();
        }
        return new Distribution(budget - remaining, next);
    }

    /**
     * Six face neighbours in Direction.values() order, used for every position except the root.
     */
    private static Iterable<BlockPos> neighbours(BlockPos pos) {
        ArrayList<BlockPos> result = new ArrayList<>(DIRECTIONS.length);
        for (Direction direction : DIRECTIONS) result.add(pos.relative(direction));
        return result;
    }
}
