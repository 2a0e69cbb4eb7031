/*
 * Builds a villager-shaped model from a JSON geometry resource and chooses, on every frame, which
 * of its cube sets is drawn. bake creates one root child per bone at the pivot read from JSON.
 * Under each bone it adds three children, style0 to style2, each holding only the cubes whose bone
 * and style match and that pass the layer filter. setupAnim then shows only the child matching the
 * render state's style and adds small sways. Baking the same JSON under different layer names
 * gives models with an identical bone layout that differ only in which cubes they contain.
 */
package pt.renrovel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;

import pt.renrovel.RenroVel;

public final class ResidentModel extends VillagerModel {
	/**
	 * bake and setupAnim both walk this list, so every name here becomes a root child with three
	 * style children, and setupAnim's getChild calls depend on that.
	 */
	private static final String[] BONES = {"head", "body", "arms", "right_leg", "left_leg"};
	private final ModelPart root;

	private ResidentModel(ModelPart root) {
		super(root);
		this.root = root;
	}

	public static ResidentModel bake(String layer) {
		// The resource is opened and parsed again on every call, once per layer.
		try (BufferedReader in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(RenroVel.id("geometry/quantum_residents.json")).openAsReader()) {
			JsonObject data = JsonParser.parseReader(in).getAsJsonObject();
			JsonArray parts = data.getAsJsonArray("parts");
			MeshDefinition mesh = new MeshDefinition();
			PartDefinition root = mesh.getRoot();
			for (String bone : BONES) {
				JsonArray pivot = data.getAsJsonObject("pivots").getAsJsonArray(bone);
				// The pivot array is read as x, y, z, and only the arms get a fixed X tilt of
				// -0.75 radians.
				PartDefinition node = root.addOrReplaceChild(bone, CubeListBuilder.create(), PartPose.offsetAndRotation(pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat(), bone.equals("arms") ? -0.75F : 0F, 0F, 0F));
				// All three style children are created even when no cube matches, so setupAnim can
				// always find style0 to style2.
				for (int style = 0; style < 3; style++) {
					CubeListBuilder cubes = CubeListBuilder.create();
					for (JsonElement raw : parts) {
						JsonObject part = raw.getAsJsonObject();
						if (!part.get("bone").getAsString().equals(bone) || part.get("style").getAsInt() != style)
							continue;
						boolean badge = part.get("name").getAsString().equals("profession_badge");
						boolean glow = part.get("glow").getAsBoolean();
						// "glow" keeps glowing parts other than the badge, and "badge" keeps only
						// the badge whether it glows or not. Any other name, such as "base", keeps
						// every part. For example, a glowing part named profession_badge is kept
						// by "badge" and "base" but dropped by "glow".
						if ((layer.equals("glow") && (!glow || badge)) || (layer.equals("badge") && !badge))
							continue;
						JsonArray lo = part.getAsJsonArray("lo"), size = part.getAsJsonArray("size"), uv = part.getAsJsonArray("uv");
						cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
								.addBox(part.get("name").getAsString(), lo.get(0).getAsFloat(), lo.get(1).getAsFloat(), lo.get(2).getAsFloat(), size.get(0).getAsFloat(), size.get(1).getAsFloat(), size.get(2).getAsFloat(), new CubeDeformation(part.get("inflate").getAsFloat()));
					}
					node.addOrReplaceChild("style" + style, cubes, PartPose.ZERO);
				}
			}
			// The texture is treated as square, with this value used for both width and height.
			int size = data.get("texture_size").getAsInt();
			return new ResidentModel(LayerDefinition.create(mesh, size, size).bakeRoot());
		} catch (IOException | RuntimeException error) {
			// Read errors and malformed data, such as a missing key or a wrong JSON type, all
			// surface as one IllegalStateException.
			throw new IllegalStateException("Unable to bake quantum residents", error);
		}
	}

	@Override
	public void setupAnim(VillagerRenderState state) {
		super.setupAnim(state);
		// Any state that is not a ResidentRenderer.State falls back to style 0.
		int style = state instanceof ResidentRenderer.State residentState ? residentState.style : 0;
		// Exactly one style child per bone is visible; the others are hidden, not removed.
		for (String bone : BONES)
			for (int i = 0; i < 3; i++)
				root.getChild(bone).getChild("style" + i).visible = i == style;
		// Assigns rather than adds, replacing any body pitch set by super with a slow sway of
		// 0.007 radians and a period of about 97 ticks (2π/0.065).
		root.getChild("body").xRot = (float) Math.sin(state.ageInTicks * 0.065D) * 0.007F;
		// While trading, a nod of up to 0.025 radians with a period of about 57 ticks is added on
		// top of the head pitch set by super.
		if (state instanceof ResidentRenderer.State tradingState && tradingState.trading)
			root.getChild("head").xRot += (float) Math.sin(state.ageInTicks * 0.11D) * 0.025F;
	}
}
