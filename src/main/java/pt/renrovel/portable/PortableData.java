/*
 * Keeps portable terminal state in the item's custom data under a "quantum_terminal" compound: a
 * UUID id, a binding of dimension, packed position and terminal UUID, and a "range" module stack.
 * Readers work on a copy of that compound, and writers re-read it, edit keys and put the whole
 * compound back, so untouched keys survive. A missing or malformed id reads as null, a bad binding
 * as an empty Optional, and a missing module as the empty stack. The module decides the mode that
 * inRange uses.
 */
package pt.renrovel.portable;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

public final class PortableData {
	public record Binding(ResourceKey<Level> dimension, BlockPos pos, UUID terminal) {}

	/**
	 * copyTag returns a copy, so edits reach the item only through write.
	 */
	private static CompoundTag data(ItemStack stack) {
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
			.copyTag().getCompoundOrEmpty("quantum_terminal");
	}

	private static void write(ItemStack stack, CompoundTag data) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put("quantum_terminal", data));
	}

	public static UUID id(ItemStack stack) {
		try {
			// A missing or malformed id makes fromString throw, which is mapped to null.
			return UUID.fromString(data(stack).getStringOr("id", ""));
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	public static UUID ensureId(ItemStack stack) {
		UUID id = id(stack);
		if (id == null) {
			id = UUID.randomUUID();
			CompoundTag data = data(stack);
			data.putString("id", id.toString());
			write(stack, data);
		}
		return id;
	}

	public static Optional<Binding> binding(ItemStack stack) {
		CompoundTag data = data(stack);
		try {
			ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
				Identifier.parse(data.getStringOr("dimension", "")));
			BlockPos pos = BlockPos.of(data.getLongOr("position", 0));
			// A terminal value that is not a valid UUID throws here and yields an empty binding.
			return Optional.of(new Binding(dim, pos, UUID.fromString(data.getStringOr("terminal", ""))));
		} catch (IllegalArgumentException ignored) {
			return Optional.empty();
		}
	}

	public static void bind(ItemStack stack, Level level, BlockPos pos, UUID terminal) {
		// Guarantees a bound item always has an id; data is read after this because ensureId may
		// have just written it.
		ensureId(stack);
		CompoundTag data = data(stack);
		data.putString("dimension", level.dimension().identifier().toString());
		data.putLong("position", pos.asLong());
		data.putString("terminal", terminal.toString());
		write(stack, data);
	}

	public static void clearBinding(ItemStack stack) {
		CompoundTag data = data(stack);
		for (String key : List.of("dimension", "position", "terminal")) data.remove(key);
		write(stack, data);
	}

	public static ItemStack module(ItemStack stack, Level level) {
		// Registry-aware read of the stored stack; reading problems are discarded and give the
		// empty stack.
		return TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data(stack))
			.read("range", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
	}

	public static void module(ItemStack stack, Level level, ItemStack module) {
		CompoundTag data = data(stack);
		RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
		// Stores at most one item; an encoding failure throws from getOrThrow.
		data.put("range", ItemStack.OPTIONAL_CODEC.encodeStart(ops, module.isEmpty() ? ItemStack.EMPTY : module.copyWithCount(1)).getOrThrow());
		write(stack, data);
	}

	public static int mode(ItemStack stack, Level level) {
		ItemStack module = module(stack, level);
		// Example: an interdimensional module gives 2, a planetary one 1, none or anything else 0.
		return module.is(PortableTerminals.INTERDIMENSIONAL) ? 2
			: module.is(PortableTerminals.PLANETARY) ? 1 : 0;
	}

	// Mode 0 reaches 64 blocks, mode 1 the whole dimension, mode 2 everywhere
	public static boolean inRange(Binding binding, Level playerLevel, Vec3 player, int mode) {
		// 4096 is 64 squared, compared with the squared distance to the block centre; at 60
		// blocks, 3600 is within 4096 and so in range.
		return mode >= 2 || playerLevel.dimension().equals(binding.dimension())
			&& (mode == 1 || player.distanceToSqr(Vec3.atCenterOf(binding.pos())) <= 4096);
	}

	private PortableData() {}
}
