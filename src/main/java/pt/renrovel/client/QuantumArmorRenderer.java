/*
 * Renders quantum armor by baking layered humanoid models from a JSON geometry resource when
 * constructed, and submitting them each frame with tints and lighting from the stack's data. The
 * constructor builds one model per entry in LAYERS for every ArmorKind, using `bake` to collect
 * the cubes whose slot, bone and layer tags match. `render` looks up that list for the worn item's
 * kind and submits each layer in order. The base and glow layers use a white tint, while the three
 * accent layers take colours from ArmorData. Unpowered armor draws its non-base layers at half
 * brightness and with world light. Powered armor draws them full bright.
 */
package pt.renrovel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;
import pt.renrovel.armor.ArmorData;
import pt.renrovel.armor.ArmorKind;
import pt.renrovel.armor.QuantumArmorItem;

/** Renders quantum armor pieces as layered models baked from a JSON geometry file. */
public final class QuantumArmorRenderer implements ArmorRenderer {
    private static final Identifier TEXTURE = RenroVel.id("textures/block/quantum_exo.png");
    /**
     * Pivot offsets for each humanoid bone, using the standard humanoid arm and leg pivots; every
     * baked model gets exactly these six children.
     */
    private static final Map<String, PartPose> BONES = Map.of(
        "head", PartPose.ZERO,
        "body", PartPose.ZERO,
        "right_arm", PartPose.offset(-5.0F, 2.0F, 0.0F),
        "left_arm", PartPose.offset(5.0F, 2.0F, 0.0F),
        "right_leg", PartPose.offset(-1.9F, 12.0F, 0.0F),
        "left_leg", PartPose.offset(1.9F, 12.0F, 0.0F));
    /**
     * The list index is also the render order and selects the tint rule in `render`: indices 0 and
     * 1 are untinted, and 2 to 4 map to accent colours 0 to 2.
     */
    private static final List<String> LAYERS = List.of("base", "glow", "accent0", "accent1", "accent2");
    /**
     * Filled once in the constructor with an unmodifiable layer list for every ArmorKind and only
     * read afterwards.
     */
    private final Map<ArmorKind, List<HumanoidModel<HumanoidRenderState>>> models = new HashMap<>();

    public QuantumArmorRenderer() {
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
            .getResourceOrThrow(RenroVel.id("geometry/quantum_armor.json")).openAsReader()) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray parts = data.getAsJsonArray("parts");
            // The single texture size is used for both width and height when the layer definition
            // is created, so the atlas is treated as square.
            int size = data.get("texture_size").getAsInt();
            for (ArmorKind kind : ArmorKind.values()) {
                ArrayList<HumanoidModel<HumanoidRenderState>> layers = new ArrayList<>();
                for (String layer : LAYERS) layers.add(bake(parts, size, kind.type.getName(), layer));
                models.put(kind, List.copyOf(layers));
            }
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Unable to bake Quantum EXO armor", exception);
        }
    }

    private static HumanoidModel<HumanoidRenderState> bake(JsonArray parts, int size, String slot, String layer) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (var bone : BONES.entrySet()) {
            CubeListBuilder cubes = CubeListBuilder.create();
            for (JsonElement element : parts) {
                JsonObject part = element.getAsJsonObject();
                // A part is kept only if all three tags match. A bone with no matching parts still
                // gets an empty child, so the model structure stays complete.
                if (!slot.equals(part.get("slot").getAsString())
                    || !bone.getKey().equals(part.get("bone").getAsString())
                    || !layer.equals(part.get("layer").getAsString())) continue;
                JsonArray from = part.getAsJsonArray("lo");
                JsonArray to = part.getAsJsonArray("hi");
                JsonArray uv = part.getAsJsonArray("uv");
                float x = from.get(0).getAsFloat();
                float y = from.get(1).getAsFloat();
                float z = from.get(2).getAsFloat();
                // "lo" is the min corner and "hi" the max corner, so size is hi minus lo; for
                // example, lo (-4, 0, -2) and hi (4, 12, 2) give an 8×12×4 box at (-4, 0, -2).
                cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
                    .addBox(part.get("name").getAsString(), x, y, z, to.get(0).getAsFloat() - x,
                        to.get(1).getAsFloat() - y, to.get(2).getAsFloat() - z);
            }
            root.addOrReplaceChild(bone.getKey(), cubes, bone.getValue());
        }
        // HumanoidModel looks up a "hat" child under "head", so an empty one is added.
        root.getChild("head").addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        return new HumanoidModel<>(LayerDefinition.create(mesh, size, size).bakeRoot());
    }

    public void render(PoseStack pose, SubmitNodeCollector queue, ItemStack stack, HumanoidRenderState state,
                       EquipmentSlot slot, int light, HumanoidModel<HumanoidRenderState> parent) {
        // Stops if the stack is not quantum armor or is drawn for a slot other than the one its
        // kind belongs to.
        if (!(stack.getItem() instanceof QuantumArmorItem item) || item.kind.type.getSlot() != slot) return;
        List<HumanoidModel<HumanoidRenderState>> layers = models.get(item.kind);
        // The armor counts as powered when it is enabled and either has energy left or has a
        // nonzero active value.
        boolean powered = ArmorData.enabled(stack) && (ArmorData.energy(stack) > 0 || ArmorData.active(stack) != 0);
        for (int layer = 0; layer < layers.size(); layer++) {
            // Accent colours are forced to full alpha by OR-ing 0xFF000000 onto whatever ArmorData
            // returns.
            int tint = layer < 2 ? 0xFFFFFFFF : 0xFF000000 | ArmorData.color(stack, layer - 2);
            // When powered, 0x00F000F0 is packed full block and sky light, which makes glow and
            // accents emissive; the base layer always uses the world light.
            int overlayLight = layer > 0 && powered ? 0x00F000F0 : light;
            if (layer > 0 && !powered) tint = dim(tint);
            // `queue.order(layer)` gives each layer its own submission order, so later layers draw
            // over earlier ones.
            ArmorRenderer.submitTransformCopyingModel(parent, state, layers.get(layer), state, false,
                queue.order(layer), pose, RenderTypes.armorCutoutNoCull(TEXTURE),
                overlayLight, OverlayTexture.NO_OVERLAY, tint, null, 0);
        }
    }

    /**
     * Halves each colour channel with integer division and resets alpha to opaque; for example,
     * 0xFFFFFFFF becomes 0xFF7F7F7F, because 255 × 5 / 10 = 127.
     */
    private static int dim(int argb) {
        int r = ((argb >> 16) & 0xFF) * 5 / 10;
        int g = ((argb >> 8) & 0xFF) * 5 / 10;
        int b = (argb & 0xFF) * 5 / 10;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public boolean shouldRenderDefaultHeadItem(LivingEntity entity, ItemStack stack) {
        return false;
    }
}
