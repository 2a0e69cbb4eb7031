// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** What an entity renderer extracted for one frame. */
public class EntityRenderState {
    public double x, y, z;
    public float ageInTicks;
    public boolean isInvisible;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public float shadowRadius;
    public final List<Object> shadowPieces = new ArrayList<>();
    public Component nameTag;
}
