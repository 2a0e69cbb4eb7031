// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final TextureAtlas atlas = new TextureAtlas();

    /**
     * Ignores the id and never throws, unlike Minecraft, which throws for an unknown atlas.
     */
    public TextureAtlas getAtlasOrThrow(Identifier id) { return atlas; }
}
