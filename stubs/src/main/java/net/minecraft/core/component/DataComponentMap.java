// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.core.component;

public class DataComponentMap {
    public static class Builder {
    }
}
