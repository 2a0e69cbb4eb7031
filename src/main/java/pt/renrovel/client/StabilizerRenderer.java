/*
 * Draws the stabilizer multiblock from vertex groups loaded once from JSON, moving and colouring
 * each group by its bone name. extractRenderState takes a snapshot of the block entity into State:
 * assembly progress, rotation phase, nucleus scale, warning and charge flags, facing yaw and arc
 * bursts. submit then places each mesh through AssemblyPose.transform, adds the ring and nucleus
 * spins, chooses tint, UV and light, and writes the raw vertices, finishing with the containment
 * arcs. Meshes are drawn in the order the JSON lists them.
 */
package pt.renrovel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.BufferedReader;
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
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.stabilizer.AssemblyPose;
import pt.renrovel.stabilizer.CommissioningCore;
import pt.renrovel.stabilizer.SingularityCore;
import pt.renrovel.stabilizer.StabilizerControllerBlockEntity;

public final class StabilizerRenderer implements BlockEntityRenderer<StabilizerControllerBlockEntity, StabilizerRenderer.State> {
	/**
	 * vertices is packed 8 floats per vertex, as submit reads them: position x, y, z, then u, v,
	 * then normal x, y, z.
	 */
	private record Mesh(String bone, boolean glow, float[] vertices) {}

	/**
	 * Filled only in the constructor and read-only afterwards.
	 */
	private final List<Mesh> meshes = new ArrayList<>();

	private static final Identifier TEXTURE = RenroVel.id("textures/block/quantum_stabilizer.png");

