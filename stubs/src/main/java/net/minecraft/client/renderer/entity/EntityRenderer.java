// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Extracts an entity into a render state each frame; drawing is plain. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) { }

    public abstract S createRenderState();

    public void extractRenderState(T entity, S state, float partialTick) {
        // Takes the current position, while Minecraft interpolates it by partialTick.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        state.lightCoords = 0xF000F0;
    }
}
