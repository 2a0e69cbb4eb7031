/*
 * Draws QuantumResident entities with three models baked from the same geometry. The base model
 * uses the main texture, and two extra layers, glow and badge, draw the emissive parts with a
 * second texture at full brightness. extractRenderState copies the job's style, a badge colour,
 * the trading flag and unhappiness into State, which the model and both layers read while drawing.
 * initialize registers this renderer and a tooltip hook that rewraps the lore of tagged items.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import pt.renrovel.RenroVel;
import pt.renrovel.residents.QuantumResident;
import pt.renrovel.residents.QuantumResidents;

public final class ResidentRenderer extends MobRenderer<QuantumResident, ResidentRenderer.State, ResidentModel> {
	private static final Identifier TEXTURE = RenroVel.id("textures/entity/quantum_residents.png");
	private static final Identifier GLOW = RenroVel.id("textures/entity/quantum_residents_glow.png");
	/**
	 * ARGB colours indexed by entity.job().ordinal(), so entries follow the job constants in
	 * declaration order.
	 */
	private static final int[] BADGES = {0xFF35D3E3, 0xFF4AA6EE, 0xFFB66BEF, 0xFF6BD796, 0xFFE4B262};

	/**
	 * Per-frame snapshot: style picks the visible cube set, badge is the ARGB tint for the badge
	 * layer, and trading turns on the head nod.
	 */
	public static class State extends VillagerRenderState {
		public int style;
		public int badge;
		public boolean trading;
	}

	public ResidentRenderer(EntityRendererProvider.Context context) {
		super(context, ResidentModel.bake("base"), 0.45F);
		// Layers are added glow first, then badge, and both are drawn over the base model.
		addLayer(new Glow(this, ResidentModel.bake("glow"), false));
		addLayer(new Glow(this, ResidentModel.bake("badge"), true));
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public Identifier getTextureLocation(State state) {
		return TEXTURE;
	}

	@Override
	public void extractRenderState(QuantumResident entity, State state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		state.style = entity.job().style;
		state.badge = BADGES[entity.job().ordinal()];
		state.trading = entity.isTrading();
		// Any positive unhappy counter marks the resident as unhappy.
		state.isUnhappy = entity.getUnhappyCounter() > 0;
	}

	public static void initialize() {
		EntityRenderers.register(QuantumResidents.TYPE, ResidentRenderer::new);
		ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
			CustomData data = stack.get(DataComponents.CUSTOM_DATA);
			ItemLore lore = stack.get(DataComponents.LORE);
			// Only items that carry both lore and custom data containing a quantum_record key are
			// changed; every other tooltip is left as it is.
			if (data == null || lore == null || !data.copyTag().contains("quantum_record"))
				return;
			// Lines are compared as plain strings, so any tooltip line whose text equals a lore
			// line is removed, not only the lore entries themselves.
			List<String> original = lore.lines().stream().map(Component::getString).toList();
			lines.removeIf(tooltipLine -> original.contains(tooltipLine.getString()));
			Font font = Minecraft.getInstance().font;
			for (Component component : lore.lines()) {
				String line = "";
				// Greedy wrap at 220 pixels. Suppose "alpha beta" is 200 px and "alpha beta gamma"
				// is 230 px: "alpha beta" is emitted and "gamma" starts the next line. Because the
				// check requires a non-empty line, a single word wider than 220 px still gets a
				// line of its own.
				for (String word : component.getString().split(" ")) {
					String next = line.isEmpty() ? word : line + " " + word;
					if (!line.isEmpty() && font.width(next) > 220) {
						// Rebuilt lines carry plain text in gray, so any styling on the original
						// lore is not kept.
						lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
						line = word;
					} else {
						line = next;
					}
				}
				// Flushes the last partial line; a lore entry with no text adds nothing.
				if (!line.isEmpty())
					lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
			}
		});
	}

	/**
	 * Draws one extra baked model over the resident at full brightness. The badge flag selects the
	 * job colour as tint; otherwise the tint is opaque white.
	 */
	private static final class Glow extends RenderLayer<State, ResidentModel> {
		private final ResidentModel glow;
		private final boolean badge;

		private Glow(ResidentRenderer parent, ResidentModel glow, boolean badge) {
			super(parent);
			this.glow = glow;
			this.badge = badge;
		}

		@Override
		public void submit(PoseStack pose, SubmitNodeCollector queue, int light, State state, float yaw, float pitch) {
			// Invisible residents get no emissive overlay either.
			if (state.isInvisible)
				return;
			// 0xF000F0 is the packed full-bright light value, so these parts ignore world
			// lighting.
			renderColoredCutoutModel(glow, GLOW, pose, queue, 0xF000F0, state, badge ? state.badge : 0xFFFFFFFF, badge ? 2 : 1);
		}
	}
}
