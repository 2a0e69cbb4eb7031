/*
 * Renders the teleporter block entity from meshes and keyframe clips that the constructor loads
 * from a geometry JSON. extractRenderState copies the block entity's assembly, activation,
 * closing, pulse, game time and facing into a State each frame. submit turns the model to the
 * facing and draws each mesh. Before drawing, it animates the mesh about its pivot with the clip
 * that the state selects. Clips map a clip name to bone names to channel tracks, and each track
 * linearly interpolates keys of the form [time, x, y, z].
 */
package pt.renrovel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import pt.renrovel.teleporter.TeleporterBlockEntity;
import pt.renrovel.teleporter.TeleporterLayout;

public final class TeleporterRenderer
    implements BlockEntityRenderer<
        TeleporterBlockEntity, TeleporterRenderer.State> {
  private static final Identifier ATLAS =
      RenroVel.id(
          "textures/block/quantum_teleporter.png");

  /**
   * When field is true the mesh is drawn full-bright, animated by the portal clips once assembled,
   * and hidden while the portal is inactive. The pivot is the point about which the tracks
   * transform the mesh. The vertices use eight floats each: position, UV, normal.
   */
  private record Mesh(
      String bone, boolean field, float[] pivot, float[] vertices) {}

  /**
   * After construction keys holds at least two entries, each [time, x, y, z]. Time is in the unit
   * of the value passed to apply.
   */
  private record Track(String channel, float[][] keys) {
    /**
     * Finds the first segment whose end key is not before ticks, stopping at the last segment,
     * then blends its two keys. Example: keys at 0, 1 and 2 with ticks 1.5 use keys 1 and 2 with
     * amount 0.5. Clamping holds the first or last values outside the key range. The 0.0001 floor
     * avoids dividing by zero when two key times are equal.
     */
    void apply(PoseStack pose, float ticks) {
      var end = 1;
      while (end < keys.length - 1 && ticks > keys[end][0]) end++;
      var from = keys[end - 1];
      var to = keys[end];
      var amount =
          Math.clamp(
              (ticks - from[0])
                  / Math.max(0.0001F, to[0] - from[0]),
              0F,
              1F);
      var x = from[1] + amount * (to[1] - from[1]);
      var y = from[2] + amount * (to[2] - from[2]);
      var z = from[3] + amount * (to[3] - from[3]);
      switch (channel) {
        // Positions are stored in sixteenths of a block.
        case "position" -> pose.translate(
                x / 16F,
                y / 16F,
                z / 16F);
        // Rotation angles are in degrees and are applied in Z, Y, X order.
        case "rotation" -> {
          pose.rotateDegrees(Axis.ZP, z);
          pose.rotateDegrees(Axis.YP, y);
          pose.rotateDegrees(Axis.XP, x);
        }
        case "scale" -> pose.scale(x, y, z);
        default -> throw new IllegalArgumentException(
            "Unknown portal animation channel "
                + channel);
      }
    }
  }

  private final List<Mesh> meshes;
  /**
   * Holds clip name, then bone name, then that bone's tracks in JSON order. A bone with no entry
   * in a clip is left still by animate.
   */
  private final Map<String, Map<String, List<Track>>> clips =
      new HashMap<>();

  /**
   * Holds per-frame copies of block entity data. yaw is in degrees. clock is the game time within
   * a 240-tick cycle plus the partial tick.
   */
  public static final class State extends BlockEntityRenderState {
    boolean visible, closing;
    int yaw, assembly, activation;
    float clock, pulse;
  }

  public TeleporterRenderer(
      BlockEntityRendererProvider.Context context) {
    List<Mesh> loaded = new ArrayList<>();
    try (
        var reader =
            Minecraft.getInstance()
                .getResourceManager()
                .getResourceOrThrow(
                    RenroVel.id(
                        "geometry/quantum_teleporter.json"))
                .openAsReader()) {
      var root = JsonParser.parseReader(reader).getAsJsonObject();
      for (var element : root.getAsJsonArray("groups")) {
        var group = element.getAsJsonObject();
        loaded.add(
            new Mesh(
                group.get("bone").getAsString(),
                group.get("glow").getAsBoolean(),
                floats(group.getAsJsonArray("pivot")),
                floats(group.getAsJsonArray("vertices"))));
      }
      // Each channel key of a bone becomes one Track.
      for (var entry :
          root.getAsJsonObject("clips").entrySet()) {
        Map<String, List<Track>> bones = new HashMap<>();
        for (var boneEntry : entry.getValue()
            .getAsJsonObject()
            .entrySet()) {
          List<Track> tracks = new ArrayList<>();
          for (var channel :
              boneEntry.getValue().getAsJsonObject().entrySet()) {
            var source = channel.getValue().getAsJsonArray();
            var keys = new float[source.size()][];
            for (var i = 0; i < keys.length; i++)
              keys[i] = floats(source.get(i).getAsJsonArray());
            // A lone key is doubled, so apply always has a segment and holds that key's value.
            if (keys.length == 1) keys = new float[][] {keys[0], keys[0]};
            tracks.add(new Track(channel.getKey(), keys));
          }
          bones.put(boneEntry.getKey(), List.copyOf(tracks));
        }
        clips.put(entry.getKey(), Map.copyOf(bones));
      }
    } catch (Exception error) {
      // Any parse failure aborts construction, so no renderer exists with a partial model.
      throw new IllegalStateException(
          "Invalid Quantum Teleporter model", error);
    }
    meshes = List.copyOf(loaded);
  }

  private static float[] floats(JsonArray source) {
    var values = new float[source.size()];
    for (var i = 0; i < values.length; i++)
      values[i] = source.get(i).getAsFloat();
    return values;
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public void extractRenderState(
      TeleporterBlockEntity portal,
      State state,
      float partial,
      Vec3 camera,
      ModelFeatureRenderer.CrumblingOverlay crumble) {
    BlockEntityRenderer.super.extractRenderState(
        portal, state, partial, camera, crumble);
    state.assembly = portal.assembly();
    // The model shows only once assembly has started on a valid teleporter or a return gateway.
    state.visible =
        (portal.valid() || portal.returnGateway()) && state.assembly > 0;
    state.activation = portal.activation();
    state.closing = portal.closing();
    state.pulse = portal.clientPulse(partial);
    // The clock wraps every 240 ticks. Without a level it stays at 0.
    state.clock =
        portal.getLevel() == null
            ? 0.0F
            : portal.getLevel().getGameTime() % 240L + partial;
    // North and any other facing map to 0 degrees.
    state.yaw =
        switch (portal.facing()) {
          case EAST -> 90;
          case SOUTH -> 180;
          case WEST -> 270;
          default -> 0;
        };
  }

  /**
   * Moves to the pivot, applies every track for this bone, then moves back, so rotation and scale
   * act about the pivot.
   */
  private void animate(
      PoseStack pose, Mesh mesh, String clip, float time) {
    var tracks = clips.get(clip).get(mesh.bone());
    if (tracks == null) return;
    var pivot = mesh.pivot();
    pose.translate(pivot[0], pivot[1], pivot[2]);
    for (var track : tracks) track.apply(pose, time);
    pose.translate(-pivot[0], -pivot[1], -pivot[2]);
  }

  @Override
  public void submit(
      State state,
      PoseStack pose,
      SubmitNodeCollector queue,
      CameraRenderState camera) {
    if (!state.visible) return;
    // active is the activation fraction. Example: an activation of 60 gives 0.5.
    var assembling = state.assembly < TeleporterLayout.ASSEMBLY_TICKS;
    var active = state.activation / 120F;
    pose.pushPose();
    // The yaw turns the model about the block centre, and the model origin then sits 4.5 blocks
    // along -X and half a block along -Z in that turned frame.
    pose.translate(0.5D, 0.0D, 0.5D);
    pose.rotateDegrees(Axis.YP, -state.yaw);
    pose.translate(-4.5D, 0.0D, -0.5D);
    for (var mesh : meshes) {
      // Once assembly is complete, field meshes are skipped while activation is zero.
      if (mesh.field() && !assembling && active == 0.0F) continue;
      pose.pushPose();
      // During assembly every mesh plays only the assembly clip, with time taken from assembly /
      // 20.
      if (assembling) {
        animate(pose, mesh, "assembly", state.assembly / 20F);
      } else if (mesh.field()) {
        // The field clips stack in one pose. Idle always runs, and shutdown runs from 0 up to 2 as
        // activation falls. Otherwise activation runs while below full. Example: active 0.5 gives
        // time 1.5. A pulse of 20 gives teleport_pulse time 0.
        animate(pose, mesh, "portal_idle", state.clock / 20F);
        if (state.closing) {
          animate(
              pose, mesh, "shutdown", (1F - active) * 2F);
        } else if (active < 1.0F) {
          animate(pose, mesh, "activation", active * 3F);
        }
        if (state.pulse > 0.0F) {
          animate(
              pose,
              mesh,
              "teleport_pulse",
              1.0F - state.pulse / 20F);
        }
      }
      var vertices = mesh.vertices();
      // Field meshes are full-bright. Only event_horizon is drawn translucent, with partial alpha.
      var light = mesh.field() ? 0xF000F0 : state.lightCoords;
      var layer =
          mesh.bone().equals("event_horizon")
              ? RenderTypes.entityTranslucent(ATLAS)
              : RenderTypes.entityCutout(ATLAS);
      var color =
          mesh.bone().equals("event_horizon")
                  ? 0xCCFFFFFF
                  : -1;
      queue.submitCustomGeometry(
          pose,
          layer,
          (matrix, consumer) -> {
            for (var j = 0; j < vertices.length; j += 8)
              consumer
                  .addVertex(
                      matrix,
                      vertices[j],
                      vertices[j + 1],
                      vertices[j + 2])
                  .setColor(color)
                  .setUv(vertices[j + 3], vertices[j + 4])
                  .setOverlay(OverlayTexture.NO_OVERLAY)
                  .setLight(light)
                  .setNormal(
                      matrix,
                      vertices[j + 5],
                      vertices[j + 6],
                      vertices[j + 7]);
          });
      pose.popPose();
    }
    pose.popPose();
  }

  @Override
  public boolean shouldRenderOffScreen() {
    return true;
  }

  @Override
  public int getViewDistance() {
    // The renderer stays visible up to 96 blocks away.
    return 96;
  }
}
