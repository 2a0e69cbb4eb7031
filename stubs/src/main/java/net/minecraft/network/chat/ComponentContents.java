// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();

    record Literal(String text) implements ComponentContents {
    }
}
