/*
 * Checks EnergyBuffer's limits on receiving and extracting, clamping on restore, the infinite
 * source, and EnergyTransfer.move between two buffers. As the assertions show, the constructor
 * takes capacity, then the per-call receive limit, then the extract limit. Negative amounts throw
 * IllegalArgumentException.
 */
package pt.renrovel.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EnergyBufferTest {
    @Test
    void receiveAndExtractKeepToTheirLimitsAndTheStore() {
        EnergyBuffer buffer = new EnergyBuffer(100, 30, 20);
        assertEquals(30, buffer.receive(50, false));
        // A simulated receive reports the same 30 but stores nothing.
        assertEquals(30, buffer.receive(50, true));
        assertEquals(30, buffer.stored());
        buffer.receive(30, false);
        buffer.receive(30, false);
        // After 30 + 30 + 30 = 90 stored, only 10 of room is left, which fills the buffer to 100.
        assertEquals(10, buffer.receive(30, false));
        assertEquals(100, buffer.stored());
        // Extraction is capped at 20 per call, leaving 80.
        assertEquals(20, buffer.extract(50, false));
        assertEquals(80, buffer.stored());
        assertThrows(IllegalArgumentException.class, () -> buffer.receive(-1, false));
    }

    @Test
    void restoreClampsAndInfiniteSourceNeverEmpties() {
        EnergyBuffer buffer = new EnergyBuffer(100, 10, 10);
        // restore clamps 500 down to the capacity of 100, and -5 up to 0.
        buffer.restore(500);
        assertEquals(100, buffer.stored());
        buffer.restore(-5);
        assertEquals(0, buffer.stored());

        // The infinite source accepts nothing, gives at most 64 per extract, and never leaves
        // 1,000; restore does not change it.
        EnergyBuffer source = EnergyBuffer.infiniteSource(1_000, 64);
        assertEquals(0, source.receive(10, false));
        assertEquals(64, source.extract(100, false));
        assertEquals(1_000, source.stored());
        source.restore(3);
        assertEquals(1_000, source.stored());
    }

    @Test
    void transferMovesOnlyWhatTheTargetAcceptsWithinTheBudget() {
        EnergyBuffer source = new EnergyBuffer(1_000, 1_000, 100);
        source.restore(1_000);
        EnergyBuffer target = new EnergyBuffer(50, 40, 0);
        // The move is limited by the target's receive limit of 40, not by the budget of 80. The
        // source drops from 1,000 to 960.
        assertEquals(40, EnergyTransfer.move(source, target, 80));
        assertEquals(960, source.stored());
        // The target's capacity of 50 has only 10 of room left, and after that nothing fits.
        assertEquals(10, EnergyTransfer.move(source, target, 80));
        assertEquals(0, EnergyTransfer.move(source, target, 80));
        // Moving a buffer into itself moves nothing, so the source stays at 960 - 10 = 950.
        assertEquals(0, EnergyTransfer.move(source, source, 80));
        assertEquals(950, source.stored());
        assertThrows(IllegalArgumentException.class, () -> EnergyTransfer.move(source, target, -1));
    }
}
