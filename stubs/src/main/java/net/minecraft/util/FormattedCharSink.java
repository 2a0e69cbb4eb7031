// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSink {
    /** style: the character's style; the stand-in keeps none and passes null. Returns false to stop. */
    boolean accept(int index, Object style, int codePoint);
}
