// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/** One ingredient in, one fixed result out. Json: {"ingredient": "ns:item" or "#ns:tag", "result": {"id": ..., "count": ...}}. */
public abstract class SingleItemRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStackTemplate result;

    /**
     * info is not kept here; Minecraft's recipe keeps it for its notification flag.
     */
    public SingleItemRecipe(Recipe.CommonInfo info, Ingredient input, ItemStackTemplate result) {
        this.input = input; this.result = result;
    }

    public Ingredient input() { return input; }
    public ItemStackTemplate result() { return result; }

    @Override public boolean matches(SingleRecipeInput in, Level level) { return input.test(in.item()); }
    @Override public ItemStack assemble(SingleRecipeInput in) { return result.create(); }
    @Override public PlacementInfo placementInfo() { return new PlacementInfo(List.of(input)); }

    public static <T extends SingleItemRecipe> MapCodec<T> simpleMapCodec(Factory<T> factory) {
        // Group and show_notification in the json are ignored and the notification flag is fixed
        // to true; Minecraft reads both.
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Ingredient.CODEC.fieldOf("ingredient").forGetter(SingleItemRecipe::input),
                ItemStackTemplate.CODEC.fieldOf("result").forGetter(SingleItemRecipe::result)
        ).apply(i, (input, result) -> factory.create(new Recipe.CommonInfo(true), input, result)));
    }

    public static <T extends SingleItemRecipe> StreamCodec<RegistryFriendlyByteBuf, T> simpleStreamCodec(Factory<T> factory) {
        return ByteBufCodecs.fromCodecWithRegistries(simpleMapCodec(factory).codec());
    }

    @FunctionalInterface
    public interface Factory<T extends SingleItemRecipe> {
        T create(Recipe.CommonInfo info, Ingredient input, ItemStackTemplate result);
    }
}
