// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.resources.model;

public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    interface Resolver {
    }
}
