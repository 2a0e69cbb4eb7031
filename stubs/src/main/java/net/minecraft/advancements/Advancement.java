// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An advancement's criteria (name to trigger id) and requirements: every group needs one of its criteria done. */
public record Advancement(Map<String, String> criteria, List<List<String>> requirements) {
    /** Criteria known by name only. */
    public Advancement(List<String> names, List<List<String>> requirements) { this(byName(names), requirements); }

    private static Map<String, String> byName(List<String> names) {
        Map<String, String> criteria = new LinkedHashMap<>();
        for (String name : names) criteria.put(name, "");
        return criteria;
    }
}
