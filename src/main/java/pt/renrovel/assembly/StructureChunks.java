/*
 * Checks that the box spanned by two corners fits inside the level's build height and that every
 * chunk column it covers is loaded; when asked for ticking, server chunks must also be ready to
 * tick blocks.
 */
package pt.renrovel.assembly;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.chunk.LevelChunk;

/** Height-bound and chunk-load checks for the box spanned by two corners. */
public final class StructureChunks {
    public static boolean loaded(LevelReader level, BlockPos a, BlockPos b, boolean ticking) {
        // Valid Y runs from the level's minimum up to, but not including, the minimum plus the
        // height.
        if (Math.min(a.getY(), b.getY()) < level.getMinY()
                || Math.max(a.getY(), b.getY()) >= level.getMinY() + level.getHeight()) return false;
        // Shifting right by 4 floors to chunk coordinates, so block X = -1 falls in chunk -1 and X
        // = 16 in chunk 1.
        int minX = Math.min(a.getX(), b.getX()) >> 4, maxX = Math.max(a.getX(), b.getX()) >> 4;
        int minZ = Math.min(a.getZ(), b.getZ()) >> 4, maxZ = Math.max(a.getZ(), b.getZ()) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.hasChunk(x, z)) return false;
                // Only a ServerLevel can check ticking status; any other reader passes on the
                // loaded check alone.
                if (ticking && level instanceof ServerLevel server) {
                    LevelChunk chunk = server.getChunkSource().getChunkNow(x, z);
                    if (chunk == null || !chunk.getFullStatus().isOrAfter(FullChunkStatus.BLOCK_TICKING)) return false;
                }
            }
        }
        return true;
    }

    private StructureChunks() {}
}
