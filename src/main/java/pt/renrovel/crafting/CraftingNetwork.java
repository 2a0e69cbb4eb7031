/*
 * Builds a read-only picture of a crafting network from one block position and reserves
 * ingredients from its storage. inspect pairs a TerminalNetwork storage snapshot with the
 * assemblers and library pattern providers found by QuantumItemNetwork cable discovery. It lists
 * every usable pattern as a PatternRef tied to an executing assembler. requirements turns one
 * pattern and a quantity into per-item demand against that snapshot. reserveRaw and reserve then
 * pull items from the snapshot's live racks inside a single Fabric transaction, so a shortfall
 * leaves storage untouched, while provider and patternInUse re-check a slot against the current
 * world rather than a stored View.
 */
package pt.renrovel.crafting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.energy.CableTraversal;
import pt.renrovel.library.LibraryBlockEntity;
import pt.renrovel.network.QuantumItemNetwork;
import pt.renrovel.network.TerminalNetwork;
import pt.renrovel.nexus.NexusPorts;

/** Control-wide aggregate over all assemblers reachable through internal Nexus Port extenders. */
public final class CraftingNetwork {
    /**
     * Assemblers allowed per tier; inspect permits MAX_ASSEMBLERS times (extenders + 1), so with
     * one extender 32 assemblers pass and a 33rd yields status 2.
     */
    public static final int MAX_ASSEMBLERS = 16;

    /**
     * One usable pattern: the assembler that will run it, the slot it occupies on its provider,
     * and that provider.
     */
    public record PatternRef(
            AssemblerBlockEntity machine,
            int slot,
            CraftingPattern pattern,
            PatternProvider provider
    ) {
        /**
         * Uses the machine as its own provider, for patterns stored in the assembler's own slots.
         */
        public PatternRef(AssemblerBlockEntity machine, int slot, CraftingPattern pattern) {
            this(machine, slot, pattern, machine);
        }
    }

    /**
     * Result of inspect: status 1 with populated lists, status 2 with empty lists and an empty
     * snapshot on overflow, or the storage snapshot's own status when storage is not ready.
     */
    public record View(
            int status,
            List<AssemblerBlockEntity> machines,
            List<PatternRef> patterns,
            TerminalNetwork.Snapshot storage
    ) {
        // Status 1 means the network is ready.
        public boolean ready() {
            return status == 1;
        }
    }

