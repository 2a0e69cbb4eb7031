// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** A texture in an atlas. */
public record Material(Identifier texture, boolean forceTranslucent) {
}
