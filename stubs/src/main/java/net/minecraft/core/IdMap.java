// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int getId(T value);

    T byId(int id);

    int size();
}
