// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;

public final class UUIDUtil {
    /**
     * Writes a dashed string; Minecraft's CODEC uses four ints.
     */
    public static final Codec<UUID> CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private UUIDUtil() {}
}
