// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    boolean getBooleanOr(String key, boolean fallback);
    String getStringOr(String key, String fallback);
    double getDoubleOr(String key, double fallback);
    float getFloatOr(String key, float fallback);
    Optional<Long> getLong(String key);
    boolean contains(String key);
    ValueInput childOrEmpty(String key);
    Optional<ValueInput> child(String key);
    Iterable<ValueInput> childrenListOrEmpty(String key);
    <T> Optional<T> read(String key, Codec<T> codec);
}
