// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public StringTag copy() { return this; }
    /**
     * Adds quotes without escaping, where Minecraft's SNBT form escapes quotes inside.
     */
    @Override public String toString() { return '"' + value + '"'; }
}
