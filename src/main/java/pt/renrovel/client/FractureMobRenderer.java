/*
 * Renders fracture mobs with one humanoid model whose geometry is read from a JSON resource when
 * the renderer is built. Every form has its own cubes under each bone, plus its own texture and
 * glow layer. `extractRenderState` copies the mob's form and aggression into `State`. Texture and
 * glow lookups index their arrays by `form.ordinal()`, and `setupAnim` shows only the current
 * form's cubes and adds form-specific pose offsets. `initialize` registers the renderer for the
 * incursion entity type.
 */
package pt.renrovel.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import pt.renrovel.RenroVel;
import pt.renrovel.lore.FractureForm;
import pt.renrovel.lore.FractureIntruder;
import pt.renrovel.lore.IncursionEvents;

public final class FractureMobRenderer
        extends HumanoidMobRenderer<FractureIntruder, FractureMobRenderer.State, FractureMobRenderer.Model> {
    /**
     * `TEXTURES`, `GLOW_LAYERS` and the per-form model children are all built in `FORMS` order, so
     * indexing by ordinal picks the matching entry.
     */
    private static final FractureForm[] FORMS = FractureForm.values();
    /**
     * These names are the humanoid base model's parts; each becomes a pivot node in `bake` that
     * holds one child per form.
     */
    private static final String[] BONES = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    private static final Identifier[] TEXTURES = Arrays.stream(FORMS)
            .map(form -> RenroVel.id("textures/entity/fracture/" + form.id() + ".png"))
            .toArray(Identifier[]::new);
    /**
     * Each glow texture shares the form's id with a `_glow` suffix and is drawn with the eyes
     * render type.
     */
    private static final RenderType[] GLOW_LAYERS = Arrays.stream(FORMS)
            .map(form -> RenderTypes.eyes(
                    RenroVel.id("textures/entity/fracture/" + form.id() + "_glow.png")))
            .toArray(RenderType[]::new);

    static final class State extends ZombieRenderState {
        /**
         * Defaults to `INTRUDER` until `extractRenderState` copies the real form.
         */
        FractureForm form = FractureForm.INTRUDER;
    }

    FractureMobRenderer(EntityRendererProvider.Context context) {
        // The model is baked from the resource here, so a missing or malformed file makes renderer
        // construction fail. The last argument is the shadow radius.
        super(context, Model.bake(), 0.43F);
        // The glow pass reuses the parent model, so the same form visibility and pose apply.
        // `order(1)` queues it after the base model.
        addLayer(new RenderLayer<>(this) {
            @Override
            public void submit(PoseStack pose, SubmitNodeCollector queue, int light, State state,
                    float yaw, float pitch) {
                if (!state.isInvisible) {
                    queue.order(1).submitModel(getParentModel(), state, pose,
                            GLOW_LAYERS[state.form.ordinal()], light,
                            OverlayTexture.NO_OVERLAY, state.outlineColor);
                }
            }
        });
    }

    static void initialize() {
        EntityRenderers.register(IncursionEvents.TYPE, FractureMobRenderer::new);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public Identifier getTextureLocation(State state) {
        return TEXTURES[state.form.ordinal()];
    }

    @Override
    public void extractRenderState(FractureIntruder mob, State state, float delta) {
        super.extractRenderState(mob, state, delta);
        state.form = mob.form();
        // `isAggressive` is copied explicitly because `setupAnim` tests it for the intruder's idle
        // head tilt.
        state.isAggressive = mob.isAggressive();
    }

    static final class Model extends HumanoidModel<State> {
        private final ModelPart root;

        private Model(ModelPart root) {
            super(root);
            this.root = root;
        }

        /**
         * Expects `pivots` mapping each bone to an x, y, z offset; `forms` mapping each form id to
         * boxes with `bone`, `uv`, `lo`, `size` and `name`; and a square `texture_size`. Any I/O
         * error or missing or mistyped field surfaces as an `IOException` or `RuntimeException`,
         * which is wrapped into `IllegalStateException`.
         */
        static Model bake() {
            try {
                try (var in = Minecraft.getInstance().getResourceManager()
                        .getResourceOrThrow(RenroVel.id("geometry/fracture_mobs.json"))
                        .openAsReader()) {
                    var json = JsonParser.parseReader(in).getAsJsonObject();
                    var mesh = new MeshDefinition();
                    var root = mesh.getRoot();

                    for (String bone : BONES) {
                        var offsetValues = json.getAsJsonObject("pivots").getAsJsonArray(bone);
                        var node = root.addOrReplaceChild(bone, CubeListBuilder.create(),
                                PartPose.offset(offsetValues.get(0).getAsFloat(),
                                        offsetValues.get(1).getAsFloat(),
                                        offsetValues.get(2).getAsFloat()));
                        if (bone.equals("head")) {
                            // An empty hat child is added under head so the humanoid base model
                            // finds a part by that name.
                            node.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
                        }

                        // Every form gets a child under every bone. If a form has no boxes for a
                        // bone, the child is empty, so `getChild` in `setupAnim` never misses.
                        for (FractureForm form : FORMS) {
                            var cubes = CubeListBuilder.create();
                            var boxes = json.getAsJsonObject("forms").getAsJsonArray(form.id());
                            for (var value : boxes) {
                                var box = value.getAsJsonObject();
                                // Each form's full box list is scanned once per bone, and only
                                // boxes for the current bone are kept.
                                if (!box.get("bone").getAsString().equals(bone)) continue;
                                var uv = box.getAsJsonArray("uv");
                                var lo = box.getAsJsonArray("lo");
                                var size = box.getAsJsonArray("size");
                                cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
                                        .addBox(box.get("name").getAsString(),
                                                lo.get(0).getAsFloat(), lo.get(1).getAsFloat(), lo.get(2).getAsFloat(),
                                                size.get(0).getAsFloat(), size.get(1).getAsFloat(), size.get(2).getAsFloat(),
                                                CubeDeformation.NONE);
                            }
                            node.addOrReplaceChild(form.id(), cubes, PartPose.ZERO);
                        }
                    }
                    // The single value serves as both texture width and height.
                    int texture = json.get("texture_size").getAsInt();
                    return new Model(LayerDefinition.create(mesh, texture, texture).bakeRoot());
                }
            } catch (IOException | RuntimeException error) {
                throw new IllegalStateException("Unable to load fracture mob models", error);
            }
        }

        @Override
        public void setupAnim(State state) {
            super.setupAnim(state);
            // All forms share one model instance, so visibility is reset on every frame; otherwise
            // a previous mob's form could stay shown.
            for (String bone : BONES) for (FractureForm form : FORMS) {
                this.root.getChild(bone).getChild(form.id()).visible = state.form == form;
            }
            // These run after `super.setupAnim`, so they add radian offsets to the standard
            // humanoid pose instead of replacing it. Only the intruder's tilt depends on
            // aggression, and it applies only when the mob is not aggressive.
            if (state.form == FractureForm.CORRUPTED) {
                this.rightArm.xRot -= 0.28F;
                this.rightArm.zRot += 0.13F;
                this.head.zRot += 0.09F;
            } else if (state.form == FractureForm.SENTINEL) {
                this.rightArm.zRot += 0.12F;
                this.leftArm.zRot -= 0.12F;
            } else if (state.form == FractureForm.ECHO) {
                this.rightArm.zRot += 0.13F;
                this.leftArm.zRot -= 0.13F;
            } else if (state.form == FractureForm.SURVEYOR) {
                this.leftArm.xRot -= 0.28F;
            } else if (state.form == FractureForm.INTRUDER && !state.isAggressive) {
                this.head.zRot -= 0.07F;
            }
        }
    }
}
