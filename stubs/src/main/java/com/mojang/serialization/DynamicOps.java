// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One serialized form (JSON, NBT): builds and reads its values. Map keys are strings, map order is kept. */
public interface DynamicOps<T> {
    /** Keeps the boxed type (Integer, Long, Byte, Double...) where the form can hold it. */
    T createNumeric(Number value);
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    T createBoolean(boolean value);
    T createString(String value);
    T createList(List<T> values);
    T createMap(Map<String, T> values);
    DataResult<Number> getNumberValue(T input);
    DataResult<Boolean> getBooleanValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMap(T input);

    /** The same value in another form. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        var map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> values = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> values.put(k, convertTo(out, v)));
            return out.createMap(values);
        }
        var list = getList(input);
        if (list.isSuccess()) {
            List<U> values = new ArrayList<>();
            list.getOrThrow().forEach(v -> values.add(convertTo(out, v)));
            return out.createList(values);
        }
        var string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        var number = getNumberValue(input);
        if (number.isSuccess()) return out.createNumeric(number.getOrThrow());
        // A value of no known kind, such as JSON null, throws IllegalStateException from
        // getOrThrow here, whereas DFU's JsonOps turns JSON null into the target form's empty
        // value.
        return out.createBoolean(getBooleanValue(input).getOrThrow());
    }
}
