// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collects what renderers submit for drawing; the stand-in draws nothing. */
public class SubmitNodeCollector {
    /**
     * The order is ignored here, while in Minecraft it ranks these submissions against others when
     * they are drawn.
     */
    public SubmitNodeCollector order(int order) { return this; }

    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) { }

    public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType type, int color, float width, boolean depth) { }

    public <S> void submitModel(EntityModel<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int outlineColor) { }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
