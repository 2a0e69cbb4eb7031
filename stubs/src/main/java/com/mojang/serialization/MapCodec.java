// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Encodes a value into some of the keys of a map, and decodes it from them. */
public abstract class MapCodec<T> {
    /**
     * DFU's MapCodec decodes from a MapLike whose keys are in the serialized form, but here the
     * input is a plain map keyed by strings.
     */
    public abstract <R> DataResult<T> decode(DynamicOps<R> ops, Map<String, R> input);
    public abstract <R> DataResult<Map<String, R>> encode(T value, DynamicOps<R> ops, Map<String, R> out);

    public static <T> MapCodec<T> unit(T value) {
        return new MapCodec<>() {
            public <R> DataResult<T> decode(DynamicOps<R> ops, Map<String, R> input) { return DataResult.success(value); }
            public <R> DataResult<Map<String, R>> encode(T v, DynamicOps<R> ops, Map<String, R> out) { return DataResult.success(out); }
        };
    }

    public <O> RecordCodecBuilder<O, T> forGetter(Function<O, T> getter) { return new RecordCodecBuilder<>(getter, this); }

    public <S> MapCodec<S> xmap(Function<? super T, ? extends S> to, Function<? super S, ? extends T> from) {
        MapCodec<T> base = this;
        return new MapCodec<>() {
            public <R> DataResult<S> decode(DynamicOps<R> ops, Map<String, R> input) { return base.decode(ops, input).map(to); }
            public <R> DataResult<Map<String, R>> encode(S value, DynamicOps<R> ops, Map<String, R> out) { return base.encode(from.apply(value), ops, out); }
        };
    }

    /** The whole map as one value. */
    public Codec<T> codec() {
        MapCodec<T> base = this;
        return new Codec<>() {
            public <R> DataResult<R> encodeStart(DynamicOps<R> ops, T value) { return base.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap); }
            public <R> DataResult<T> parse(DynamicOps<R> ops, R input) { return ops.getMap(input).flatMap(m -> base.decode(ops, m)); }
        };
    }
}
