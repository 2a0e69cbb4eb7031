// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.util;

/** Where decoding problems go; DISCARDING drops them. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
