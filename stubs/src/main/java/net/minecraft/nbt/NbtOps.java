// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** DynamicOps over NBT tags; booleans are byte tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    /**
     * Keeps the boxed type as the tag type and turns JSON numbers into int, long or double tags,
     * whereas Minecraft's NbtOps.createNumeric always makes a double tag.
     */
    public Tag createNumeric(Number value) {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double) return new NumericTag(value);
        // Numbers read from JSON: integral values become int or long, others double.
        BigDecimal d = new BigDecimal(value.toString());
        if (d.stripTrailingZeros().scale() > 0) return new NumericTag(d.doubleValue());
        long l = d.longValue();
        return new NumericTag(l == (int) l ? (Number) (int) l : (Number) l);
    }

    public Tag createBoolean(boolean value) { return new NumericTag((byte) (value ? 1 : 0)); }
    public Tag createString(String value) { return new StringTag(value); }

    public Tag createList(List<Tag> values) {
        ListTag out = new ListTag();
        out.addAll(values);
        return out;
    }

    public Tag createMap(Map<String, Tag> values) {
        CompoundTag out = new CompoundTag();
        values.forEach(out::put);
        return out;
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.value()) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<Boolean> getBooleanValue(Tag input) { return getNumberValue(input).map(n -> n.intValue() != 0); }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag l ? DataResult.success(List.copyOf(l)) : DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag c ? DataResult.success(new LinkedHashMap<>(c.entries())) : DataResult.error(() -> "Not a compound: " + input);
    }
}