    /** Discovers storage plus the internal receiver graph. Storage issues are returned unchanged. */
    public static View inspect(ServerLevel level, BlockPos source) {
        // Canonicalises the start position first so storage inspection, discovery and the source
        // checks below all use the same block.
        source = NexusPorts.canonical(level, source);
        TerminalNetwork.Snapshot storage = TerminalNetwork.inspect(level, source);
        // Storage failure returns before cable discovery runs, passing the snapshot's status
        // through.
        if (!storage.isReady()) return new View(storage.status(), List.of(), List.of(), storage);
        CableTraversal.Result<BlockPos> graph = QuantumItemNetwork.discover(level, source);
        ArrayList<AssemblerBlockEntity> machines = new ArrayList<>();
        // The source block is added first when it is an assembler; the contains check below keeps
        // it from being listed twice if discovery also reports it.
        if (level.getBlockEntity(source) instanceof AssemblerBlockEntity sourceMachine && !sourceMachine.isRemoved()) {
            machines.add(sourceMachine);
        }
        for (BlockPos pos : graph.receivers()) {
            if (level.getBlockEntity(pos) instanceof AssemblerBlockEntity machine
                    && !machine.isRemoved() && !machines.contains(machine)) machines.add(machine);
        }
        // Each extender raises the assembler limit by another MAX_ASSEMBLERS; status 2 reports the overflow.
        if (graph.overflowed() || machines.size() > MAX_ASSEMBLERS * (graph.extenders() + 1)) {
            // Overflow discards all machines and returns TerminalNetwork.EMPTY, so callers must
            // not read storage from a view that is not ready.
            return new View(2, List.of(), List.of(), TerminalNetwork.EMPTY);
        }
        // Sorting by packed position makes machine order, and so pattern order and the
        // first-assembler fallback below, independent of traversal order.
        machines.sort(Comparator.comparingLong(machine -> machine.getBlockPos().asLong()));
        ArrayList<PatternRef> patterns = new ArrayList<>();
        for (AssemblerBlockEntity assembler : machines) {
            // Only the first patternSlots() item slots are read; an item that Autocrafting.pattern
            // does not decode yields null and is skipped.
            for (int i = 0; i < assembler.patternSlots(); i++) {
                CraftingPattern pattern = Autocrafting.pattern(assembler.getItem(i));
                if (pattern != null) patterns.add(new PatternRef(assembler, i, pattern));
            }
        }
        // Library programs are assigned to the first compatible assembler, or the first assembler otherwise.
        ArrayList<PatternProvider> providers = new ArrayList<>();
        if (level.getBlockEntity(source) instanceof LibraryBlockEntity sourceLibrary) providers.add(sourceLibrary);
        for (BlockPos pos : graph.receivers()) {
            if (level.getBlockEntity(pos) instanceof LibraryBlockEntity library
                    && !providers.contains(library)) providers.add(library);
        }
        // Libraries sort by patternPosition so their programs are appended in a stable order after
        // all assembler patterns.
        providers.sort(Comparator.comparingLong(library -> library.patternPosition().asLong()));
        // With no assemblers there is no executor to fall back on, so library patterns are dropped
        // entirely.
        if (!machines.isEmpty()) {
            for (PatternProvider provider : providers) {
                if (!provider.patternsAvailable()) continue;
                for (PatternProvider.Installed installed : provider.installedPatterns()) {
                    // Example: with machines A, B, C where only B supports a pattern, B runs it;
                    // if none does, A is chosen anyway, so the chosen executor may not support the
                    // pattern.
                    AssemblerBlockEntity executor = machines.stream()
                            .filter(candidate -> candidate.supportsPattern(installed.pattern()))
                            .findFirst()
                            .orElse(machines.getFirst());
                    patterns.add(new PatternRef(executor, installed.slot(), installed.pattern(), provider));
                }
            }
        }
        // Copies make the returned lists unmodifiable.
        return new View(1, List.copyOf(machines), List.copyOf(patterns), storage);
    }

    /**
     * need is the total item count for the whole request and available is how much storage covers,
     * capped at need.
     */
    public record Requirement(ItemStack sample, int need, int available) {
        public int missing() {
            return Math.max(0, need - available);
        }
    }

    /** Preview a whole operation count against one storage snapshot before starting work. */
    public static List<Requirement> requirements(
            CraftingPattern pattern,
            int quantity,
            TerminalNetwork.Snapshot net
    ) {
        // Parallel lists group non-empty grid cells by item and components, so counts hold how
        // many cells each distinct ingredient fills.
        ArrayList<ItemStack> types = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        for (ItemStack s : pattern.samples()) {
            if (s.isEmpty()) continue;
            int found = -1;
            for (int i = 0; i < types.size(); i++) if (ItemStack.isSameItemSameComponents(s, types.get(i))) {
                found = i;
                break;
            }
            if (found < 0) {
                types.add(s);
                counts.add(1);
            } else counts.set(found, counts.get(found) + 1);
        }
        ArrayList<Requirement> result = new ArrayList<>();
        // Quantity is clamped to 1..4096 items before conversion to operations. Example: a pattern
        // using three planks and yielding four items, asked for 10, gives 3 operations and need 9;
        // storage entries of 5 and 20 planks add 5 then 4.
        int ops = pattern.operations(Math.clamp(quantity, 1, 4096));
        for (int i = 0; i < types.size(); i++) {
            int need = counts.get(i) * ops, available = 0;
            for (TerminalNetwork.Entry e : net.entries()) {
                // Each entry adds at most the remaining shortfall, so available never exceeds need
                // and the int cast stays in range.
                if (ItemStack.isSameItemSameComponents(types.get(i), e.stack())) available +=
                        (int) Math.min(need - available, e.amount());
            }
            result.add(new Requirement(types.get(i).copy(), need, available));
        }
        return List.copyOf(result);
    }

