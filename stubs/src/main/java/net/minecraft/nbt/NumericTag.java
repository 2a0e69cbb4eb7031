// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.nbt;

/** A number tag; the boxed type (Byte for booleans, Integer, Long, Float, Double...) is its NBT type. */
public record NumericTag(Number value) implements Tag {
    public NumericTag copy() { return this; }
    /**
     * Prints the bare number, where Minecraft's numeric tags print SNBT with a type suffix such as
     * 1b or 5L.
     */
    @Override public String toString() { return String.valueOf(value); }
}
