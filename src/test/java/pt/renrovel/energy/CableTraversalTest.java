/*
 * Exercises CableTraversal on integer graphs rather than blocks: a neighbour function and a kind
 * function stand in for the world. The line helper builds a chain from node 0 in which node -1 is
 * BLOCKED, so the walk can only go forward. Each case sets the cable, machine and extender limits
 * and then checks the listed receivers, the counts and the overflow flag.
 */
package pt.renrovel.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pt.renrovel.energy.CableTraversal.Kind;

class CableTraversalTest {
    /** A line of nodes 0..n-1; node i touches i-1 and i+1. */
    private static CableTraversal.Result<Integer> line(int n, Map<Integer, Kind> kinds, Kind fallback, Kind sourceKind,
            int cables, int machines, int extenders) {
        // The last node, n-1, has only its back neighbour, so the chain stops there. Nodes with no
        // entry in kinds take the fallback kind.
        return CableTraversal.discoverExpanded(0, i -> i + 1 < n ? List.of(i - 1, i + 1) : List.of(i - 1),
                i -> i < 0 ? Kind.BLOCKED : kinds.getOrDefault(i, fallback), sourceKind, cables, machines, extenders);
    }

    @Test
    void receiversAreListedInOrderButNotExpanded() {
        // The receiver at 2 is not expanded, so 4 is never reached and only node 1 counts as a
        // cable.
        var result = line(6, Map.of(2, Kind.RECEIVER, 4, Kind.RECEIVER), Kind.CABLE, Kind.BLOCKED, 64, 0, 0);
        assertEquals(List.of(2), result.receivers());
        assertEquals(1, result.cableCount());
        // discover on a one-way chain 0→5 gives the same result: it stops at the receiver at 3 and
        // never reaches 5.
        var through = CableTraversal.discover(0, i -> i < 5 ? List.of(i + 1) : List.<Integer>of(),
                i -> i == 3 ? Kind.RECEIVER : i == 5 ? Kind.RECEIVER : Kind.CABLE, 64);
        assertEquals(List.of(3), through.receivers());
        // A junction is listed as a receiver but is still expanded, so 4 is found as well. It uses
        // up the single machine allowance.
        var junction = line(6, Map.of(2, Kind.JUNCTION, 4, Kind.RECEIVER), Kind.CABLE, Kind.BLOCKED, 64, 1, 0);
        assertEquals(List.of(2, 4), junction.receivers());
        assertEquals(1, junction.machineCount());
    }

    @Test
    void cableLimitsOverflowAndExtendersRaiseThem() {
        // Ten nodes of cable against a limit of 4 overflow. The count stops at 4 and no receivers
        // are reported.
        var over = line(10, Map.of(), Kind.CABLE, Kind.BLOCKED, 4, 0, 0);
        assertTrue(over.overflowed());
        assertEquals(4, over.cableCount());
        assertTrue(over.receivers().isEmpty());
        // The extender at 3 raises the limit enough for nodes 1 to 7 (7 cables, the extender among
        // them) to reach the receiver at 8.
        var extended = line(9, Map.of(3, Kind.EXTENDER, 8, Kind.RECEIVER), Kind.CABLE, Kind.BLOCKED, 4, 0, 1);
        assertFalse(extended.overflowed());
        assertEquals(7, extended.cableCount());
        assertEquals(1, extended.extenders());
        // With no extender on the same line, the limit of 4 overflows before node 8.
        var notFound = line(9, Map.of(8, Kind.RECEIVER), Kind.CABLE, Kind.BLOCKED, 4, 0, 1);
        assertTrue(notFound.overflowed());
        // A junction with a machine limit of 0 overflows even though there is plenty of cable
        // allowance.
        assertTrue(line(4, Map.of(2, Kind.JUNCTION), Kind.CABLE, Kind.BLOCKED, 64, 0, 0).overflowed());
    }
}
