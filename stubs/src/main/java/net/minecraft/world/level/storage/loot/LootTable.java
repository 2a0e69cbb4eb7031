// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * A loot table from data/&lt;namespace&gt;/loot_table/**.json on the classpath: {"pools": [...]} (see LootPool).
 * The mixin EchoLootTableAccess reads the private field pools.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private static Map<Identifier, LootTable> tables;

    private final List<LootPool> pools;

    private LootTable(List<LootPool> pools) {
        this.pools = pools;
    }

    /** The table stored under the key, or EMPTY when there is none (or its file does not read). */
    public static synchronized LootTable byKey(ResourceKey<LootTable> key) {
        if (tables == null) {
            tables = new HashMap<>();
            RecipeManager.listJson("loot_table").forEach((id, json) -> {
                try {
                    List<LootPool> pools = new ArrayList<>();
                    // Table-level functions are not read, unlike Minecraft, which applies them to
                    // every item the pools roll.
                    if (json.has("pools")) for (JsonElement pool : json.getAsJsonArray("pools")) pools.add(new LootPool(pool.getAsJsonObject()));
                    tables.put(id, new LootTable(List.copyOf(pools)));
                } catch (RuntimeException e) {
                    System.err.println("Skipping loot table " + id + ": " + e);
                }
            });
        }
        return tables.getOrDefault(key.identifier(), EMPTY);
    }

    /** Rolls every pool; seed 0 rolls with a fresh random source, any other seed repeats its roll. */
    public void getRandomItems(LootParams params, long seed, Consumer<ItemStack> output) {
        RandomSource random = seed == 0L ? RandomSource.create() : RandomSource.create(seed);
        for (LootPool pool : pools) pool.addRandomItems(params, random, output);
    }

    public void getRandomItems(LootParams params, Consumer<ItemStack> output) {
        getRandomItems(params, 0L, output);
    }
}
