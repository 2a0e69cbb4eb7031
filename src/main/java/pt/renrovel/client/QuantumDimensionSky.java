/*
 * Draws a custom sky for the Quantum dimension from GPU meshes that are built once and then
 * reused. extract copies the game time and camera position into the sky render state, or clears it
 * outside the dimension. render reads that snapshot, builds the meshes through ensure on first
 * use, and draws every layer in one render pass through draw. mesh and annulus turn vertex-writing
 * lambdas into uploaded buffers kept in static fields, which close releases and nulls when the
 * client stops. Draw order matters: the dark box first, then stars, auroras and the core layers
 * back to front.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Random;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import pt.renrovel.dimension.QuantumDimension;

/**
 * Renders the custom sky of the Quantum dimension: stars, auroras and a glowing core.
 */
public final class QuantumDimensionSky {
    private QuantumDimensionSky() {}

    /**
     * Per-frame snapshot: time is game ticks plus the partial tick, and x, y, z are the camera
     * position used to aim and scale the core and fade the auroras.
     */
    private record Sky(double time, double x, double y, double z) {}
    /**
     * fan decides both the pipeline and the draw call in draw: fan meshes are drawn unindexed, and
     * quad meshes use the shared sequential quad index buffer, so indices only matters when fan is
     * false.
     */
    private record Mesh(GpuBuffer buffer, int vertices, int indices, boolean fan) implements AutoCloseable {
        @Override
        public void close() {
            buffer.close();
        }
    }

    private static final RenderStateDataKey<Sky> SKY = RenderStateDataKey.create(() -> "renrovel:dimension_sky");
    /**
     * Null until the first render; stars acts as the flag for all of them, so ensure and close
     * check only that field.
     */
    private static Mesh stars, background, disc, ring, photon, arms;
    private static Mesh[] auroras, halos;
    /**
     * Alpha per aurora band, symmetric so the middle band is brightest; render also multiplies it
     * by the proximity factor.
     */
    private static final float[] AURORA_ALPHA = {0.025F, 0.065F, 0.12F, 0.065F, 0.025F};

    public static void initialize() {
        // The meshes own GPU buffers, so they are released when the client stops.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> close());
    }

