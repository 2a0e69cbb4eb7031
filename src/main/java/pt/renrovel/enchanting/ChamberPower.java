/*
 * Resolves a block position to the chamber that should take energy through it. It returns null
 * unless the chunk is loaded, the block is a port whose structural root is a valid chamber, and
 * that port sits at the chamber's layout PORT position for its facing.
 */
package pt.renrovel.enchanting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import pt.renrovel.assembly.StructuralPartBlockEntity;
import pt.renrovel.assembly.StructuralParts;

public final class ChamberPower {
    public static ChamberBlockEntity receiver(Level level, BlockPos position) {
        return level.hasChunkAt(position)
                && level.getBlockState(position).is(StructuralParts.PORT)
                && level.getBlockEntity(position) instanceof StructuralPartBlockEntity part
                && part.root() instanceof ChamberBlockEntity chamber
                && chamber.valid()
                && ChamberLayout.position(chamber.getBlockPos(), chamber.facing(), ChamberLayout.PORT)
                        .equals(position)
                        ? chamber
                        : null;
    }

    private ChamberPower() {
    }
}
