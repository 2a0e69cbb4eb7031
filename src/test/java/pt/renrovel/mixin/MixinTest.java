/*
 * Builds a cell, three cables and a crusher in a row and discovers the network from the cell. It
 * then breaks the middle cable and discovers again, expecting the crusher gone. So a graph kept
 * from the first call must not outlive the removal.
 */
package pt.renrovel.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.network.RenroVelNetwork;

class MixinTest extends ModTest {
    @Test
    void aCachedCableGraphFollowsACableRemoval() {
        BlockPos cell = origin();
        place(RenroVel.INITIAL_CELL.asItem(), cell);
        for (int i = 1; i <= 3; i++) place(RenroVel.QUANTUM_CABLE.asItem(), cell.offset(i, 0, 0));
        BlockPos crusher = cell.offset(4, 0, 0);
        place(RenroVel.QUANTUM_CRUSHER.asItem(), crusher);
        assertEquals(List.of(crusher), RenroVelNetwork.discover(level, cell).receivers());
        player.gameMode.destroyBlock(cell.offset(2, 0, 0));
        assertTrue(RenroVelNetwork.discover(level, cell).receivers().isEmpty());
    }
}
