// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.advancements;

import java.util.HashMap;
import java.util.Map;

/** One player's progress per advancement. */
public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.value()));
    }

    /** True when the criterion was newly granted. */
    public boolean award(AdvancementHolder advancement, String criterion) { return getOrStartProgress(advancement).grantProgress(criterion); }
}
