/*
 * Wraps a value that may be absent, with a null field meaning empty, so every accessor tests that
 * one field. Instances cannot change after construction: empty() hands back one shared instance,
 * of() rejects null, and ofNullable() picks between the two.
 */
package org.ixritra.sdk.utils;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Java 7/8 compatible alternative for java.util.Optional
 */
public final class OptionalValue<T> {
    /**
     * Shared by every empty() call. It holds no T, so casting it to any type parameter never
     * produces a wrongly typed value.
     */
    private static final OptionalValue<?> EMPTY = new OptionalValue<>();
    private final T value;

    private OptionalValue() {
        this.value = null;
    }

    public static <T> OptionalValue<T> empty() {
        @SuppressWarnings("unchecked") final OptionalValue<T> operationalValue = (OptionalValue<T>) EMPTY;
        return operationalValue;
    }

    private OptionalValue(final T value) {
        // Throws NullPointerException on null, so of(null) fails while ofNullable(null) returns
        // the shared empty instance.
        this.value = Objects.requireNonNull(value);
    }

    public static <T> OptionalValue<T> of(final T value) {
        return new OptionalValue<>(value);
    }

    public static <T> OptionalValue<T> ofNullable(final T value) {
        return value == null ? empty() : of(value);
    }

    public T get() {
        final T value = this.value;
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(final T other) {
        return value != null ? value : other;
    }

    public boolean isPresent() {
        return value != null;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OptionalValue)) {
            return false;
        }
        final OptionalValue<?> other = (OptionalValue<?>) obj;
        // Two empty wrappers are equal because both hold null. Otherwise the held values are
        // compared with their own equals().
        return Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value != null ? String.format("Optional[%s]", value) : "Optional.empty";
    }
}
