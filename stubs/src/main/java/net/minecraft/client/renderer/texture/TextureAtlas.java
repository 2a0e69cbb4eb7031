// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A texture atlas; every sprite spans the whole atlas (plain). */
public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    /**
     * Gives a fresh whole-atlas sprite for any id, while Minecraft returns the stitched sprite for
     * that id.
     */
    public TextureAtlasSprite getSprite(Identifier id) { return new TextureAtlasSprite(); }
}
