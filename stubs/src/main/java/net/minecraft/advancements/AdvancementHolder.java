// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
}
