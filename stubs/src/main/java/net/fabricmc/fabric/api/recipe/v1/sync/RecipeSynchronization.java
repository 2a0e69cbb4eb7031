// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.recipe.v1.sync;

import net.minecraft.world.item.crafting.RecipeSerializer;

/** Client and server share one recipe manager in the stand-in, so there is nothing to send. */
public final class RecipeSynchronization {
    private RecipeSynchronization() {}

    /**
     * Does nothing here. Fabric API records the serializer so that its recipes are sent to
     * clients.
     */
    public static void synchronizeRecipeSerializer(RecipeSerializer<?> serializer) {}
}
