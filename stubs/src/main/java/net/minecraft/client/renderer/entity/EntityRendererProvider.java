// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /**
     * Empty here, while Minecraft's context supplies model sets and other shared renderer tools.
     */
    class Context {
    }
}
