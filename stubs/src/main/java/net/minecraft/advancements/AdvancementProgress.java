// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final List<List<String>> requirements;
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Advancement advancement) {
        requirements = advancement.requirements();
        for (String name : advancement.criteria().keySet()) criteria.put(name, new CriterionProgress());
    }

    /** Done when every requirement group has a done criterion (never for an advancement without criteria). */
    public boolean isDone() {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            boolean any = false;
            for (String name : group) if (criteria.get(name) != null && criteria.get(name).isDone()) any = true;
            if (!any) return false;
        }
        return true;
    }

    public CriterionProgress getCriterion(String name) { return criteria.get(name); }

    /** True when the criterion exists and was not done yet. */
    public boolean grantProgress(String name) {
        CriterionProgress progress = criteria.get(name);
        if (progress == null || progress.isDone()) return false;
        progress.grant();
        return true;
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> remaining = new ArrayList<>();
        criteria.forEach((name, progress) -> { if (!progress.isDone()) remaining.add(name); });
        return remaining;
    }
}
