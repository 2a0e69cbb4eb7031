// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** The advancements read from data/NS/advancement/**.json: their criterion names and requirements. */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    ServerAdvancementManager() {
        MinecraftServer.readData("advancement").forEach((id, json) -> advancements.put(id, new AdvancementHolder(id, read(json))));
    }

    /**
     * Reads only criteria and requirements, dropping parent, display, rewards and the other fields
     * that Minecraft's advancement codec reads.
     */
    private static Advancement read(JsonObject json) {
        Map<String, JsonObject> criteria = new LinkedHashMap<>();
        if (json.has("criteria")) json.getAsJsonObject("criteria").entrySet().forEach(e -> criteria.put(e.getKey(), e.getValue().getAsJsonObject()));
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : (JsonArray) group) names.add(name.getAsString());
                requirements.add(names);
            }
        } else {
            for (String name : criteria.keySet()) requirements.add(List.of(name));
        }
        return new Advancement(criteria, requirements);
    }

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }
    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
}
