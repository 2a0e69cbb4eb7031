// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Reads a CompoundTag; codec values are decoded with the registries' NBT ops. */
public class TagValueInput implements ValueInput {
    private final HolderLookup.Provider registries;
    private final CompoundTag tag;

    private TagValueInput(HolderLookup.Provider registries, CompoundTag tag) {
        this.registries = registries;
        this.tag = tag;
    }

    /**
     * The reporter is ignored, so a value that read fails to decode just gives empty, where
     * Minecraft's TagValueInput reports the error to it.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(registries, tag);
    }

    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return tag.getLong(key); }
    @Override public boolean contains(String key) { return tag.get(key) != null; }
    @Override public ValueInput childOrEmpty(String key) { return new TagValueInput(registries, tag.getCompoundOrEmpty(key)); }

    @Override public Optional<ValueInput> child(String key) {
        return tag.get(key) instanceof CompoundTag child ? Optional.of(new TagValueInput(registries, child)) : Optional.empty();
    }

    @Override public Iterable<ValueInput> childrenListOrEmpty(String key) {
        List<ValueInput> children = new ArrayList<>();
        for (Tag entry : tag.getListOrEmpty(key)) if (entry instanceof CompoundTag child) children.add(new TagValueInput(registries, child));
        return children;
    }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) return Optional.empty();
        return codec.parse(registries.createSerializationContext(NbtOps.INSTANCE), value).result();
    }
}
