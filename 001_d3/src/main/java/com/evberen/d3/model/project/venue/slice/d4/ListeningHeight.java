package com.evberen.d3.model.project.venue.slice.d4;

import java.util.Objects;

/**
 * Listening height mode for a D4 receiver point.
 *
 * <p>Instances are created through static factory methods.
 *
 * <p>{@link #standing()} and {@link #seating()} return cached singletons, so identity
 * comparison ({@code ==}) works for presets. {@link #custom(double)} always creates a
 * new instance.
 */
public final class ListeningHeight {

    /** Listening types. */
    public enum Type {
        STANDING,
        SEATING,
        CUSTOM
    }

    /** Standing listening height in metres. */
    public static final double STANDING_HEIGHT = 1.7;

    /** Seating listening height in metres. */
    public static final double SEATING_HEIGHT = 1.2;

    /**
     * Preset instances are built once, so standing() and seating() always return the same object.
     */
    private static final ListeningHeight STANDING =
            new ListeningHeight(Type.STANDING, STANDING_HEIGHT);

    private static final ListeningHeight SEATING =
            new ListeningHeight(Type.SEATING, SEATING_HEIGHT);

    private final Type type;
    private final double value;

    private ListeningHeight(Type type, double value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Returns the standing listening height (1.7m).
     *
     * @return the standing listening height
     */
    public static ListeningHeight standing() {
        return STANDING;
    }

    /**
     * Returns the seating listening height (1.2m).
     *
     * @return the seating listening height
     */
    public static ListeningHeight seating() {
        return SEATING;
    }

    /**
     * Returns a custom listening height with the specified value.
     *
     * @param heightMetres the height value in metres
     * @return a new custom listening height
     */
    public static ListeningHeight custom(double heightMetres) {
        // Any value is accepted, including negative or NaN; no check is made.
        return new ListeningHeight(Type.CUSTOM, heightMetres);
    }

    /**
     * Returns the type of listening mode.
     *
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the listening height value in metres.
     *
     * @return height in metres
     */
    public double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ListeningHeight that) {
            // Double.compare makes NaN equal to itself and tells 0.0 apart from -0.0, so equals
            // stays consistent with hashCode.
            return type == that.type && Double.compare(value, that.value) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    @Override
    public String toString() {
        return switch (type) {
            // Presets print their constants, which match their stored value since only the cached
            // singletons have these types.
            case STANDING -> "Standing (" + STANDING_HEIGHT + "m)";
            case SEATING -> "Seating (" + SEATING_HEIGHT + "m)";
            case CUSTOM -> "Custom (" + value + "m)";
        };
    }
}
