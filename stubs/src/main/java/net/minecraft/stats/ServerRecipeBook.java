// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/** The recipes a player has unlocked. */
public class ServerRecipeBook {
    private final Set<ResourceKey<Recipe<?>>> known = new HashSet<>();

    public boolean add(ResourceKey<Recipe<?>> recipe) { return known.add(recipe); }
    public boolean contains(ResourceKey<Recipe<?>> recipe) { return known.contains(recipe); }
}
