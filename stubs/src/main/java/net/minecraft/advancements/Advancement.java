// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;

/** An advancement's criteria (name to its json: "trigger" and "conditions") and requirements: every group needs one of its criteria done. */
public record Advancement(Map<String, JsonObject> criteria, List<List<String>> requirements) {
}
