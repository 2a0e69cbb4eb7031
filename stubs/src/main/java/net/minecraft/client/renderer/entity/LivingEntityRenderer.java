// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends EntityRenderer<T, S> {
    protected final M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    /**
     * shadowRadius is dropped here, while Minecraft keeps it as the renderer's shadow size.
     */
    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    public M getModel() { return model; }

    public final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

    public abstract Identifier getTextureLocation(S state);

    @Override public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yRot = entity.getYRot();
        state.xRot = entity.getXRot();
        // Copied from yaw with no interpolation, while Minecraft lerps the body rotation by
        // partialTick.
        state.bodyRot = entity.getYRot();
    }
}
