// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStackTemplate;

/** Json: {"type": "minecraft:smelting", "ingredient": ..., "result": {"id": ...}, "cookingtime": 200}. */
public class SmeltingRecipe extends SingleItemRecipe {
    /**
     * Group, category and experience in the json are ignored here; Minecraft's smelting recipe
     * reads all three.
     */
    public static final MapCodec<SmeltingRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SingleItemRecipe::input),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(SingleItemRecipe::result),
            Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(SmeltingRecipe::cookingTime)
    ).apply(i, (input, result, time) -> new SmeltingRecipe(new Recipe.CommonInfo(true), input, result, time)));

    private final int cookingTime;

    public SmeltingRecipe(Recipe.CommonInfo info, Ingredient input, ItemStackTemplate result, int cookingTime) {
        super(info, input, result);
        this.cookingTime = cookingTime;
    }

    public int cookingTime() { return cookingTime; }

    @Override public RecipeSerializer<SmeltingRecipe> getSerializer() { return RecipeSerializer.SMELTING_RECIPE; }
    @Override public RecipeType<SmeltingRecipe> getType() { return RecipeType.SMELTING; }
}