    /**
     * True when any live assembler among the source's discovered receivers uses the given slot of
     * this source; the source block itself is not examined.
     */
    public static boolean patternInUse(ServerLevel level, BlockPos source, int slot) {
        CableTraversal.Result<BlockPos> graph = QuantumItemNetwork.discover(level, source);
        for (BlockPos pos : graph.receivers()) {
            if (level.getBlockEntity(pos) instanceof AssemblerBlockEntity machine
                    && machine.live() && machine.usesPatternSource(source, slot)) return true;
        }
        return false;
    }

    /** Rereads the provider slot and requires the exact expected pattern. */
    public static PatternProvider provider(ServerLevel level, BlockPos executor, BlockPos source, int slot, CraftingPattern expected) {
        // Returns null unless the source chunk is loaded and holds a PatternProvider with patterns
        // available whose slot still holds a pattern same() as expected.
        if (!level.hasChunkAt(source) || !(level.getBlockEntity(source) instanceof PatternProvider provider)
                || !provider.patternsAvailable()) return null;
        CraftingPattern actual = provider.patternAt(slot);
        if (actual == null || !actual.same(expected)) return null;
        // An assembler reading its own slot needs no connectivity check.
        if (source.equals(executor)) return provider;
        // Otherwise the source must be a receiver in a non-overflowing discovery started from the
        // executor.
        CableTraversal.Result<BlockPos> graph = QuantumItemNetwork.discover(level, executor);
        return graph.overflowed() || !graph.receivers().contains(source) ? null : provider;
    }

    /**
     * Keeps only online racks whose loaded position still holds that same block entity object,
     * which drops snapshot entries for racks removed, replaced or unloaded since the snapshot.
     */
    private static List<QuantumStorageBlockEntity> liveRacks(ServerLevel level, TerminalNetwork.Snapshot net) {
        return net.storages().stream().filter(rack -> !rack.isRemoved()
                && level.hasChunkAt(rack.getBlockPos())
                && level.getBlockEntity(rack.getBlockPos()) == rack
                && rack.isOnline()).toList();
    }

    /** Reserves complete raw-ingredient demand from live storage into a pool. */
    public static boolean reserveRaw(
            ServerLevel level,
            TerminalNetwork.Snapshot net,
            List<Requirement> raw,
            CraftingPool pool
    ) {
        // The network must be ready and the pool must start empty, so one reservation never mixes
        // with another.
        if (!net.isReady() || !pool.isEmpty()) return false;
        // One stack per requirement sized to the full need, which may exceed a normal stack size;
        // zero-need entries become empty stacks and are skipped.
        List<ItemStack> offered = raw.stream()
                .map(r -> r.sample().copyWithCount(r.need()))
                .toList();
        // Pool limits are checked before touching storage so an oversized demand extracts nothing.
        if (!pool.canAdd(offered)) return false;
        List<QuantumStorageBlockEntity> racks = liveRacks(level, net);
        try (Transaction transaction = Transaction.openOuter()) {
            for (ItemStack stack : offered) {
                if (stack.isEmpty()) continue;
                if (TerminalNetwork.extractStock(
                        racks, ItemVariant.of(stack), stack.getCount(), transaction)
                        != stack.getCount()) {
                    // Returning inside the try closes the transaction uncommitted, which rolls
                    // back every extraction made so far.
                    return false;
                }
            }
            transaction.commit();
        }
        // Items enter the pool only after the commit, so pool and storage change together.
        offered.forEach(pool::add);
        return true;
    }

    /**
     * Takes one item per non-empty grid cell for a single operation, so a repeated ingredient is
     * extracted once per cell; the returned list is the pattern's nine samples, empty cells
     * included, describing what was removed.
     */
    public static Optional<List<ItemStack>> reserve(ServerLevel level, TerminalNetwork.Snapshot net, CraftingPattern pattern) {
        if (!net.isReady()) return Optional.empty();
        List<QuantumStorageBlockEntity> racks = liveRacks(level, net);
        List<ItemStack> escrow = pattern.samples();
        try (Transaction transaction = Transaction.openOuter()) {
            for (ItemStack sample : escrow) {
                if (!sample.isEmpty() && TerminalNetwork.extractStock(
                        racks, ItemVariant.of(sample), 1L, transaction) != 1L) {
                    return Optional.empty();
                }
            }
            transaction.commit();
        }
        return Optional.of(escrow);
    }

    private CraftingNetwork() {}
}