    /**
     * Vertices go into a 64 KiB scratch arena, are uploaded into a new GPU buffer, and the counts
     * that draw needs are recorded. The arena and mesh data are closed on return, leaving the
     * returned Mesh as sole owner of the buffer. Quad writers must emit four vertices per quad.
     */
    private static Mesh mesh(boolean fan, Consumer<BufferBuilder> writer) {
        try (ByteBufferBuilder arena = new ByteBufferBuilder(65_536)) {
            BufferBuilder builder = new BufferBuilder(arena,
                fan ? PrimitiveTopology.TRIANGLE_FAN : PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
            writer.accept(builder);
            try (MeshData data = builder.buildOrThrow()) {
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Quantum dimension sky", 32, data.vertexBuffer());
                return new Mesh(buffer, data.drawState().vertexCount(), data.drawState().indexCount(), fan);
            }
        }
    }

    private static void ensure() {
        if (stars != null) return;
        stars = mesh(false, b -> {
            // Fixed seed, so every rebuild puts the 360 stars in the same places.
            Random r = new Random(73_119L);
            for (int star = 0; star < 360; star++) {
                // Random direction on the sky sphere, drawn as a small quad facing the centre.
                Vector3f n = new Vector3f(r.nextFloat() * 2 - 1, r.nextFloat() * 2 - 1, r.nextFloat() * 2 - 1).normalize();
                // The helper axis switches to X for near-vertical directions, since crossing with
                // a nearly parallel Y axis would give a near-zero tangent; the half-size ranges
                // from 0.075 to 0.155.
                Vector3f tangent = new Vector3f(n).cross(Math.abs(n.y) > 0.8 ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize().mul(0.075F + r.nextFloat() * 0.08F);
                // Perpendicular to both, rescaled to the tangent's length so each star is a
                // square.
                Vector3f up = new Vector3f(n).cross(tangent).normalize().mul(tangent.length());
                // The centre is pushed out to radius 100 only after the edge vectors are made, so
                // star size does not grow with distance.
                n.mul(100);
                for (int[] pair : new int[][] {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}}) {
                    Vector3f p = new Vector3f(n).fma(pair[0], tangent).fma(pair[1], up);
                    b.addVertex(p.x, p.y, p.z);
                }
            }
        });

        // One 280-wide square at z = -100; render reuses it under six rotations to enclose the
        // camera in a dark box.
        background = mesh(true, b -> {
            b.addVertex(-140, -140, -100);
            b.addVertex(140, -140, -100);
            b.addVertex(140, 140, -100);
            b.addVertex(-140, 140, -100);
        });

        auroras = new Mesh[5];
        for (int band = 0; band < 5; band++) {
            // Band offsets are -2.8, -1.4, 0, 1.4 and 2.8; with each band 1.5 high, neighbours
            // overlap by 0.1 and form one curtain.
            float offset = (band - 2) * 1.4F;
            auroras[band] = mesh(false, b -> {
                for (int seg = 0; seg < 128; seg++) {
                    double a = seg * Math.PI * 2 / 128, c = (seg + 1) * Math.PI * 2 / 128;
                    // The ring has radius 90 and its height undulates; at a = 0 it is 36 +
                    // 5·sin(0.7) ≈ 39.2 before the offset.
                    float y = (float) (36 + 9 * Math.sin(a * 3) + 5 * Math.sin(a * 5 + 0.7));
                    float yy = (float) (36 + 9 * Math.sin(c * 3) + 5 * Math.sin(c * 5 + 0.7));
                    b.addVertex((float) Math.cos(a) * 90, y + offset, (float) Math.sin(a) * 90);
                    b.addVertex((float) Math.cos(c) * 90, yy + offset, (float) Math.sin(c) * 90);
                    b.addVertex((float) Math.cos(c) * 90, yy + offset + 1.5F, (float) Math.sin(c) * 90);
                    b.addVertex((float) Math.cos(a) * 90, y + offset + 1.5F, (float) Math.sin(a) * 90);
                }
            });
        }

        disc = mesh(true, b -> {
            b.addVertex(0, 0, -99);
            // seg runs to 96 inclusive, so the last rim vertex repeats the first and the fan
            // closes; z = -99 puts the disc one unit in front of the annuli at -100.
            for (int seg = 0; seg <= 96; seg++) {
                double a = seg * Math.PI * 2 / 96;
                b.addVertex((float) Math.cos(a) * 13, (float) Math.sin(a) * 13, -99);
            }
        });
        halos = new Mesh[5];
        // Each halo is 2.4 wide, stepped by 2.3, so neighbours overlap by 0.1: the first spans 23
        // to 25.4, the last 32.2 to 34.6.
        for (int i = 0; i < 5; i++) halos[i] = annulus(23 + i * 2.3F, 25.4F + i * 2.3F);

        ring = annulus(15, 18);
        photon = annulus(13.5F, 14.05F);
        arms = mesh(false, b -> {
            // Three arms 120 degrees apart, each sweeping 4.7 radians over 80 quads while the
            // radius grows from 16 to 31 with a small wobble.
            for (int arm = 0; arm < 3; arm++) for (int seg = 0; seg < 80; seg++) {
                double t = seg / 80.0, u = (seg + 1) / 80.0;
                double a = arm * Math.PI * 2 / 3 + t * 4.7, c = arm * Math.PI * 2 / 3 + u * 4.7;
                float r = (float) (16 + t * 15 + 0.35 * Math.sin(t * 17)), rr = (float) (16 + u * 15 + 0.35 * Math.sin(u * 17));
                // The sin(πt) factor pinches the arm to zero width at its start; at t = 0.5 the
                // half-width is (0.35 + 0.35) · 1 = 0.7.
                float w = (float) ((0.35 + t * 0.7) * Math.pow(Math.sin(Math.PI * t), 0.4));
                b.addVertex((float) Math.cos(a) * (r - w), (float) Math.sin(a) * (r - w), -99);
                b.addVertex((float) Math.cos(a) * (r + w), (float) Math.sin(a) * (r + w), -99);
                b.addVertex((float) Math.cos(c) * (rr + w), (float) Math.sin(c) * (rr + w), -99);
                b.addVertex((float) Math.cos(c) * (rr - w), (float) Math.sin(c) * (rr - w), -99);
            }
        });
    }

    private static Mesh annulus(float inner, float outer) {
        return mesh(false, b -> {
            for (int i = 0; i < 128; i++) {
                double a = i * Math.PI * 2 / 128, c = (i + 1) * Math.PI * 2 / 128;
                // Each of 128 segments becomes one quad from inner to outer radius on the z = -100
                // plane, the plane render turns toward the core.
                for (double[] v : new double[][] {{a, inner}, {a, outer}, {c, outer}, {c, inner}})
                    b.addVertex((float) (Math.cos(v[0]) * v[1]), (float) (Math.sin(v[0]) * v[1]), -100);
            }
        });
    }

    private static void draw(RenderPass pass, Mesh mesh, Matrix4f matrix, float r, float g, float b, float alpha) {
        // Fan meshes (the backdrop and the disc) use the SKY pipeline; quad meshes use STARS.
        pass.setPipeline(RenderSystem.getCompiledPipeline(mesh.fan ? RenderPipelines.SKY : RenderPipelines.STARS));
        RenderSystem.bindDefaultUniforms(pass);
        // Colour and alpha travel with the transform, so one mesh can be drawn several times in
        // different tints.
        pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(matrix, new Vector4f(r, g, b, alpha)));
        pass.setVertexBuffer(0, mesh.buffer.slice());
        if (mesh.fan) pass.draw(mesh.vertices, 1, 0, 0);
        else {
            RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            pass.setIndexBuffer(indices.getBuffer(mesh.indices), indices.type());
            pass.drawIndexed(mesh.indices, 1, 0, 0, 0);
        }
    }

