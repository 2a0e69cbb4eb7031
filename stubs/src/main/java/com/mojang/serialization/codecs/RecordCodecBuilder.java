// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record O (its codec and getter); built up with group(...).apply(instance, constructor). */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) { return mapCodec(builder).codec(); }
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return record.codec;
    }

    private <R> DataResult<Map<String, R>> encodeField(O value, DynamicOps<R> ops, Map<String, R> out) { return codec.encode(getter.apply(value), ops, out); }

    /**
     * Groups here take at most six fields, whereas DFU's Instance goes up to sixteen.
     */
    public static final class Instance<O> {
        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> a) { return new P1<>(a); }
        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b) { return new P2<>(a, b); }
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b, RecordCodecBuilder<O, T3> c) { return new P3<>(a, b, c); }
        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b, RecordCodecBuilder<O, T3> c,
                RecordCodecBuilder<O, T4> d) { return new P4<>(a, b, c, d); }
        public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b, RecordCodecBuilder<O, T3> c,
                RecordCodecBuilder<O, T4> d, RecordCodecBuilder<O, T5> e) { return new P5<>(a, b, c, d, e); }
        public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b, RecordCodecBuilder<O, T3> c,
                RecordCodecBuilder<O, T4> d, RecordCodecBuilder<O, T5> e, RecordCodecBuilder<O, T6> f) { return new P6<>(a, b, c, d, e, f); }
    }

    /** The grouped fields; apply turns them into the codec of the whole record. */
    public static class Product<O> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        @SafeVarargs Product(RecordCodecBuilder<O, ?>... fields) { this.fields = List.of(fields); }

        RecordCodecBuilder<O, O> build(Function<Object[], O> constructor) {
            return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
                public <R> DataResult<O> decode(DynamicOps<R> ops, Map<String, R> input) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        // Decoding stops at the first field that fails, whereas DFU's builder
                        // decodes every field and joins all their error messages.
                        DataResult<?> r = fields.get(i).codec.decode(ops, input);
                        if (r.isError()) return r.map(x -> null);
                        values[i] = r.getOrThrow();
                    }
                    try {
                        return DataResult.success(constructor.apply(values));
                    } catch (RuntimeException e) {
                        return DataResult.error(() -> "Invalid record: " + e.getMessage());
                    }
                }
                public <R> DataResult<Map<String, R>> encode(O value, DynamicOps<R> ops, Map<String, R> out) {
                    for (RecordCodecBuilder<O, ?> field : fields) {
                        DataResult<Map<String, R>> r = field.encodeField(value, ops, out);
                        if (r.isError()) return r;
                    }
                    return DataResult.success(out);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    public static final class P1<O, T1> extends Product<O> {
        P1(RecordCodecBuilder<O, T1> a) { super(a); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function<T1, O> f) { return build(v -> f.apply((T1) v[0])); }
    }

    @SuppressWarnings("unchecked")
    public static final class P2<O, T1, T2> extends Product<O> {
        P2(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b) { super(a, b); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, BiFunction<T1, T2, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1])); }
    }

    @SuppressWarnings("unchecked")
    public static final class P3<O, T1, T2, T3> extends Product<O> {
        P3(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b, RecordCodecBuilder<O, T3> c) { super(a, b, c); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function3<T1, T2, T3, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2])); }
    }

    @SuppressWarnings("unchecked")
    public static final class P4<O, T1, T2, T3, T4> extends Product<O> {
        P4(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b, RecordCodecBuilder<O, T3> c, RecordCodecBuilder<O, T4> d) { super(a, b, c, d); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function4<T1, T2, T3, T4, O> f) {
            return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    @SuppressWarnings("unchecked")
    public static final class P5<O, T1, T2, T3, T4, T5> extends Product<O> {
        P5(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b, RecordCodecBuilder<O, T3> c, RecordCodecBuilder<O, T4> d,
                RecordCodecBuilder<O, T5> e) { super(a, b, c, d, e); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function5<T1, T2, T3, T4, T5, O> f) {
            return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }

    @SuppressWarnings("unchecked")
    public static final class P6<O, T1, T2, T3, T4, T5, T6> extends Product<O> {
        P6(RecordCodecBuilder<O, T1> a, RecordCodecBuilder<O, T2> b, RecordCodecBuilder<O, T3> c, RecordCodecBuilder<O, T4> d,
                RecordCodecBuilder<O, T5> e, RecordCodecBuilder<O, T6> f) { super(a, b, c, d, e, f); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function6<T1, T2, T3, T4, T5, T6, O> f) {
            return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }
}
