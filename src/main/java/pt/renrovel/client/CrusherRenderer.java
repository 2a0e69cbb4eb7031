/*
 * Draws the crusher from meshes read once per renderer from three JSON geometry files, one list
 * per tier. Each frame extractRenderState copies the tier and an interpolated animation clock from
 * the block entity into a State, and submit picks the mesh list by tier and draws every group,
 * rotating those whose bone name starts with roller. meshes and draw are package-level helpers the
 * other renderers here reuse, so the JSON layout and the 8-float vertex layout are shared by all
 * of them.
 */
package pt.renrovel.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumCrusherBlock;
import pt.renrovel.block.QuantumCrusherBlockEntity;

/** Renders the crusher from per-tier meshes; "roller" bones turn with the synced animation phase. */
public final class CrusherRenderer implements BlockEntityRenderer<QuantumCrusherBlockEntity, CrusherRenderer.State> {
    /**
     * Filled by extractRenderState and read only in submit, so submit never touches the block
     * entity.
     */
    public static final class State extends BlockEntityRenderState { int tier; double clock; }
    /**
     * vertices holds whole vertices back to back, 8 floats each, as draw reads them.
     */
    record Mesh(String bone, float[] vertices) {}
    private final List<List<Mesh>> tiers = new ArrayList<>();
    private static final Identifier TEXTURE = RenroVel.id("textures/block/quantum_crusher.png");

    /** Index tier-1 holds the meshes of crusher_tierN.json; an unreadable file fails construction. */
    public CrusherRenderer(BlockEntityRendererProvider.Context context) {
        for (int tier = 1; tier <= 3; tier++) tiers.add(meshes("geometry/crusher_tier" + tier + ".json"));
    }

    static List<Mesh> meshes(String path) {
        var loaded = new ArrayList<Mesh>();
        // Reads the top-level groups array; each group needs a bone string and a flat vertices
        // array of numbers.
        try (var reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(RenroVel.id(path)).openAsReader()) {
            for (var element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("groups")) {
                var group = element.getAsJsonObject();
                var points = group.getAsJsonArray("vertices");
                var data = new float[points.size()];
                for (int i = 0; i < data.length; i++) data[i] = points.get(i).getAsFloat();
                loaded.add(new Mesh(group.get("bone").getAsString(), data));
            }
        } catch (Exception error) {
            // Any failure, from a missing resource to a malformed group, comes out as one
            // exception naming the path.
            throw new IllegalStateException("Unable to load " + path, error);
        }
        // Returned unmodifiable, so the cached tier lists cannot be changed by callers.
        return List.copyOf(loaded);
    }

    /** Each vertex is 8 floats: position (3), uv (2), normal (3). */
    static void draw(Mesh mesh, Identifier texture, int light, PoseStack pose, SubmitNodeCollector out) {
        float[] v = mesh.vertices();
        out.submitCustomGeometry(pose, RenderTypes.entityCutout(texture), (matrix, buffer) -> {
            // Steps by 8, so a 16-float array gives two vertices and the length must be a multiple
            // of 8; colour is fixed white, so texture colours show unchanged.
            for (int i = 0; i < v.length; i += 8) buffer.addVertex(matrix, v[i], v[i + 1], v[i + 2]).setColor(0xFFFFFFFF)
                    .setUv(v[i + 3], v[i + 4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(matrix, v[i + 5], v[i + 6], v[i + 7]);
        });
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(QuantumCrusherBlockEntity crusher, State state, float partial, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(crusher, state, partial, camera, overlay);
        state.tier = crusher.getBlockState().getValue(QuantumCrusherBlock.TIER);
        state.clock = crusher.clientAnimation(partial);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        // TIER is 1 to 3, so tier - 1 indexes 0 to 2 of the three lists.
        for (var mesh : tiers.get(state.tier - 1)) {
            pose.pushPose();
            // Rollers turn 9 degrees per animation step about the block's horizontal centre line.
            if (mesh.bone().startsWith("roller")) {
                pose.translate(.5, .5, .5);
                // Example: clock 50 gives 450 % 360 = 90 degrees; the modulo keeps the angle in
                // range as the clock grows.
                pose.rotateDegrees(Axis.XP, (float) (state.clock * 9 % 360));
                pose.translate(-.5, -.5, -.5);
            }
            draw(mesh, TEXTURE, state.lightCoords, pose, out);
            // Each push is matched by a pop, so a roller's rotation never carries into the next
            // mesh.
            pose.popPose();
        }
    }
}
