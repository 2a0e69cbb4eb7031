/*
 * Item model for encoded patterns that, in GUI rendering while shift is held, draws the pattern's
 * result item instead of its own base model. initialize() registers the Unbaked type under the
 * encoded_pattern id; its codec reads a nested base model from the "base" field, and baking wraps
 * the baked base. update() picks between the base model and the result's layers for each render.
 */
package pt.renrovel.client;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;

import pt.renrovel.RenroVel;

/** Encoded pattern item model that shows the pattern's result in GUIs while shift is held. */
public final class PatternItemModel implements ItemModel {
	private final ItemModel base;

	private PatternItemModel(ItemModel base) {
		this.base = base;
	}

	public static void initialize() {
		ItemModels.ID_MAPPER.put(RenroVel.id("encoded_pattern"), Unbaked.MAP_CODEC);
	}

	@Override public void update(ItemStackRenderState state, ItemStack stack,
			ItemModelResolver resolver, ItemDisplayContext context, ClientLevel level,
			ItemOwner owner, int seed) {
		// The swap applies only in the GUI context; world and hand renders always use the base
		// model.
		ItemStack result = context == ItemDisplayContext.GUI && PatternPreview.shiftDown() ? PatternPreview.result(stack) : ItemStack.EMPTY;
		// The model and the swap flag both go into the render state's identity, so a swapped
		// render and a normal render of the same stack are told apart.
		state.appendModelIdentityElement(this);
		state.appendModelIdentityElement(!result.isEmpty());
		if (result.isEmpty()) base.update(state, stack, resolver, context, level, owner, seed);
		else resolver.appendItemLayers(state, result, context, level, owner, seed);
	}

	public record Unbaked(ItemModel.Unbaked base) implements ItemModel.Unbaked {
		public static final MapCodec<Unbaked> MAP_CODEC = ItemModels.CODEC
				.fieldOf("base").xmap(Unbaked::new, Unbaked::base);
		@Override public MapCodec<? extends ItemModel.Unbaked> type() {
			return MAP_CODEC;
		}

		@Override public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transform) {
			return new PatternItemModel(base.bake(context, transform));
		}

		@Override public void resolveDependencies(ResolvableModel.Resolver resolver) {
			base.resolveDependencies(resolver);
		}
	}
}
