// Stand-in for Fabric Loader: written from this mod's calls; not the real class.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    /** config/ in the game directory: the system property fabric.gameDir, else the working directory. */
    public Path getConfigDir() { return Path.of(System.getProperty("fabric.gameDir", "."), "config").toAbsolutePath(); }
}