	public StabilizerRenderer(BlockEntityRendererProvider.Context context) {
		// A missing resource, malformed JSON or an absent key all fail construction with an
		// IllegalStateException.
		try (BufferedReader reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(RenroVel.id("geometry/quantum_stabilizer.json")).openAsReader()) {
			for (JsonElement group : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("groups")) {
				JsonObject groupObject = group.getAsJsonObject();
				JsonArray vertexArray = groupObject.getAsJsonArray("vertices");
				float[] vertices = new float[vertexArray.size()];
				for (int i = 0; i < vertices.length; i++)
					vertices[i] = vertexArray.get(i).getAsFloat();
				meshes.add(new Mesh(groupObject.get("bone").getAsString(), groupObject.get("glow").getAsBoolean(), vertices));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Stabilizer geometry unavailable", e);
		}
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(StabilizerControllerBlockEntity blockEntity, State state, float partialTick, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
		BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, camera, overlay);
		state.formed = blockEntity.formed();
		state.progress = blockEntity.clientProgress(partialTick);
		state.operating = blockEntity.reactor().locked();
		// While the reactor is locked, the rings follow the reactor phase; otherwise they follow
		// the circulation phase.
		state.circulation = state.operating ? blockEntity.clientReactorPhase(partialTick) : blockEntity.clientCirculationPhase(partialTick);
		state.nucleus = blockEntity.clientReactorSize(partialTick);
		// The warning applies only while the reactor is visible and either its stability is below
		// 1000 or it is stopping.
		state.warning = blockEntity.reactor().visible() && (blockEntity.reactor().stability() < 1000 || blockEntity.reactor().mode() == SingularityCore.Mode.STOPPING);
		state.stability = blockEntity.reactor().stability();
		state.charging = blockEntity.preparation().charging();
		state.charged = state.operating || blockEntity.startupAvailable() >= CommissioningCore.STARTUP;
		// Yaw in degrees for horizontal facings; NORTH and any vertical direction map to 0.
		state.yaw = switch (blockEntity.facing()) {
			case EAST -> 90;
			case SOUTH -> 180;
			case WEST -> 270;
			default -> 0;
		};
		Direction back = blockEntity.facing().getOpposite();
		// The arc centre is the block centre moved 3 blocks up and 3 blocks opposite the facing.
		// For a controller facing north, back is south, so the centre lies at +3 z.
		Vec3 center = Vec3.atCenterOf(blockEntity.getBlockPos()).add(back.getStepX() * 3D, 3D, back.getStepZ() * 3D);
		// Arcs are sampled only for a formed, unpaused structure in a loaded level, with the
		// camera within 48 blocks (2304 = 48²). The seed XORs the token with the packed position,
		// and the particle setting is passed through. Otherwise the state holds an empty list.
		state.arcs = state.formed && !blockEntity.core().paused() && blockEntity.getLevel() != null && camera.distanceToSqr(center) <= 2304D
				? ContainmentArcs.sample(blockEntity.getLevel().getGameTime() + partialTick, blockEntity.token() ^ blockEntity.getBlockPos().asLong(), state.circulation, state.nucleus, Minecraft.getInstance().options.particles().get())
				: List.of();
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
		// Nothing is drawn unless the structure is formed or the nucleus has a positive size.
		if (!state.formed && state.nucleus <= 0D)
			return;
		pose.pushPose();
		// Rotates about the block's centre, then shifts the origin so model space begins 3.5
		// blocks to one side and half a block back.
		pose.translate(0.5D, 0D, 0.5D);
		pose.rotateDegrees(Axis.YP, -state.yaw);
		pose.translate(-3.5D, 0D, -0.5D);
		for (Mesh mesh : meshes) {
			boolean nucleus = mesh.bone.startsWith("singularity_");
			// Nucleus meshes depend only on nucleus size; every other mesh depends only on the
			// formed flag.
			if (nucleus ? state.nucleus <= 0D : !state.formed)
				continue;
			AssemblyPose.Transform transform = AssemblyPose.transform(mesh.bone, state.progress);
			pose.pushPose();
			// Transform offsets are in pixels (/16 gives blocks). The move to (3.5, 3.5, 3.5),
			// paired with the -3.5 shift below, makes every rotation and scale pivot on that point
			// of model space.
			pose.translate(3.5D + transform.x() / 16D, 3.5D + transform.y() / 16D, 3.5D + transform.z() / 16D);
			pose.rotateDegrees(Axis.XP, (float) transform.rx());
			pose.rotateDegrees(Axis.YP, (float) transform.ry());
			pose.rotateDegrees(Axis.ZP, (float) transform.rz());
			// Ring spin is scaled by alignment: 1 while operating, otherwise AssemblyPose.ramp of
			// progress over the 210 to 240 window.
			double alignment = state.operating ? 1D : AssemblyPose.ramp(state.progress, 210D, 240D);
			if (mesh.bone.equals("ring_front"))
				pose.rotateDegrees(Axis.ZP, (float) (state.circulation * alignment));
			else if (mesh.bone.equals("ring_cross"))
				pose.rotateDegrees(Axis.YP, (float) (-state.circulation * alignment));
			if (nucleus) {
				// Scales uniformly by nucleus size. Accretion then spins at 1.5× circulation with
				// a 22.5° roll, corona is tilted 30° and counter-spins at 0.75×, and any other
				// singularity bone spins at 0.5×.
				pose.scale((float) state.nucleus, (float) state.nucleus, (float) state.nucleus);
				if (mesh.bone.equals("singularity_accretion")) {
					pose.rotateDegrees(Axis.YP, (float) (state.circulation * 1.5D));
					pose.rotateDegrees(Axis.ZP, 22.5F);
				} else if (mesh.bone.equals("singularity_corona")) {
					pose.rotateDegrees(Axis.XP, 30F);
					pose.rotateDegrees(Axis.ZP, (float) (-state.circulation * 0.75D));
				} else {
					pose.rotateDegrees(Axis.YP, (float) (state.circulation * 0.5D));
				}
			}
			pose.translate(-3.5D, -3.5D, -3.5D);
			boolean lit = mesh.glow;
			// light_N bones light once progress reaches N × 32; for example, light_3 lights at 96.
			// The suffix must parse as an integer.
			if (mesh.bone.startsWith("light_"))
				lit = state.progress >= Integer.parseInt(mesh.bone.substring(6)) * 32D;
			// The alarm recolours glowing meshes; among nucleus meshes, only the corona.
			boolean alarm = state.warning && mesh.glow && (!nucleus || mesh.bone.equals("singularity_corona"));
			// Checked in order. A glowing mesh that is not lit is dark slate. Otherwise, an alarm
			// is red below 500 stability and amber above it. Power ports are green when charged,
			// amber while charging and slate when idle. Everything else gets -1, opaque white,
			// which leaves the texture untinted.
			int tint = mesh.glow && !lit ? 0xFF34434D
					: alarm ? state.stability < 500 ? 0xFFDA5849 : 0xFFDDA05B
					: mesh.bone.startsWith("power_ports_") ? state.charged ? 0xFF99C1A8 : state.charging ? 0xFFDDA05B : 0xFF435B66
					: -1;
			// Lit meshes and all nucleus meshes render full-bright; the rest use the block's world
			// light.
			int light = lit || nucleus ? 0xF000F0 : state.lightCoords;
			float[] vertices = mesh.vertices;
			// While the alarm is on, every vertex samples the single texel at (235, 111) of the
			// 256 texture, so the whole mesh takes one flat colour before tinting.
			queue.submitCustomGeometry(pose, RenderTypes.entityCutout(TEXTURE), (matrix, out) -> {
				for (int i = 0; i < vertices.length; i += 8) {
					out.addVertex(matrix, vertices[i], vertices[i + 1], vertices[i + 2])
							.setColor(tint)
							.setUv(alarm ? 235F / 256F : vertices[i + 3], alarm ? 111F / 256F : vertices[i + 4])
							.setOverlay(OverlayTexture.NO_OVERLAY)
							.setLight(light)
							.setNormal(matrix, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
				}
			});
			// Popped per mesh so that one bone's transform never carries into the next.
			pose.popPose();
		}
		// Arcs are drawn in the rotated structure frame but outside any per-mesh transform.
		ContainmentArcs.submit(state.arcs, pose, queue);
		pose.popPose();
	}

	@Override
	public boolean shouldRenderOffScreen() {
		// The structure extends well past the controller block, so it keeps rendering when the
		// block itself is off screen.
		return true;
	}

	@Override
	public int getViewDistance() {
		return 128;
	}

	/**
	 * Fields are package-private and are set only by extractRenderState.
	 */
	public static final class State extends BlockEntityRenderState {
		int yaw, stability;
		double progress, circulation, nucleus;
		boolean formed, charging, charged, operating, warning;
		List<ContainmentArcs.Burst> arcs = List.of();
	}
}
