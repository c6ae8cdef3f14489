package com.evberen.common.model.range;

import java.util.Arrays;
import java.util.List;

/**
 * Range of nominal values are the set of possible values for a parameter, such as strings
 */
public class NominalValueRange<T> implements Range<T> {

	private final List<T> values;

    
    @SafeVarargs
	public NominalValueRange(T... values) {
		// Arrays.asList keeps a fixed-size view backed by the passed array, so a caller that
		// passed an array and later changes it changes this range.
		this.values = Arrays.asList(values);
	}

	public List<T> getValues() {
	    // Each call returns an unmodifiable copy; List.copyOf throws if any value is null.
	    return List.copyOf(values);
	}

	public String toString() {
	    return "NominalValueRange: " + getValues().toString();
	}

}
