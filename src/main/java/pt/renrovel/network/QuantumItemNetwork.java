/*
 * Walks the item network outward from a block through quantum cables, network extenders and
 * multiblock port links, sorting each reached block into cable, extender, junction (a machine),
 * receiver (a fluid tank) or blocked. discover runs the walk through NetworkGraphCache under the
 * ITEM key. It passes an observation that answers chunk-loaded checks and records the live lookups
 * the cached graph depends on. probe runs the same walk uncached and reports chunk positions to a
 * consumer as it goes. Both first fold the start position through RenroVelNetwork.canonicalSource,
 * so every port of one structure starts the same walk.
 */
package pt.renrovel.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.RenroVel;
import pt.renrovel.block.AdvancedGeneratorStructure;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.echo.EchoBlocks;
import pt.renrovel.echo.EchoPorts;
import pt.renrovel.energy.CableTraversal;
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
import pt.renrovel.stabilizer.StabilizerBlocks;
import pt.renrovel.stabilizer.StabilizerPorts;
import pt.renrovel.stone.StoneMachines;

/** Shared item-cable traversal. */
public final class QuantumItemNetwork {
    /**
     * Cable limit for the item walk; the extender limit is shared with the energy walk through
     * RenroVelNetwork.MAX_EXTENDERS.
     */
    public static final int MAX_CABLES = 256;
    /**
     * Junction limit; the energy walk passes 0 here because its classify never yields junctions.
     */
    public static final int MAX_MACHINES = 256;

    private QuantumItemNetwork() {}

    /**
     * Runs without an observation, so chunk checks go straight to the level. The frontier may
     * receive the same chunk many times, since classify reports one for every qualifying block.
     */
    public static CableTraversal.Result<BlockPos> probe(
            Level level, BlockPos source, Consumer<ChunkPos> frontier) {
        return discoverLoaded(
                level, RenroVelNetwork.canonicalSource(level, source), null, frontier);
    }

    public static CableTraversal.Result<BlockPos> discover(Level level, BlockPos source) {
        // immutable() makes sure the position captured by the walk lambda and handed to the cache
        // cannot be changed afterwards through a mutable BlockPos.
        BlockPos root = RenroVelNetwork.canonicalSource(level, source).immutable();
        return NetworkGraphCache.discover(level, root, NetworkGraphCache.Network.ITEM,
                observation -> discoverLoaded(level, root, observation, null));
    }

    private static CableTraversal.Result<BlockPos> discoverLoaded(Level level, BlockPos sourcePos,
            NetworkGraphCache.Observation observation, Consumer<ChunkPos> frontier) {
        // An unloaded source gives an empty result with zero cables and no overflow.
        if (observation == null
                ? !level.hasChunkAt(sourcePos) : !observation.hasChunk(level, sourcePos)) {
            return new CableTraversal.Result<>(List.of(), 0, false);
        }
        BlockState state = level.getBlockState(sourcePos);
        // A machine at the source starts as a junction, the same kind classify gives machines
        // elsewhere; any other source starts as its wire kind.
        CableTraversal.Kind sourceKind = isMachine(state)
                ? CableTraversal.Kind.JUNCTION
                : RenroVelNetwork.wireKind(state);
        return CableTraversal.discoverExpanded(
                sourcePos,
                pos -> {
                    // A cable or extender with no non-wire quantum block beside it takes its six
                    // faces. Null means the structure-aware expansion is needed.
                    List<BlockPos> ordinary = RenroVelNetwork.ordinaryWireNeighbours(level, pos);
                    if (ordinary != null) return ordinary;
                    List<BlockPos> expanded = expandedNeighbours(level, pos);
                    // Under caching, the expanded list is recorded together with a function that
                    // recomputes it from a world, because it depends on the surrounding
                    // structures.
                    return observation == null
                            ? expanded
                            : observation.observeLive(world -> expandedNeighbours(world, pos), expanded);
                },
                pos -> classify(level, pos, observation, frontier),
                sourceKind,
                MAX_CABLES, MAX_MACHINES, RenroVelNetwork.MAX_EXTENDERS);
    }

    private static CableTraversal.Kind classify(Level level, BlockPos pos,
            NetworkGraphCache.Observation observation, Consumer<ChunkPos> frontier) {
        // An unloaded position blocks the walk, but its chunk still goes to the frontier, so a
        // probe caller learns which chunks cut the walk short.
        if (observation == null ? !level.hasChunkAt(pos) : !observation.hasChunk(level, pos)) {
            if (frontier != null) frontier.accept(ChunkPos.containing(pos));
            return CableTraversal.Kind.BLOCKED;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return CableTraversal.Kind.BLOCKED;
        CableTraversal.Kind kind = RenroVelNetwork.wireKind(state);
        if (kind == CableTraversal.Kind.BLOCKED) {
            // Only blocks that are neither cable nor extender are reconsidered: a fluid tank
            // becomes a receiver and a machine becomes a junction. Anything else stays blocked.
            if (state.is(QuantumFluids.TANK)) kind = CableTraversal.Kind.RECEIVER;
            else if (isMachine(state)) kind = CableTraversal.Kind.JUNCTION;
        }
        // Every accepted block reports its chunk, so the frontier spans the found graph as well as
        // the unloaded edge.
        if (frontier != null && kind != CableTraversal.Kind.BLOCKED) {
            frontier.accept(ChunkPos.containing(pos));
        }
        return kind;
    }

    private static boolean isMachine(BlockState state) {
        return state.is(MagmaMachines.BLOCK) || state.is(StoneMachines.BLOCK)
                || state.is(RanchBlocks.ROOT)
                || RanchPorts.isPort(state)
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
                || NexusPorts.isPort(state)
                || state.is(StabilizerBlocks.CONTROLLER)
                || state.getBlock() instanceof ThermalMachineBlock
                || state.is(QuantumFluids.PUMP)
                || state.is(RenroVel.QUANTUM_RESONATOR)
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
                || state.is(RenroVel.COMBUSTION_GENERATOR);
    }

    /**
     * Each port helper takes the previous iterable and returns the next one, starting from the
     * advanced generator's item neighbours. The result is copied into a list. Unlike the energy
     * walk, positions are not canonicalised or deduplicated here.
     */
    private static List<BlockPos> expandedNeighbours(Level level, BlockPos pos) {
        Iterable<BlockPos> result = AdvancedGeneratorStructure.itemNeighbours(level, pos);
        result = StabilizerPorts.itemNeighbours(level, pos, result);
        result = NexusPorts.neighbours(level, pos, result);
        result = LibraryPorts.neighbours(level, pos, result);
        result = ForestryPorts.neighbours(level, pos, result);
        result = MiningPorts.neighbours(level, pos, result);
        result = EchoPorts.neighbours(level, pos, result);
        result = FishingPorts.neighbours(level, pos, result);
        ArrayList<BlockPos> adjacent = new ArrayList<>();
        RanchPorts.neighbours(level, pos, result).forEach(adjacent::add);
        return adjacent;
    }
}
