// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/** An extra layer drawn over an entity's model. */
public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final LivingEntityRenderer<?, ?, M> parent;

    public RenderLayer(LivingEntityRenderer<?, ?, M> parent) { this.parent = parent; }

    public M getParentModel() { return parent.getModel(); }

    public abstract void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state, float yRot, float xRot);

    /**
     * Submits nothing, while Minecraft submits the model with a cutout render type, the texture
     * and the colour.
     */
    protected static <S extends LivingEntityRenderState> void renderColoredCutoutModel(EntityModel<S> model, Identifier texture, PoseStack pose,
            SubmitNodeCollector collector, int light, S state, int color, int order) { }
}
