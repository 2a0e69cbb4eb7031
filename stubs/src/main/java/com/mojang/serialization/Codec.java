// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Encodes a value into a serialized form (through DynamicOps) and decodes it back. */
public interface Codec<T> {
    <R> DataResult<R> encodeStart(DynamicOps<R> ops, T value);
    <R> DataResult<T> parse(DynamicOps<R> ops, R input);

    Codec<Integer> INT = primitive(DynamicOps::createInt, (ops, in) -> ops.getNumberValue(in).map(Number::intValue));
    Codec<Long> LONG = primitive(DynamicOps::createLong, (ops, in) -> ops.getNumberValue(in).map(Number::longValue));
    Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);

    @SuppressWarnings("unchecked")
    private static <T> Codec<T> primitive(BiFunction<DynamicOps<Object>, T, Object> writer, BiFunction<DynamicOps<Object>, Object, DataResult<T>> reader) {
        return new Codec<>() {
            public <R> DataResult<R> encodeStart(DynamicOps<R> ops, T value) {
                return value == null ? DataResult.error(() -> "null value") : DataResult.success((R) writer.apply((DynamicOps<Object>) (DynamicOps<?>) ops, value));
            }
            public <R> DataResult<T> parse(DynamicOps<R> ops, R input) { return reader.apply((DynamicOps<Object>) (DynamicOps<?>) ops, input); }
        };
    }

    default Codec<List<T>> listOf() { return listOf(0, Integer.MAX_VALUE); }

    default Codec<List<T>> listOf(int min, int max) {
        Codec<T> element = this;
        return new Codec<>() {
            public <R> DataResult<R> encodeStart(DynamicOps<R> ops, List<T> values) {
                if (values.size() < min || values.size() > max) return DataResult.error(() -> "List size " + values.size() + " outside [" + min + ", " + max + "]");
                List<R> out = new ArrayList<>();
                for (T v : values) {
                    DataResult<R> r = element.encodeStart(ops, v);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }
            public <R> DataResult<List<T>> parse(DynamicOps<R> ops, R input) {
                return ops.getList(input).flatMap(in -> {
                    if (in.size() < min || in.size() > max) return DataResult.error(() -> "List size " + in.size() + " outside [" + min + ", " + max + "]");
                    List<T> out = new ArrayList<>();
                    for (R r : in) {
                        DataResult<T> v = element.parse(ops, r);
                        // Parsing stops at the first element that fails, whereas DFU's list codec
                        // reads the rest and returns an error with the partial list.
                        if (v.isError()) return v.map(x -> null);
                        out.add(v.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super T, ? extends S> to, Function<? super S, ? extends T> from) {
        return comapFlatMap(t -> DataResult.success(to.apply(t)), from);
    }

    /** Decoding may fail (the function returns an error); encoding cannot. */
    default <S> Codec<S> comapFlatMap(Function<? super T, ? extends DataResult<? extends S>> to, Function<? super S, ? extends T> from) {
        Codec<T> base = this;
        return new Codec<>() {
            public <R> DataResult<R> encodeStart(DynamicOps<R> ops, S value) { return base.encodeStart(ops, from.apply(value)); }
            public <R> DataResult<S> parse(DynamicOps<R> ops, R input) { return base.parse(ops, input).flatMap(t -> to.apply(t).<S>map(s -> s)); }
        };
    }

    default MapCodec<T> fieldOf(String name) {
        Codec<T> codec = this;
        return new MapCodec<>() {
            public <R> DataResult<T> decode(DynamicOps<R> ops, Map<String, R> input) {
                R value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name) : codec.parse(ops, value);
            }
            public <R> DataResult<Map<String, R>> encode(T value, DynamicOps<R> ops, Map<String, R> out) {
                return codec.encodeStart(ops, value).map(r -> { out.put(name, r); return out; });
            }
        };
    }

    /** A missing key reads as the default; a value equal to the default is not written. */
    default MapCodec<T> optionalFieldOf(String name, T defaultValue) {
        Codec<T> codec = this;
        return new MapCodec<>() {
            public <R> DataResult<T> decode(DynamicOps<R> ops, Map<String, R> input) {
                R value = input.get(name);
                return value == null ? DataResult.success(defaultValue) : codec.parse(ops, value);
            }
            public <R> DataResult<Map<String, R>> encode(T value, DynamicOps<R> ops, Map<String, R> out) {
                if (Objects.equals(value, defaultValue)) return DataResult.success(out);
                return codec.encodeStart(ops, value).map(r -> { out.put(name, r); return out; });
            }
        };
    }
}
