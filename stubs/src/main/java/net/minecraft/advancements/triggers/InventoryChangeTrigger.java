// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.advancements.triggers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * minecraft:inventory_changed: when a player's inventory changes, each unfinished criterion of this trigger whose
 * "items" predicates are each met by a held stack is awarded. A predicate names "items" (an id or a list of ids) and
 * may give "predicates": {"minecraft:custom_data": {key: string value, ...}}.
 */
public class InventoryChangeTrigger {
    public void trigger(ServerPlayer player, Inventory inventory) {
        for (AdvancementHolder advancement : player.getServer().getAdvancements().getAllAdvancements()) {
            AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
            for (Map.Entry<String, JsonObject> criterion : advancement.value().criteria().entrySet()) {
                if (criterion.getValue().get("trigger").getAsString().equals("minecraft:inventory_changed")
                        && !progress.getCriterion(criterion.getKey()).isDone() && met(criterion.getValue(), inventory))
                    player.getAdvancements().award(advancement, criterion.getKey());
            }
        }
    }

    private static boolean met(JsonObject criterion, Inventory inventory) {
        JsonObject conditions = criterion.getAsJsonObject("conditions");
        if (conditions != null && conditions.has("items"))
            for (JsonElement predicate : conditions.getAsJsonArray("items"))
                if (!inventory.contains(stack -> !stack.isEmpty() && matches(predicate.getAsJsonObject(), stack))) return false;
        return true;
    }

    /**
     * Only item ids and custom_data entries compared as strings are checked here. Count,
     * durability, other components and the slots condition are ignored, though Minecraft tests
     * them.
     */
    private static boolean matches(JsonObject predicate, ItemStack stack) {
        if (predicate.has("items")) {
            JsonElement items = predicate.get("items");
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            boolean named = false;
            for (JsonElement name : items.isJsonArray() ? items.getAsJsonArray().asList() : List.of(items))
                named |= Identifier.parse(name.getAsString()).equals(id);
            if (!named) return false;
        }
        JsonObject predicates = predicate.getAsJsonObject("predicates");
        if (predicates != null && predicates.has("minecraft:custom_data")) {
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            for (Map.Entry<String, JsonElement> entry : predicates.getAsJsonObject("minecraft:custom_data").entrySet())
                if (!tag.getStringOr(entry.getKey(), "").equals(entry.getValue().getAsString())) return false;
        }
        return true;
    }
}
