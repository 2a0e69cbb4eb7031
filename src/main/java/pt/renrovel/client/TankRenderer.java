/*
 * Draws a resizable tank from block-sized meshes that are loaded once, in the constructor, from a
 * geometry JSON resource. Each named bone is stretched or moved with pose transforms so the frame,
 * glass panes and liquid fit the tank's width, height and depth. submit reads the size, fill,
 * fluid, kind and phase from a FluidNodeRenderer.State. For every mesh copy it pushes a pose,
 * chooses the texture, tint, light and animation frame, queues custom geometry and pops the pose
 * again.
 */
package pt.renrovel.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluids;

import pt.renrovel.RenroVel;

final class TankRenderer {
  /**
   * The v array packs eight floats per vertex: position x, y, z, then texture u, v, then normal x,
   * y, z. This is the layout the submit lambda reads.
   */
  private record Mesh(String bone, float[] v) {}

  /**
   * This list is filled only by the constructor, in the JSON group order, and submit draws the
   * meshes in that same order.
   */
  private final List<Mesh> meshes = new ArrayList<>();
  private static final Identifier METAL =
      RenroVel.id("textures/block/quantum_nexus.png");
  private static final Identifier GLASS =
      RenroVel.id("textures/block/clear_containment_glass.png");
  private static final Identifier CREATIVE_METAL =
      RenroVel.id("textures/block/creative_tank.png");

  /**
   * Any failure is rethrown as IllegalStateException, so no renderer exists with partly loaded
   * meshes. This includes a missing resource, malformed JSON, or a vertex entry that is not a
   * number.
   */
  TankRenderer() {
    try (
        var reader =
            Minecraft.getInstance()
                .getResourceManager()
                .getResourceOrThrow(
                    RenroVel.id("geometry/tank_shell.json"))
                .openAsReader()) {
      var root = JsonParser.parseReader(reader).getAsJsonObject();
      for (var item : root.getAsJsonArray("groups")) {
        var group = item.getAsJsonObject();
        var source = group.getAsJsonArray("vertices");
        var flat = new float[source.size()];
        for (var i = 0; i < flat.length; i++) {
          flat[i] = source.get(i).getAsFloat();
        }
        meshes.add(new Mesh(group.get("bone").getAsString(), flat));
      }
    } catch (Exception error) {
      throw new IllegalStateException(
          "Joined tank geometry unavailable", error);
    }
  }

  /**
   * Scales X and Z about the point at inset, so the near border stays put and the far border lands
   * at width minus inset. Example: with width 3 and inset 0.0625 the scale is 2.875 / 0.875 ≈
   * 3.286, and x 0.9375 maps to 2.9375.
   */
  private static void horizontal(
      PoseStack pose, double width, double depth, double inset) {
    pose.translate(inset, 0.0D, inset);
    pose.scale(
        (float)
            ((width - inset * 2.0D) / (1.0D - inset * 2.0D)),
        1.0F,
        (float)
            ((depth - inset * 2.0D) / (1.0D - inset * 2.0D)));
    pose.translate(-inset, 0.0D, -inset);
  }

  /**
   * Keeps y 0.15625 fixed and stretches the span up to 0.875 so that it ends 0.125 below height.
   * Example: height 2 gives a scale of 1.71875 / 0.71875 ≈ 2.39, and height 1 gives 1.
   */
  private static void vertical(PoseStack pose, double height) {
    pose.translate(0.0D, 0.15625D, 0.0D);
    pose.scale(
        1.0F, (float) ((height - 0.28125D) / 0.71875D), 1.0F);
    pose.translate(0.0D, -0.15625D, 0.0D);
  }

