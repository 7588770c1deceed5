// Stand-in for DataFixerUpper's DataResult (not served here): a value or an error message.
package com.mojang.serialization;

public record DataResult<R>(R value, String error) {
    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(String message) { return new DataResult<>(null, message); }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }
}
