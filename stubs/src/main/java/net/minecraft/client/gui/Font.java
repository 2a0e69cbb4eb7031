// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Every character is CHAR_WIDTH pixels wide, so widths, cuts and wraps are exact and repeatable. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Minecraft sums each glyph's own advance, so real widths differ from this fixed count.
     */
    public int width(String text) { return text.codePointCount(0, text.length()) * CHAR_WIDTH; }

    public int width(Component text) { return width(text.getString()); }

    /** The longest start of text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Breaks the text at spaces (and inside words longer than a line) into lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (width(next) <= maxWidth) { line = next; continue; }
                if (!line.isEmpty()) lines.add(sequence(line));
                while (width(word) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = plainSubstrByWidth(word, maxWidth);
                    lines.add(sequence(head));
                    word = word.substring(head.length());
                }
                line = word;
            }
            lines.add(sequence(line));
        }
        return lines;
    }

    private static FormattedCharSequence sequence(String text) {
        return sink -> {
            for (int i = 0, index = 0; i < text.length(); index++) {
                int codePoint = text.codePointAt(i);
                // Every character is passed with a null style here, while Minecraft passes each
                // character's Style.
                if (!sink.accept(index, null, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }
}
