package com.evberen.common.model.range;

import java.util.List;

/**
 * Range of values of a bounded interval, such as numbers
 * The minimum and maximum values included in the range
 *
 */
public class BoundedIntervalRange<T extends Number> implements Range<T> {

	private final T min;
	private final T max;
		
	public BoundedIntervalRange(T min, T max) {
		this.min = min;
		this.max = max;
	}

	public T getMinValue() {
		return min;
	}

	public T getMaxValue() {
		return max;
	}

	/**
	 * Returns exactly two elements, min then max, for example [-40.0, 20.0]; the bounds are
	 * inclusive and are not checked for min <= max.
	 */
	public List<T> getValues() {
		return List.of(min, max);
	}

	public String toString() {
	    return "BoundedIntervalRange: " + getValues().toString();
    }

}
