// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final Set<String> NAMES = new HashSet<>();

    private KeyMappingHelper() {}

    /** Each name registers once. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (!NAMES.add(mapping.getName())) throw new IllegalArgumentException("Key mapping already registered: " + mapping.getName());
        // Unlike Fabric, never adds the mapping to the game's key options.
        return mapping;
    }
}