  void submit(
      FluidNodeRenderer.State state,
      PoseStack pose,
      SubmitNodeCollector queue) {
    // A state without the root flag returns without queuing anything.
    if (!state.tankRoot) return;
    var width = state.tankWidth;
    var height = state.tankHeight;
    var depth = state.tankDepth;
    for (var mesh : meshes) {
      var bone = mesh.bone;
      // The liquid mesh is skipped when fill is zero or negative.
      if (bone.equals("liquid") && state.fill <= 0.0D) continue;
      // Posts are drawn four times. Bit 0 of copy picks the far X side and bit 1 picks the far Z
      // side.
      var repeats = bone.equals("post") ? 4 : 1;
      for (var copy = 0; copy < repeats; copy++) {
        pose.pushPose();
        // A kind of 3 swaps in the creative frame texture; the glass and liquid branches below
        // override the texture again.
        var texture =
            state.kind == 3
                ? CREATIVE_METAL
                : METAL;
        var tint = 0xFFFFFFFF;
        var light = state.lightCoords;
        var frames = 1;
        var offset = 0.0F;
        // Only bones prefixed pane_ use the translucent render type; every other bone uses cutout.
        var translucent = bone.startsWith("pane_");
        if (bone.equals("floor") || bone.equals("roof")) {
          // The roof is lifted by height minus 1 so its one-block geometry sits at the top. Both
          // the floor and the roof keep a 1/16 border.
          if (bone.equals("roof"))
            pose.translate(0.0D, height - 1.0D, 0.0D);
          horizontal(pose, width, depth, 0.0625D);
        } else if (bone.equals("post")) {
          // Copy 0 stays at the origin, 1 moves to x = width - 0.25, 2 to z = depth - 0.25, and 3
          // to both.
          pose.translate(
              (copy & 1) != 0 ? width - 0.25D : 0.0D,
              0.0D,
              (copy & 2) != 0 ? depth - 0.25D : 0.0D);
          vertical(pose, height);
        } else if (translucent) {
          texture =
              GLASS;
          vertical(pose, height);
          // North and south panes stretch along X about x 0.1875. Example: width 2 gives a scale
          // of 1.625 / 0.625 = 2.6, ending at 1.8125. The south pane is first pushed out by depth
          // minus 1.
          if (bone.equals("pane_north") || bone.equals("pane_south")) {
            if (bone.equals("pane_south"))
              pose.translate(0.0D, 0.0D, depth - 1.0D);
            pose.translate(0.1875D, 0.0D, 0.0D);
            pose.scale(
                (float) ((width - 0.375D) / 0.625D),
                1.0F,
                1.0F);
            pose.translate(-0.1875D, 0.0D, 0.0D);
          } else {
            // East and west panes do the same along Z, and the east pane is first shifted by width
            // minus 1.
            if (bone.equals("pane_east"))
              pose.translate(width - 1.0D, 0.0D, 0.0D);
            pose.translate(0.0D, 0.0D, 0.1875D);
            pose.scale(
                1.0F,
                1.0F,
                (float) ((depth - 0.375D) / 0.625D));
            pose.translate(0.0D, 0.0D, -0.1875D);
          }
        } else if (bone.equals("panel")) {
          // Centres the one-block panel along X. Example: width 3 shifts it by 1.
          pose.translate((width - 1.0D) / 2.0D, 0.0D, 0.0D);
        } else if (bone.equals("liquid")) {
          // The liquid stays 0.1875 inside the walls and grows up from y 0.1625. Its scale is
          // (height - 0.3) × fill / 0.7, with fill clamped to 0..1. Example: height 1 at fill 0.5
          // gives 0.5.
          horizontal(pose, width, depth, 0.1875D);
          pose.translate(0.0D, 0.1625D, 0.0D);
          pose.scale(
              1.0F,
              (float)
                  ((height - 0.3D)
                      * Math.clamp(state.fill, 0.0D, 1.0D) / 0.7D),
              1.0F);
          pose.translate(0.0D, -0.1625D, 0.0D);
          // Water keeps the world light and takes a fixed tint. Lava is drawn full-bright and
          // untinted. Any other fluid reuses the water texture, tinted with state.color and drawn
          // full-bright.
          if (state.tankFluid.isSame(Fluids.WATER)) {
            texture =
                Identifier.withDefaultNamespace(
                    "textures/block/water_still.png");
            frames = 32;
            tint = 0xFF58A9F2;
          } else if (state.tankFluid.isSame(Fluids.LAVA)) {
            texture =
                Identifier.withDefaultNamespace(
                    "textures/block/lava_still.png");
            frames = 20;
            light = 0xF000F0;
          } else {
            texture =
                Identifier.withDefaultNamespace(
                    "textures/block/water_still.png");
            frames = 32;
            tint = state.color;
            light = 0xF000F0;
          }
          // The frame index is phase halved, truncated, then taken modulo frames. Example: phase
          // 45 with lava gives 22 % 20 = 2.
          offset = (float) ((int) (state.phase / 2.0D) % frames);
        }
        // The lambda can only capture effectively final locals, and texture, tint, light, frames
        // and offset were reassigned above.
        final var submittedTexture = texture;
        final var submittedTint = tint;
        final var submittedLight = light;
        final var submittedFrames = frames;
        final var submittedOffset = offset;
        final var vertices = mesh.v;
        queue.submitCustomGeometry(
            pose,
            translucent
                ? RenderTypes.entityTranslucent(submittedTexture)
                : RenderTypes.entityCutout(submittedTexture),
            (matrix, consumer) -> {
              // The mesh v coordinate is squeezed into one frame of the vertical strip. Example: v
              // 0.5 at offset 2 of 20 frames becomes 0.125.
              for (var j = 0; j < vertices.length; j += 8)
                consumer
                    .addVertex(
                        matrix,
                        vertices[j],
                        vertices[j + 1],
                        vertices[j + 2])
                    .setColor(submittedTint)
                    .setUv(
                        vertices[j + 3],
                        (vertices[j + 4] + submittedOffset)
                            / submittedFrames)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(submittedLight)
                    .setNormal(
                        matrix,
                        vertices[j + 5],
                        vertices[j + 6],
                        vertices[j + 7]);
            });
        // Each copy gets its own push and pop, so one bone's transforms never carry into the next.
        pose.popPose();
      }
    }
  }
}
