package com.evberen.common.utils;

import java.util.Objects;

/**
 * Two values kept together. Equal pairs (both values equal) have the same hash code, so a pair can be
 * used as a map key.
 */
public class Pair<V1, V2> {

    /**
     * The fields are mutable. Changing a value while the pair is a map key changes its hash, and
     * the map no longer finds it.
     */
    private V1 value1;
    private V2 value2;

    public Pair(V1 value1, V2 value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public static <V1, V2> Pair<V1, V2> of(V1 value1, V2 value2) {
        return new Pair<>(value1, value2);
    }

    public V1 getValue1() {
        return value1;
    }

    public void setValue1(V1 value1) {
        this.value1 = value1;
    }

    public V2 getValue2() {
        return value2;
    }

    public void setValue2(V2 value2) {
        this.value2 = value2;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a plain Pair.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(value1, other.value1) && Objects.equals(value2, other.value2);
    }

    @Override
    public int hashCode() {
        // Null values are allowed and hash without error.
        return Objects.hash(value1, value2);
    }

    @Override
    public String toString() {
        return "(" + value1 + ", " + value2 + ")";
    }

}
