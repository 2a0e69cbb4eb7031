// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.blaze3d.vertex;

/** Colour and light applied to baked quads; plain. */
public class QuadInstance {
    public void setColor(int argb) { }
    public void setLightCoords(int light) { }
    public void setOverlayCoords(int overlay) { }
}
