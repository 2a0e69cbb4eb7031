// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.net.URL;
import net.minecraft.resources.Identifier;

/** Client resources: assets/<namespace>/<path> read from the classpath. */
public class ResourceManager {
    public Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        // Minecraft instead looks the id up in the loaded resource packs, not on the classpath.
        URL url = Thread.currentThread().getContextClassLoader().getResource(path);
        if (url == null) url = ResourceManager.class.getClassLoader().getResource(path);
        if (url == null) throw new FileNotFoundException(id.toString());
        return new Resource(url);
    }
}
