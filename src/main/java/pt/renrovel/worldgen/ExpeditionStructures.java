/*
 * Registers the expedition structure type, backed by ExpeditionStructure.CODEC, and its piece
 * type, which loads saved pieces through ExpeditionPiece's tag constructor, both under the id
 * expedition.
 */
package pt.renrovel.worldgen;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

import pt.renrovel.RenroVel;

public final class ExpeditionStructures {
    public static final StructureType<ExpeditionStructure> TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_TYPE, RenroVel.id("expedition"), () -> ExpeditionStructure.CODEC);

    public static final StructurePieceType PIECE = Registry.register(BuiltInRegistries.STRUCTURE_PIECE,
            RenroVel.id("expedition"), ExpeditionPiece::new);

    /**
     * Calling it loads the class and so runs both registrations.
     */
    public static void initialize() {}
    private ExpeditionStructures() {}
}
