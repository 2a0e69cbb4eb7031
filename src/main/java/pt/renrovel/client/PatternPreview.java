/*
 * Client-side helpers for showing a crafting pattern's result. result() resolves a stack to its
 * pattern's output; slots use it through extractLocal, the item model uses it when shift is held,
 * and a tooltip listener uses it. initialize() registers both the item model type and that
 * listener, so it is the one entry point to call at client startup.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.crafting.CraftingPattern;

/** Client-only pattern result rendering, tooltips and shift-driven item-model swap. */
public final class PatternPreview {
	// Left and right shift key codes
	public static boolean shiftDown() {
		return InputConstants.isKeyDown(225)
				|| InputConstants.isKeyDown(229);
	}

	/**
	 * Returns EMPTY when the stack holds no pattern, or when the result is itself an encoded
	 * pattern item, so such a pattern gets no preview.
	 */
	public static ItemStack result(ItemStack medium) {
		CraftingPattern p = Autocrafting.pattern(medium);
		if (p == null) return ItemStack.EMPTY;
		ItemStack result = p.result();
		return result.is(Autocrafting.ENCODED) ? ItemStack.EMPTY : result;
	}

	/** Draws the pattern's result item and a small marker inside the slot; false if there is no result. */
	public static boolean extractLocal(GuiGraphicsExtractor g, Font font, Slot slot, int seed) {
		ItemStack result = result(slot.getItem());
		if (result.isEmpty()) return false;
		// Draws the result item with the given seed, then the real stack's decorations on top,
		// then a small marker in the lower-left 6×5 corner to show the slot still holds a pattern.
		g.fakeItem(result, slot.x, slot.y, seed);
		g.itemDecorations(font, slot.getItem(), slot.x, slot.y);
		g.fill(slot.x, slot.y + 11, slot.x + 6, slot.y + 16, 0xFF0B202C);
		g.outline(slot.x, slot.y + 11, 6, 5, 0xFF44DEDB);
		g.fill(slot.x + 2, slot.y + 13, slot.x + 4, slot.y + 14, 0xFFB78BFF);
		return true;
	}

	public static void initialize() {
		PatternItemModel.initialize();
		ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
			CraftingPattern pattern = Autocrafting.pattern(stack);
			if (pattern == null) return;
			// Strips the two generic hint lines before the pattern-specific lines are added.
			lines.removeIf(c -> c.getContents() instanceof TranslatableContents t
					&& (t.getKey().equals("item.renrovel.encoded_pattern.hint")
					|| t.getKey().equals("gui.renrovel.nexus.pattern_hint")));
			ItemStack result = result(stack);
			// Inserts the result just below the name line, or at index 0 when the list is empty;
			// process kind and shift hint always go at the end.
			if (!result.isEmpty()) lines.add(Math.min(1, lines.size()),
					Component.translatable("gui.renrovel.pattern_preview.result",
							result.getCount(), result.getHoverName()).withStyle(ChatFormatting.AQUA));
			lines.add(Component.translatable("gui.renrovel.process." + pattern.kind())
					.withStyle(ChatFormatting.GRAY));
			lines.add(Component.translatable("gui.renrovel.pattern_preview.shift")
					.withStyle(ChatFormatting.DARK_GRAY));
		});
	}

	private PatternPreview() {
	}
}
