// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Draws worn armor for the items it is registered for (one renderer factory per item). */
public interface ArmorRenderer {
    Map<Item, Factory> FACTORIES = new HashMap<>();

    static void register(Factory factory, ItemLike... items) {
        for (ItemLike item : items)
            if (FACTORIES.putIfAbsent(item.asItem(), factory) != null) throw new IllegalArgumentException("Item already has an armor renderer: " + item);
    }

    /** Copies the parent model's pose onto the model, then submits it; plain. */
    static <S extends HumanoidRenderState> void submitTransformCopyingModel(HumanoidModel<S> parent, S parentState, HumanoidModel<S> model, S state,
            boolean setupAnim, SubmitNodeCollector collector, PoseStack pose, RenderType type, int light, int overlay, int tint,
            ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor) { }

    void render(PoseStack pose, SubmitNodeCollector collector, ItemStack stack, HumanoidRenderState state, EquipmentSlot slot, int light,
            HumanoidModel<HumanoidRenderState> parent);

    @FunctionalInterface
    interface Factory { ArmorRenderer createArmorRenderer(EntityRendererProvider.Context context); }
}
