// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Named tags. Getters named ...Or return the default when the key is missing or holds another type. */
public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public <R> DataResult<R> encodeStart(DynamicOps<R> ops, CompoundTag value) { return DataResult.success(NbtOps.INSTANCE.convertTo(ops, value)); }
        public <R> DataResult<CompoundTag> parse(DynamicOps<R> ops, R input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag ? DataResult.success(tag) : DataResult.error(() -> "Not a compound: " + input);
        }
    };

    /**
     * Iterates in insertion order here; Minecraft's CompoundTag is backed by a HashMap, which
     * keeps no such order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putInt(String key, int value) { put(key, new NumericTag(value)); }
    public void putLong(String key, long value) { put(key, new NumericTag(value)); }
    public void putFloat(String key, float value) { put(key, new NumericTag(value)); }
    public void putDouble(String key, double value) { put(key, new NumericTag(value)); }
    public void putBoolean(String key, boolean value) { put(key, new NumericTag((byte) (value ? 1 : 0))); }
    public void putString(String key, String value) { put(key, new StringTag(value)); }
    public Tag get(String key) { return tags.get(key); }
    public void remove(String key) { tags.remove(key); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }

    /** Copies the other's entries in; compounds under the same key merge, other values replace. */
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(k, v.copy());
        });
        return this;
    }

    private Optional<Number> number(String key) { return tags.get(key) instanceof NumericTag n ? Optional.of(n.value()) : Optional.empty(); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<String> getString(String key) { return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public int getIntOr(String key, int fallback) { return number(key).map(Number::intValue).orElse(fallback); }
    public long getLongOr(String key, long fallback) { return number(key).map(Number::longValue).orElse(fallback); }
    public float getFloatOr(String key, float fallback) { return number(key).map(Number::floatValue).orElse(fallback); }
    public double getDoubleOr(String key, double fallback) { return number(key).map(Number::doubleValue).orElse(fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return number(key).map(n -> n.intValue() != 0).orElse(fallback); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
    /** The stored compound itself (changes reach this tag), or a new empty one that is not stored. */
    public CompoundTag getCompoundOrEmpty(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getListOrEmpty(String key) { return tags.get(key) instanceof ListTag l ? l : new ListTag(); }

    Map<String, Tag> entries() { return tags; }

    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Gives Java map text (key=value) here, not the SNBT that Minecraft's CompoundTag.toString
     * produces.
     */
    @Override public String toString() { return tags.toString(); }
}
