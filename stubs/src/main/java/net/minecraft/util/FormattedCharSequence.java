// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.util;

/** Text as a sequence of code points, each handed to a sink in order until the sink returns false. */
@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);
}
