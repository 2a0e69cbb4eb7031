/*
 * Draws console text clipped to a pixel width, ending any cut text with an ellipsis. line fits one
 * row. wrap fills as many rows as the height allows and ellipsizes the last visible row when more
 * lines remain.
 */
package pt.renrovel.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ConsoleText {
	private ConsoleText() {}

	/**
	 * continued forces the ellipsis even when the value fits, marking that text goes on. A width
	 * narrower than the ellipsis itself yields an empty string.
	 */
	private static String fit(final Font font, final String value, final int width, final boolean continued) {
		if (!continued && font.width(value) <= width) return value;
		final String tail = "\u2026";
		if (width < font.width(tail)) return "";
		return font.plainSubstrByWidth(value, Math.max(0, width - font.width(tail))).stripTrailing() + tail;
	}

	public static void line(final GuiGraphicsExtractor g, final Font font, final Component value, final int x,
			final int y, final int width, final int colour) {
		g.text(font, fit(font, value.getString(), width, false), x, y, colour, false);
	}

	public static void wrap(final GuiGraphicsExtractor g, final Font font, final Component value, final int x,
			final int y, final int width, final int height, final int colour) {
		// Rows are lineHeight + 1 apart. For example, a lineHeight of 9 with a height of 29 gives
		// 1 + 20 / 10 = 3 rows, and a height below lineHeight gives none.
		final var rows = height < font.lineHeight ? 0 : 1 + (height - font.lineHeight) / (font.lineHeight + 1);
		final List<FormattedCharSequence> lines = font.split(value, width);
		for (int n = 0; n < Math.min(rows, lines.size()); n++) {
			final FormattedCharSequence line = lines.get(n);
			if (n == rows - 1 && n + 1 < lines.size()) g.text(font, fit(font, plain(line), width,
					true), x, y + n * (font.lineHeight + 1), colour, false);
			else g.text(font, line, x, y + n * (font.lineHeight + 1), colour, false);
		}
	}

	/**
	 * Collects code points with their styling dropped, because fit measures and cuts plain
	 * strings.
	 */
	private static String plain(final FormattedCharSequence value) {
		final StringBuilder text = new StringBuilder();
		value.accept((i, s, c) -> {
			text.appendCodePoint(c);
			return true;
		});
		return text.toString();
	}
}
