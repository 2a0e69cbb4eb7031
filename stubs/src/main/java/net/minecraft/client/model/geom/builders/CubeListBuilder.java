// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.model.geom.builders;

/** The boxes of a part; plain, as boxes are only drawn. */
public class CubeListBuilder {
    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int u, int v) { return this; }

    public CubeListBuilder addBox(String name, float x, float y, float z, float width, float height, float depth) { return this; }

    public CubeListBuilder addBox(String name, float x, float y, float z, float width, float height, float depth, CubeDeformation grow) { return this; }
}
