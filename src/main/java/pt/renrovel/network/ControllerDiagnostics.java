/*
 * Builds a one-shot report for a network controller by visiting the controller and then each
 * receiver its cable traversal found, without repeats. Each loaded, live block entity adds its
 * energy to the totals, and quantum storages also add power counts and, at tier 3, heat, coolant
 * and structure counts.
 */
package pt.renrovel.network;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import pt.renrovel.block.CombustionGeneratorBlockEntity;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.energy.CableTraversal;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.stabilizer.StabilizerControllerBlockEntity;

/// Controller report over the controller itself and the receivers found by
/// its cable traversal.
public record ControllerDiagnostics(int devices, long stored, long capacity,
        int unpoweredStorages, int dataCenters, int maxTemperature, int dry,
        int overheated, int incomplete) {
    /**
     * Returned when the tier is below 2 or the traversal overflowed, so callers get zeros instead
     * of partial totals.
     */
    public static final ControllerDiagnostics EMPTY =
            new ControllerDiagnostics(0, 0, 0, 0, 0, 0, 0, 0, 0);

    public static ControllerDiagnostics inspect(Level level, BlockPos controller,
            CableTraversal.Result<BlockPos> graph, int tier) {
        // Diagnostics need tier 2; data center details need tier 3.
        if (tier < 2 || graph.overflowed()) {
            return EMPTY;
        }

        // The linked set keeps visiting order and drops a controller that also appears among the
        // receivers, so nothing is counted twice.
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        positions.add(controller);
        positions.addAll(graph.receivers());

        int devices = 0, unpowered = 0, centers = 0, max = 0;
        int dry = 0, hot = 0, incomplete = 0;
        long stored = 0, capacity = 0;

        for (BlockPos position : positions) {
            if (!level.hasChunkAt(position)) continue;
            BlockEntity entity = level.getBlockEntity(position);
            if (entity == null || entity.isRemoved()) continue;

            // Energy is read through the receiver interface first, otherwise from a combustion
            // generator's core, otherwise there is none.
            EnergyBuffer buffer = entity instanceof RenroVelReceiver receiver
                    ? receiver.energy()
                    : entity instanceof CombustionGeneratorBlockEntity combustion
                            ? combustion.core().energy()
                            : null;
            // A stabilizer controller reports its own totals instead of a single buffer and counts
            // as one device even when it has no buffer.
            if (entity instanceof StabilizerControllerBlockEntity stabilizer) {
                devices++;
                stored += stabilizer.totalStored();
                capacity += stabilizer.totalCapacity();
            } else if (buffer != null) {
                devices++;
                stored += buffer.stored();
                capacity += buffer.capacity();
            }

            if (entity instanceof QuantumStorageBlockEntity storage) {
                // A storage counts as unpowered when its buffer holds less than its core's
                // maintenance value.
                if (storage.energy().stored() < storage.core().maintenance()) {
                    unpowered++;
                }
                // Data center counts need both a tier 3 report and a tier 3 storage; max keeps the
                // highest temperature seen, starting from 0.
                if (tier == 3 && storage.tier() == 3) {
                    centers++;
                    max = Math.max(max, storage.temperature());
                    if (!storage.hasCoolant()) dry++;
                    if (storage.core().overheated()) hot++;
                    if (!storage.isStructureFormed()) incomplete++;
                }
            }
        }

        return new ControllerDiagnostics(devices, stored, capacity, unpowered, centers,
                max, dry, hot, incomplete);
    }
}
