// Stand-in for Fabric Loader: written from this mod's calls; not the real class.
package net.fabricmc.api;

/** The mod's main entrypoint. */
public interface ModInitializer {
    void onInitialize();
}
