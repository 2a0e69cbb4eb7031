// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    /**
     * Whole-atlas UVs here, while Minecraft's span only the sprite's region.
     */
    public float getU0() { return 0; }
    public float getU1() { return 1; }
    public float getV0() { return 0; }
    public float getV1() { return 1; }
}
