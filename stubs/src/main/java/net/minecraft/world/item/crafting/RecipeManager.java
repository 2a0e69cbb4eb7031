// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Every recipe from data/&lt;namespace&gt;/recipe/**.json on the classpath, decoded through the serializer registered
 * under its "type" and kept in id order. A file that does not decode is skipped with a message. In this single
 * process the client sees the same recipes (getSynchronizedRecipes is the manager itself).
 */
public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    /**
     * Recipes are read once, from data folders on the classpath, when the manager is built;
     * Minecraft's manager loads them from data packs on every reload.
     */
    public RecipeManager() {
        listJson("recipe").forEach((id, json) -> {
            try {
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(Identifier.parse(json.get("type").getAsString()));
                Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
                ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, id);
                recipes.put(key, new RecipeHolder<>(key, recipe));
            } catch (RuntimeException e) {
                System.err.println("Skipping recipe " + id + ": " + e);
            }
        });
    }

    /** The first recipe of the type, in id order, that matches the input. */
    @SuppressWarnings("unchecked")
    public <I, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return recipes.values().stream().filter(holder -> holder.value().getType() == type)
                .map(holder -> (RecipeHolder<T>) holder).filter(holder -> holder.value().matches(input, level)).findFirst();
    }

    public <I, T extends Recipe<I>> Optional<RecipeHolder<T>> getFirstMatch(RecipeType<T> type, I input, Level level) {
        return getRecipeFor(type, input, level);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) { return Optional.ofNullable(recipes.get(key)); }

    public Collection<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableCollection(recipes.values()); }

    public RecipeManager getSynchronizedRecipes() { return this; }

    /** FURNACE_INPUT: the stacks some smelting recipe accepts; any other key: none. */
    public RecipePropertySet propertySet(Identifier key) {
        // Only FURNACE_INPUT is filled here; in Minecraft the blast furnace, smoker, campfire and
        // smithing sets are filled as well.
        return new RecipePropertySet(key.equals(RecipePropertySet.FURNACE_INPUT) ? recipes.values().stream()
                .filter(holder -> holder.value() instanceof SmeltingRecipe).map(holder -> ((SmeltingRecipe) holder.value()).input()).toList() : List.of());
    }

    /** Looks the recipe up in the recipe manager of the level's server on each call. */
    public static <I, T extends Recipe<I>> CachedCheck<I, T> createCheck(RecipeType<T> type) {
        // No memory between calls here; Minecraft's check tries the recipe it last matched before
        // searching the rest.
        return (input, level) -> level.getServer().getRecipeManager().getRecipeFor(type, input, level);
    }

    @FunctionalInterface
    public interface CachedCheck<I, T extends Recipe<I>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, ServerLevel level);
    }

    /**
     * The json files data/&lt;namespace&gt;/&lt;folder&gt;/&lt;path&gt;.json of every classpath root (directories and jars), by
     * namespace:path in id order; the first root wins on duplicates. Shared with the loot tables.
     */
    public static Map<Identifier, JsonObject> listJson(String folder) {
        Map<String, JsonObject> found = new TreeMap<>();
        ClassLoader loader = RecipeManager.class.getClassLoader();
        try {
            for (URL root : Collections.list(loader.getResources("data"))) {
                List<String> names = new ArrayList<>();
                if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().forEach(entry -> names.add(entry.getName()));
                } else {
                    Path data = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(data)) {
                        files.forEach(file -> names.add("data/" + data.relativize(file).toString().replace('\\', '/')));
                    }
                }
                for (String name : names) {
                    String[] parts = name.split("/", 4);
                    if (parts.length < 4 || !parts[2].equals(folder) || !name.endsWith(".json")) continue;
                    String id = parts[1] + ":" + parts[3].substring(0, parts[3].length() - 5);
                    // The first classpath root holding an id wins here; among Minecraft's data
                    // packs the one loaded last wins.
                    if (!found.containsKey(id)) try (InputStream in = loader.getResourceAsStream(name)) {
                        found.put(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read data/*/" + folder, e);
        }
        Map<Identifier, JsonObject> byId = new LinkedHashMap<>();
        found.forEach((id, json) -> byId.put(Identifier.parse(id), json));
        return byId;
    }
}