    public static void extract(ClientLevel level, float partial, Camera camera, SkyRenderState state) {
        // Outside the dimension the data is cleared, so render returns false and draws nothing.
        if (level.dimension().equals(QuantumDimension.KEY)) {
            Vec3 p = camera.position();
            state.setData(SKY, new Sky(level.getGameTime() + partial, p.x, p.y, p.z));
        } else state.setData(SKY, null);
    }

    public static boolean render(GpuBufferSlice fog, SkyRenderState state, RenderTarget target) {
        Sky sky = state.getData(SKY);
        if (sky == null) return false;
        ensure();
        RenderSystem.setShaderFog(fog);
        // A copy, scaled by a quarter, so geometry at radius 100 lands at 25 units.
        Matrix4f view = RenderSystem.getModelViewMatrixCopy().scale(0.25F);
        // Aurora strength fades with horizontal distance from the world origin: 1.35 at the
        // origin, 1.05 at 1000 blocks, approaching 0.75 far away.
        float proximity = (float) (0.75 + 0.6 / (1 + Math.hypot(sky.x, sky.z) / 1_000.0));

        // All sky layers are drawn in a single render pass, switching pipelines per mesh.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "Quantum sky", target.getColorTextureView(), Optional.empty(),
            target.getDepthTextureView(), OptionalDouble.empty())) {

            // Four sides around Y plus the top and bottom below give a six-sided box.
            for (int i = 0; i < 4; i++) draw(pass, background, new Matrix4f(view).rotateY((float) (i * Math.PI / 2)), 0.018F, 0.008F, 0.045F, 1);
            draw(pass, background, new Matrix4f(view).rotateX(1.5707964F), 0.018F, 0.008F, 0.045F, 1);
            draw(pass, background, new Matrix4f(view).rotateX(-1.5707964F), 0.018F, 0.008F, 0.045F, 1);
            draw(pass, stars, view, 0.6F, 0.72F, 0.92F, 0.4F);

            for (int i = 0; i < 3; i++) {
                // Three aurora copies, 2 radians apart, turn slowly with time and tilt by up to
                // 0.08 radians; copy 1 is tinted purple and the others teal.
                Matrix4f m = new Matrix4f(view).rotateY((float) (sky.time * 0.00013 + i * 2)).rotateX((float) (Math.sin(sky.time * 0.0007 + i) * 0.08));
                for (int band = 0; band < 5; band++) draw(pass, auroras[band], m, i == 1 ? 0.45F : 0.1F, i == 1 ? 0.1F : 0.55F, 0.8F, AURORA_ALPHA[band] * proximity);
            }

            // Points from the camera toward the world point (0, 1100, 0), so the core hangs above
            // the origin and shifts as the player moves.
            Vector3f direction = new Vector3f((float) -sky.x, (float) (1_100 - sky.y), (float) -sky.z).normalize();
            // The core meshes lie in planes facing along -Z, so turning -Z onto that direction
            // places them along it.
            Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0, 0, -1), direction);
            // Scale is 1.0 at the origin and 0.775 at 2000 blocks, pulsing by 2.4 percent; Z stays
            // unscaled, keeping the layers' depth spacing.
            float size = (float) ((0.55 + 0.45 / (1 + Math.hypot(sky.x, sky.z) / 2_000.0)) * (1 + 0.024 * Math.sin(sky.time * 0.016)));
            Matrix4f core = new Matrix4f(view).rotate(rotation).scale(size, size, 1);
            // Halo alpha falls outward from 0.11 to 0.034.
            for (int i = 0; i < 5; i++) draw(pass, halos[i], core, 0.43F, 0.07F, 0.82F, 0.11F - i * 0.019F);
            draw(pass, disc, core, 0.006F, 0.002F, 0.014F, 1);
            draw(pass, ring, core, 0.22F, 0.05F, 0.65F, 0.22F);
            draw(pass, photon, core, 0.15F, 0.9F, 1, 0.85F);
            // The arm mesh is drawn twice, turning in opposite directions at different speeds; the
            // second copy is offset by 1.6 radians and fainter.
            draw(pass, arms, new Matrix4f(core).rotateZ((float) (sky.time * 0.0012)), 0.36F, 0.14F, 0.95F, 0.72F);
            draw(pass, arms, new Matrix4f(core).rotateZ((float) (-sky.time * 0.0008 + 1.6)), 0.08F, 0.6F, 0.75F, 0.28F);
        }
        return true;
    }

    private static void close() {
        if (stars == null) return;
        for (Mesh m : Arrays.asList(stars, background, disc, ring, photon, arms)) if (m != null) m.close();
        if (auroras != null) for (Mesh m : auroras) if (m != null) m.close();
        if (halos != null) for (Mesh m : halos) if (m != null) m.close();
        // Clearing the fields lets ensure build fresh buffers if render runs again.
        stars = background = disc = ring = photon = arms = null;
        auroras = halos = null;
    }
}
