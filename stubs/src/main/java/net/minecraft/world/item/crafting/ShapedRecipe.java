// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/**
 * Json: {"type": "minecraft:crafting_shaped", "pattern": ["# #", " # "], "key": {"#": "minecraft:iron_ingot"},
 * "result": {"id": ..., "count": ...}}. A space is an empty cell. Matches a trimmed grid of the pattern's size,
 * as written or mirrored left to right.
 */
public class ShapedRecipe implements CraftingRecipe {
    /** The "key" object: symbol to ingredient. */
    private static final Codec<Map<String, Ingredient>> KEY_CODEC = new Codec<>() {
        public <R> DataResult<R> encodeStart(DynamicOps<R> ops, Map<String, Ingredient> key) {
            Map<String, R> out = new LinkedHashMap<>();
            key.forEach((symbol, ingredient) -> out.put(symbol, Ingredient.CODEC.encodeStart(ops, ingredient).getOrThrow()));
            return DataResult.success(ops.createMap(out));
        }
        public <R> DataResult<Map<String, Ingredient>> parse(DynamicOps<R> ops, R input) {
            return ops.getMap(input).map(values -> {
                Map<String, Ingredient> key = new LinkedHashMap<>();
                values.forEach((symbol, value) -> key.put(symbol, Ingredient.CODEC.parse(ops, value).getOrThrow()));
                return key;
            });
        }
    };
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.listOf().fieldOf("pattern").forGetter(r -> r.pattern),
            KEY_CODEC.fieldOf("key").forGetter(r -> r.key),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result)
    ).apply(i, ShapedRecipe::new));

    private final List<String> pattern;
    private final Map<String, Ingredient> key;
    private final ItemStackTemplate result;
    private final int width, height;
    private final List<Optional<Ingredient>> ingredients = new ArrayList<>();

    public ShapedRecipe(List<String> pattern, Map<String, Ingredient> key, ItemStackTemplate result) {
        this.pattern = pattern; this.key = key; this.result = result;
        height = pattern.size();
        // Shorter rows are padded with empty cells and blank border rows or columns are kept;
        // Minecraft rejects rows of unequal width, trims blank borders and allows at most three
        // rows and columns.
        width = pattern.stream().mapToInt(String::length).max().orElse(0);
        for (String row : pattern) for (int x = 0; x < width; x++) {
            char c = x < row.length() ? row.charAt(x) : ' ';
            // Unused keys and a key for the space are accepted here; Minecraft rejects both.
            if (c != ' ' && !key.containsKey(String.valueOf(c))) throw new IllegalArgumentException("Pattern symbol '" + c + "' has no key");
            ingredients.add(c == ' ' ? Optional.empty() : Optional.of(key.get(String.valueOf(c))));
        }
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public List<Optional<Ingredient>> getIngredients() { return ingredients; }

    @Override public boolean matches(CraftingInput input, Level level) {
        return input.width() == width && input.height() == height && (matches(input, false) || matches(input, true));
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            Optional<Ingredient> wanted = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
            ItemStack stack = input.getItem(x, y);
            if (wanted.isEmpty() ? !stack.isEmpty() : !wanted.get().test(stack)) return false;
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input) { return result.create(); }
    @Override public PlacementInfo placementInfo() { return new PlacementInfo(ingredients.stream().flatMap(Optional::stream).toList()); }
    @Override public RecipeSerializer<ShapedRecipe> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }
}
