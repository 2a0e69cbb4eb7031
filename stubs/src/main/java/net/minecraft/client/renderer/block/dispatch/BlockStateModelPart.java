// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** The quads on a face; null gives those tied to no face. */
    List<BakedQuad> getQuads(Direction side);
}
