// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One pool of a loot table json: "rolls" (a number or {"min", "max"}), "entries" of type minecraft:item ("name",
 * "weight", a minecraft:set_count function with "count" a number or {"min", "max"}) or minecraft:empty ("weight").
 * Each roll picks one entry by weight. Conditions and other functions are not read.
 */
public class LootPool {
    private record Entry(Item item, int weight, int min, int max) {
    }

    private final int minRolls, maxRolls;
    private final List<Entry> entries = new ArrayList<>();
    private int totalWeight;

    LootPool(JsonObject json) {
        int[] rolls = range(json.get("rolls"));
        minRolls = rolls[0]; maxRolls = rolls[1];
        for (JsonElement element : json.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            String type = entry.get("type").getAsString();
            int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
            Item item = null; int[] count = {1, 1};
            if (type.equals("minecraft:item")) {
                String name = entry.get("name").getAsString();
                item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(name)).orElseThrow(() -> new IllegalArgumentException("Unknown item " + name));
                if (entry.has("functions")) for (JsonElement function : entry.getAsJsonArray("functions")) {
                    if (function.getAsJsonObject().get("function").getAsString().equals("minecraft:set_count"))
                        count = range(function.getAsJsonObject().get("count"));
                }
            } else if (!type.equals("minecraft:empty")) throw new IllegalArgumentException("Unsupported loot entry " + type);
            entries.add(new Entry(item, weight, count[0], count[1]));
            totalWeight += weight;
        }
    }

    private static int[] range(JsonElement json) {
        if (json.isJsonPrimitive()) return new int[] {Math.round(json.getAsFloat()), Math.round(json.getAsFloat())};
        JsonObject object = json.getAsJsonObject();
        return new int[] {Math.round(object.get("min").getAsFloat()), Math.round(object.get("max").getAsFloat())};
    }

    private static int between(RandomSource random, int min, int max) {
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    /** Rolls the pool; counts above the item's stack size come out as several stacks. */
    void addRandomItems(RandomSource random, Consumer<ItemStack> output) {
        for (int roll = between(random, minRolls, maxRolls); roll > 0 && totalWeight > 0; roll--) {
            int pick = random.nextInt(totalWeight);
            Entry entry = entries.getFirst();
            for (Entry candidate : entries) {
                entry = candidate;
                if ((pick -= candidate.weight) < 0) break;
            }
            if (entry.item == null) continue;
            int stackSize = new ItemStack(entry.item).getMaxStackSize();
            for (int count = between(random, entry.min, entry.max); count > 0; count -= stackSize)
                output.accept(new ItemStack(entry.item, Math.min(count, stackSize)));
        }
    }
}
