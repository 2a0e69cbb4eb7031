// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** A part of a structure; structures are registered, not generated. */
public abstract class StructurePiece {
    protected final StructurePieceType type;

    protected StructurePiece(StructurePieceType type) { this.type = type; }
}
