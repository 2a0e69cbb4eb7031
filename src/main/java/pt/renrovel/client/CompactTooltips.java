/*
 * Shows a hover tooltip after a short delay, or a longer detail text at once while shift is held.
 * Callers pass a key naming the hovered element on every frame; a new key restarts the timer.
 * reset clears the key so the next show starts the delay again.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Small disclosure pattern: a summary on hover, the full detail while shift is held. */
public final class CompactTooltips {
	private String hovered = "";
	private long since;

	public void reset() {
		hovered = "";
	}

	public boolean show(final String key, final GuiGraphicsExtractor g, final Font font, final Component summary,
								 final Component detail, final int x, final int y) {
		final long now = System.nanoTime();
		if (!hovered.equals(key)) {
			hovered = key;
			since = now;
		}
		// Left and right shift.
		final boolean expanded = InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
		// A summary waits for 350 ms of hover on the same key, while shift skips the wait.
		// Returning false tells the caller that no tooltip was set.
		if (!expanded && now - since < 350_000_000L) return false;
		final ArrayList<FormattedCharSequence> lines = new ArrayList<>();
		lines.addAll(font.split(expanded ? detail : summary, expanded ? 230 : 170));
		// The shift hint is appended only to the summary, which wraps at 170 px against 230 px for
		// the detail.
		if (!expanded) lines.addAll(font.split(Component.translatable("gui.renrovel.help.shift").withStyle(ChatFormatting.GRAY),
				170));
		g.setTooltipForNextFrame(font, lines, x, y);
		return true;
	}
}
