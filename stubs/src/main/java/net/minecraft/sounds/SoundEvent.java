// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Holds only the location; Minecraft's SoundEvent record also carries an optional fixed range.
 */
public record SoundEvent(Identifier location) {
}
