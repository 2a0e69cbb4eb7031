// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer factory of each entity type; one per type. */
public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRenderers() {}

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        // Throws on a duplicate, while Minecraft's register replaces the earlier provider.
        if (PROVIDERS.putIfAbsent(type, provider) != null) throw new IllegalStateException("Duplicate entity renderer for " + type);
    }

    public static Map<EntityType<?>, EntityRendererProvider<?>> providers() { return Map.copyOf(PROVIDERS); }
}
