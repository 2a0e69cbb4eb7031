// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * One pool of a loot table json: "rolls" (a number or {"min", "max"}), "entries" of type minecraft:item ("name",
 * "weight", functions minecraft:set_count with "count" a number or {"min", "max"} and minecraft:copy_components with
 * "source": "block_entity" and optional "include"/"exclude" component ids) or minecraft:empty ("weight").
 * Pools and entries may have "conditions": minecraft:block_state_property ("block", "properties" of exact values).
 * Each roll picks one entry, among those whose conditions pass, by weight; a pool whose conditions fail is not rolled.
 */
public class LootPool {
    private record Entry(Item item, int weight, int min, int max, Predicate<LootParams> condition, Predicate<DataComponentType<?>> copy) {
    }

    private final int minRolls, maxRolls;
    private final List<Entry> entries = new ArrayList<>();
    private final Predicate<LootParams> condition;

    LootPool(JsonObject json) {
        // bonus_rolls is not read, so luck never adds rolls as it does in Minecraft.
        int[] rolls = range(json.get("rolls"));
        minRolls = rolls[0]; maxRolls = rolls[1];
        condition = conditions(json);
        for (JsonElement element : json.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            String type = entry.get("type").getAsString();
            // quality is not read; Minecraft adds quality times luck to the weight.
            int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
            Item item = null; int[] count = {1, 1}; Predicate<DataComponentType<?>> copy = null;
            if (type.equals("minecraft:item")) {
                String name = entry.get("name").getAsString();
                item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(name)).orElseThrow(() -> new IllegalArgumentException("Unknown item " + name));
                if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                    JsonObject function = f.getAsJsonObject();
                    switch (function.get("function").getAsString()) {
                        // An add flag is ignored and the rolled count replaces the stack's, unlike
                        // Minecraft's set_count with add true, which adds to it.
                        case "minecraft:set_count" -> count = range(function.get("count"));
                        case "minecraft:copy_components" -> copy = copyFilter(function);
                        default -> throw new IllegalArgumentException("Unsupported loot function " + function.get("function"));
                    }
                }
            } else if (!type.equals("minecraft:empty")) throw new IllegalArgumentException("Unsupported loot entry " + type);
            entries.add(new Entry(item, weight, count[0], count[1], conditions(entry), copy));
        }
    }

    /**
     * Only a number or an object with min and max is read, any type field ignored; Minecraft also
     * takes binomial and other number providers, which here fail with a NullPointerException that
     * LootTable.byKey catches, skipping the whole table.
     */
    private static int[] range(JsonElement json) {
        if (json.isJsonPrimitive()) return new int[] {Math.round(json.getAsFloat()), Math.round(json.getAsFloat())};
        JsonObject object = json.getAsJsonObject();
        return new int[] {Math.round(object.get("min").getAsFloat()), Math.round(object.get("max").getAsFloat())};
    }

    private static int between(RandomSource random, int min, int max) {
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    /** All of the object's "conditions" (none: always true). */
    private static Predicate<LootParams> conditions(JsonObject json) {
        Predicate<LootParams> all = params -> true;
        if (json.has("conditions")) for (JsonElement element : json.getAsJsonArray("conditions")) all = all.and(blockStateProperty(element.getAsJsonObject()));
        return all;
    }

    /** True when the broken block is the named block with every listed property at the given value. */
    private static Predicate<LootParams> blockStateProperty(JsonObject json) {
        String type = json.get("condition").getAsString();
        if (!type.equals("minecraft:block_state_property")) throw new IllegalArgumentException("Unsupported loot condition " + type);
        String name = json.get("block").getAsString();
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(name)).orElseThrow(() -> new IllegalArgumentException("Unknown block " + name));
        Map<Property<?>, Object> values = new HashMap<>();
        if (json.has("properties")) for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("properties").entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(e.getKey());
            if (property == null) throw new IllegalArgumentException("Block " + name + " has no property " + e.getKey());
            // A range object with min and max throws UnsupportedOperationException here;
            // Minecraft's condition accepts value ranges.
            String text = e.getValue().getAsString();
            values.put(property, property.getValue(text).orElseThrow(() -> new IllegalArgumentException("Bad value " + text + " for " + property)));
        }
        return params -> {
            BlockState state = params.getOptionalParameter(LootContextParams.BLOCK_STATE);
            return state != null && state.is(block) && values.entrySet().stream().allMatch(e -> state.getValue(e.getKey()).equals(e.getValue()));
        };
    }

    /** Which components copy_components takes from the block entity: "include" (all when absent) less "exclude". */
    private static Predicate<DataComponentType<?>> copyFilter(JsonObject json) {
        if (!json.get("source").getAsString().equals("block_entity")) throw new IllegalArgumentException("Unsupported copy source " + json.get("source"));
        Set<DataComponentType<?>> include = json.has("include") ? componentTypes(json, "include") : null, exclude = componentTypes(json, "exclude");
        return type -> (include == null || include.contains(type)) && !exclude.contains(type);
    }

    private static Set<DataComponentType<?>> componentTypes(JsonObject json, String key) {
        Set<DataComponentType<?>> types = new HashSet<>();
        if (json.has(key)) for (JsonElement id : json.getAsJsonArray(key)) types.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(Identifier.parse(id.getAsString()))
                .orElseThrow(() -> new IllegalArgumentException("Unknown component " + id)));
        return types;
    }

    @SuppressWarnings("unchecked")
    private static <T> void copy(ItemStack stack, DataComponentType<T> type, DataComponentMap from) { stack.set(type, (T) from.get(type)); }

    /** Rolls the pool; counts above the item's stack size come out as several stacks. */
    void addRandomItems(LootParams params, RandomSource random, Consumer<ItemStack> output) {
        if (!condition.test(params)) return;
        List<Entry> open = entries.stream().filter(entry -> entry.condition.test(params)).toList();
        int totalWeight = open.stream().mapToInt(Entry::weight).sum();
        for (int roll = between(random, minRolls, maxRolls); roll > 0 && totalWeight > 0; roll--) {
            int pick = random.nextInt(totalWeight);
            Entry entry = open.getFirst();
            for (Entry candidate : open) {
                entry = candidate;
                if ((pick -= candidate.weight) < 0) break;
            }
            if (entry.item == null) continue;
            BlockEntity blockEntity = entry.copy == null ? null : params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
            DataComponentMap components = blockEntity == null ? null : blockEntity.collectComponents();
            int stackSize = new ItemStack(entry.item).getMaxStackSize();
            for (int count = between(random, entry.min, entry.max); count > 0; count -= stackSize) {
                ItemStack stack = new ItemStack(entry.item, Math.min(count, stackSize));
                if (components != null) for (DataComponentType<?> type : components.keySet()) if (entry.copy.test(type)) copy(stack, type, components);
                output.accept(stack);
            }
        }
    }
}
