// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Level rendering stages: after the level state is extracted, and when submits are collected. */
public final class LevelRenderEvents {
    public static final Event<EndExtraction> END_EXTRACTION = EventFactory.createArrayBacked(EndExtraction.class,
            listeners -> context -> { for (EndExtraction l : listeners) l.endExtraction(context); });
    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class,
            listeners -> context -> { for (CollectSubmits l : listeners) l.collectSubmits(context); });

    private LevelRenderEvents() {}

    @FunctionalInterface public interface EndExtraction { void endExtraction(LevelExtractionContext context); }

    @FunctionalInterface public interface CollectSubmits { void collectSubmits(LevelRenderContext context); }
}
