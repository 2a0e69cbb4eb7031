// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

/** Writes into a CompoundTag; codec values are encoded with the registries' NBT ops. */
public class TagValueOutput implements ValueOutput {
    private final HolderLookup.Provider registries;
    private final CompoundTag tag;

    private TagValueOutput(HolderLookup.Provider registries, CompoundTag tag) {
        this.registries = registries;
        this.tag = tag;
    }

    /**
     * The reporter is ignored, so a value that store fails to encode is silently left out, where
     * Minecraft's TagValueOutput reports the error to it.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(registries, new CompoundTag());
    }

    public CompoundTag buildResult() { return tag; }

    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
    @Override public void discard(String key) { tag.remove(key); }

    @Override public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(registries, child);
    }

    @Override public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return () -> {
            CompoundTag child = new CompoundTag();
            list.add(child);
            return new TagValueOutput(registries, child);
        };
    }

    @Override public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), value).result().ifPresent(encoded -> tag.put(key, encoded));
    }
}
