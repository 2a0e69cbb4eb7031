/*
 * Registers the ruined lab structure type and piece type under the id ruined_lab, with
 * RuinedLabPiece's tag constructor as the loader.
 */
package pt.renrovel.worldgen;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

import pt.renrovel.RenroVel;

public final class RuinedLabs {
    public static final StructureType<RuinedLabStructure> TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_TYPE, RenroVel.id("ruined_lab"), () -> RuinedLabStructure.CODEC);

    public static final StructurePieceType PIECE =
            Registry.register(BuiltInRegistries.STRUCTURE_PIECE, RenroVel.id("ruined_lab"), RuinedLabPiece::new);

    /** Also triggers registration of the expedition structures. */
    public static void initialize() {
        ExpeditionStructures.initialize();
    }

    private RuinedLabs() {}
}
