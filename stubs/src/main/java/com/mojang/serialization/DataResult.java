// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value or an error message. */
public final class DataResult<T> {
    private final T value;
    private final Supplier<String> error;

    private DataResult(T value, Supplier<String> error) { this.value = value; this.error = error; }

    public static <T> DataResult<T> success(T value) { return new DataResult<>(value, null); }
    public static <T> DataResult<T> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public boolean isSuccess() { return error == null; }
    public boolean isError() { return error != null; }
    public Optional<T> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }

    public T getOrThrow() {
        if (isError()) throw new IllegalStateException(error.get());
        return value;
    }

    public <R> DataResult<R> map(Function<? super T, ? extends R> f) {
        // Errors here never hold a partial value, so only the message passes on, whereas DFU's
        // errors can carry and map a partial result.
        return isSuccess() ? success(f.apply(value)) : error(error);
    }

    public <R> DataResult<R> flatMap(Function<? super T, ? extends DataResult<R>> f) {
        return isSuccess() ? f.apply(value) : error(error);
    }

    @Override public String toString() { return isSuccess() ? "DataResult[" + value + "]" : "DataResult[error: " + error.get() + "]"; }
}
