// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.nbt;

/** One NBT value: CompoundTag, ListTag, StringTag or NumericTag. */
public interface Tag {
    Tag copy();
}
