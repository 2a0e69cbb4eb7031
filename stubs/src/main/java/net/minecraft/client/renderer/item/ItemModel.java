// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.item;

public interface ItemModel {
    public static class BakingContext {
    }
    public interface Unbaked {
    }
}
