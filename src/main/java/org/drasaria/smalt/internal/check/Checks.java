/*
 * Static argument checks that the option builders call before storing a value. Each throws
 * IllegalArgumentException with a message that carries the name and the rejected value. The int
 * and long positive overloads return their argument so they can be used inline in assignments.
 */
package org.drasaria.smalt.internal.check;

/**
 * Argument checks for the option builders. Each throws {@link IllegalArgumentException} naming
 * the value and what it was.
 */
public final class Checks {

    private Checks() {
    }

    /** Returns {@code value} when it is at least 1. */
    public static int positive(String name, int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive, was " + value);
        }
        return value;
    }

    /** Returns {@code value} when it is at least 1. */
    public static long positive(String name, long value) {
        // A separate long overload lets long values be checked without narrowing them to int
        // first.
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive, was " + value);
        }
        return value;
    }

    /**
     * Zero passes here, unlike positive; only values below zero throw.
     */
    public static void nonNegative(String name, int value) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative, was " + value);
        }
    }

    /** Accepts {@code min <= value <= max}. */
    public static void inRange(String name, int value, int min, int max) {
        // Both bounds are inclusive, so inRange(name, 5, 5, 5) passes.
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " must be in [" + min + ", " + max + "], was " + value);
        }
    }

    /** Accepts {@code min <= value <= max}; NaN is refused. */
    public static void inRange(String name, double value, double min, double max) {
        // Every comparison with NaN is false, so the negated conjunction refuses NaN as well as
        // values outside the bounds.
        if (!(value >= min && value <= max)) {
            throw new IllegalArgumentException(name + " must be in [" + min + ", " + max + "], was " + value);
        }
    }
}
