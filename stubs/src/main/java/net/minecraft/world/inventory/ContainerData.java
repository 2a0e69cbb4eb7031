// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
