// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putBoolean(String key, boolean value);
    void putString(String key, String value);
    void putDouble(String key, double value);
    void putFloat(String key, float value);
    void discard(String key);
    ValueOutput child(String key);
    ValueOutputList childrenList(String key);
    <T> void store(String key, Codec<T> codec, T value);

    interface ValueOutputList {
        ValueOutput addChild();
    }
}
