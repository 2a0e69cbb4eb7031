/*
 * Renders the library block entity in two stages. extractRenderState copies the online flag, the
 * partial-tick clock and assembly values, and a yaw taken from the facing into a reusable State.
 * submit then draws each bone mesh, loaded once from a shared geometry file. The whole model is
 * turned about the block's vertical centre to match its facing. Bones whose names start with
 * online are skipped while offline, the ring bone spins with the clock, and the assembly bone is
 * lifted by its progress. Each bone gets its own pushed pose, so one bone's transform never leaks
 * into the next.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.library.LibraryBlockEntity;

/**
 * Draws the library from one mesh: "online" bones only while online, the "ring" bone turning with
 * the clock and the "assembly" bone rising with the assembly progress.
 */
public final class LibraryRenderer implements BlockEntityRenderer<LibraryBlockEntity, LibraryRenderer.State> {
    /**
     * Filled only by extractRenderState and read only by submit; yaw is always one of 0, 90, 180
     * or 270 degrees.
     */
    public static final class State extends BlockEntityRenderState { boolean online; double clock; double assembly; int yaw; }
    private final List<CrusherRenderer.Mesh> meshes;
    private static final Identifier TEXTURE = RenroVel.id("textures/block/quantum_nexus.png");

    public LibraryRenderer(BlockEntityRendererProvider.Context context) {
        // Parsed once per renderer instance, so every library block drawn by it shares the same
        // bone meshes.
        meshes = CrusherRenderer.meshes("geometry/quantum_library.json");
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(LibraryBlockEntity library, State state, float partial, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(library, state, partial, camera, overlay);
        state.online = library.renderOnline();
        state.clock = library.clientClock(partial);
        state.assembly = library.clientAssembly(partial);
        // NORTH and any other value fall to 0; for example EAST gives 90, which submit negates
        // before rotating.
        state.yaw = switch (library.facing()) { case EAST -> 90; case SOUTH -> 180; case WEST -> 270; default -> 0; };
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        pose.pushPose();
        // Moving to the block centre, rotating, then moving back turns the model about the block's
        // vertical centre line instead of its corner, so it stays inside its own block space.
        pose.translate(.5, 0, .5);
        pose.rotateDegrees(Axis.YP, -state.yaw);
        pose.translate(-.5, 0, -.5);
        for (var mesh : meshes) {
            String bone = mesh.bone();
            // A prefix match, so every bone whose name begins with online is hidden together while
            // the library is offline.
            if (bone.startsWith("online") && !state.online) continue;
            pose.pushPose();
            if (bone.equals("ring")) {
                pose.translate(.5, 0, .5);
                // Two degrees per clock unit, wrapped at a full turn: a clock of 200 gives 400 %
                // 360 = 40 degrees.
                pose.rotateDegrees(Axis.YP, (float) (state.clock * 2 % 360));
                pose.translate(-.5, 0, -.5);
            }
            // The assembly rises 1/16 block per 10 ticks of progress, up to half a block.
            if (bone.equals("assembly")) pose.translate(0, Math.min(state.assembly / 160, .5), 0);
            // lightCoords was filled by the inherited extractRenderState call, so every bone is
            // lit alike.
            CrusherRenderer.draw(mesh, TEXTURE, state.lightCoords, pose, out);
            pose.popPose();
        }
        pose.popPose();
    }

    @Override public boolean shouldRenderOffScreen() { return true; }
}
