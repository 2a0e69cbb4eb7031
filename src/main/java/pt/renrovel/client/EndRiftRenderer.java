/*
 * Keeps at most one active End rift opening in the static `current` field and turns it into a
 * world quad and a HUD letterbox. Opening packets for the player's dimension create or replace
 * that rift, and the end-of-tick hook drops it once the level changes or its duration has elapsed.
 * Each frame, extraction turns the rift's age into a smoothed openness and stores it as a `Frame`
 * in the level render state. The submit step reads only that `Frame`, not `current`, and draws a
 * camera-facing quad. Separately, the HUD callback reads `current` to draw letterbox bars near
 * cinematic openings.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.lore.EndRifts;

/** Draws incursion rift windows and stores their per-frame vertical reveal. */
public final class EndRiftRenderer {
	private static final RenderStateDataKey<Frame> FRAME =
			RenderStateDataKey.create(() -> "renrovel:end_rift");
	private static final RenderType RIFT = RenderTypes.beaconBeam(
			RenroVel.id("textures/effect/end_rift.png"), true);

	private static Rift current;

	public static void initialize() {
		ClientPlayNetworking.registerGlobalReceiver(EndRifts.Opening.TYPE, (packet, context) -> {
			ClientLevel level = context.client().level;
			if (level == null || !level.dimension().identifier().equals(packet.dimension()))
				return;
			// A non-cinematic packet cannot replace a cinematic rift that is still running in the
			// same level; every other packet replaces the current rift.
			if (current != null && current.level == level && current.opening.cinematic()
					&& !packet.cinematic())
				return;
			// The start is stored as level game time, so every later age is measured in game ticks
			// from this moment.
			current = new Rift(level, packet, level.getGameTime());
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// The rift is cleared on a level change (including leaving the world) or once its age
			// reaches the packet's duration in ticks.
			if (current != null && (current.level != client.level
					|| age(current) >= current.opening.duration()))
				current = null;
		});
		// Extraction runs before submission each frame, so `submit` always finds a `Frame` written
		// for the same frame.
		LevelRenderEvents.END_EXTRACTION.register(EndRiftRenderer::extract);
		LevelRenderEvents.COLLECT_SUBMITS.register(EndRiftRenderer::submit);
		HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
				RenroVel.id("incursion_intro"),
				(graphics, delta) -> hud(graphics));
		FractureMobRenderer.initialize();
	}

	private static long age(Rift rift) {
		return rift.level.getGameTime() - rift.start;
	}

	public static BlockPos opening() {
		return current == null ? null : current.opening.pos();
	}

	/**
	 * Adds cinematic bars while the player is within 24 blocks of a
	 * cinematic opening.
	 */
	private static void hud(GuiGraphicsExtractor g) {
		Minecraft client = Minecraft.getInstance();
		Rift rift = current;
		if (rift == null || !rift.opening.cinematic() || client.player == null
				|| client.level != rift.level
				|| client.gui.screen() != null
				|| client.player.distanceToSqr(
						Vec3.atCenterOf(rift.opening.pos())) > 24.0 * 24.0)
			return;
		// The bars ramp in over 9 ticks and fade out over the 14 ticks before age 70, whatever the
		// rift's duration. For example, age 3 gives min(0.33, 4.79) = 0.33, and age 63 gives
		// min(7.0, 0.5) = 0.5.
		float letterbox = Math.clamp(
				Math.min(age(rift) / 9.0F, (70L - age(rift)) / 14.0F),
				0.0F, 1.0F);
		if (letterbox <= 0.0F) return;
		int bar = Math.round(18.0F * letterbox);
		int alpha = (int) (210.0F * letterbox);
		// Shifting the alpha into the top byte with zero RGB gives translucent black; full
		// letterbox is 18 px bars at alpha 210.
		g.fill(0, 0, g.guiWidth(), bar, alpha << 24);
		g.fill(0, g.guiHeight() - bar, g.guiWidth(), g.guiHeight(), alpha << 24);
		if (letterbox > 0.7F) {
			int color = 0xFFDBC6F0;
			g.centeredText(client.font,
					Component.translatable("message.renrovel.incursion.arrival"),
					g.guiWidth() / 2, g.guiHeight() - 39, color);
		}
	}

	private static void extract(LevelExtractionContext context) {
		Frame frame = null;
		if (current != null && current.level == context.level()) {
			long age = age(current);
			// Openness rises over 9 ticks and closes over the last 13 ticks of the duration. With
			// duration 100 and age 95 it is min(10.6, 5/13) ≈ 0.38.
			float opened = Math.clamp(
					Math.min(age / 9.0F, (current.opening.duration() - age) / 13.0F),
					0.0F, 1.0F);
			// Smoothstep eases both ends: 0.25 becomes 0.156, 0.5 stays 0.5, and 1 stays 1.
			float smooth = opened * opened * (3.0F - 2.0F * opened);
			frame = new Frame(Vec3.atBottomCenterOf(current.opening.pos()).add(0.0, 0.1, 0.0),
					smooth, current.opening.cinematic());
		}
		// The key is always written, even with null, so a frame without a rift never reuses an
		// older `Frame`.
		context.levelState().setData(FRAME, frame);
	}

	private static void submit(LevelRenderContext context) {
		Frame frame = context.levelState().getDataOrDefault(FRAME, null);
		if (frame == null || frame.openness() <= 0.0F) return;

		net.minecraft.world.phys.Vec3 camera =
				context.levelState().cameraRenderState.pos;
		Vec3 center = frame.position().subtract(camera);
		PoseStack pose = context.poseStack();
		pose.pushPose();
		pose.translate(center.x, center.y, center.z);
		// The yaw comes from the offset from quad to camera, so the quad's +Z face turns toward
		// the viewer about the vertical axis only.
		pose.rotateDegrees(Axis.YP, (float) Math.toDegrees(Math.atan2(-center.x, -center.z)));
		float width = frame.cinematic() ? 2.0F : 1.57F;
		// Width grows from a 0.12 sliver to full. A cinematic rift at openness 0.5 is 0.12 + 1.88
		// × 0.5 = 1.06 wide.
		float openWidth = 0.12F + (width - 0.12F) * frame.openness();
		float openHeight = frame.cinematic() ? 8.0F : 2.55F;
		// Only alpha follows openness; the RGB stays white, leaving the texture's own colours
		// unchanged.
		int color = (int) (255.0F * frame.openness()) << 24 | 0xFFFFFF;

		// A single quad, turned about the vertical axis to face the camera.
		context.submitNodeCollector().submitCustomGeometry(pose, RIFT, (pose2, vertices) -> {
			for (int index = 0; index < 4; ++index) {
				// The corners run (0,1), (1,1), (1,0), (0,0); `1 - y` places v = 1 at the base and
				// v = 0 at the top. Cinematic rifts sample only u 0.125 to 0.9 of the texture.
				float x = index == 0 || index == 3 ? 0.0F : 1.0F;
				float y = index < 2 ? 1.0F : 0.0F;
				float u = frame.cinematic() ? 0.125F + 0.775F * x : x;
				vertices.addVertex(pose2, (x - 0.5F) * openWidth, (1.0F - y) * openHeight, 0.0F)
						.setColor(color)
						.setUv(u, y)
						.setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(0xF000F0)
						.setNormal(pose2, 0.0F, 0.0F, 1.0F);
			}
		});
		pose.popPose();
	}

	private EndRiftRenderer() {
	}

	private record Rift(ClientLevel level, EndRifts.Opening opening, long start) {}
	private record Frame(Vec3 position, float openness, boolean cinematic) {}
}
