package com.evberen.common.model.range;

import java.util.List;

/**
 * Range of values a control can set
 *
 */
public interface Range<T> {

	/**
	 * Returns a copy of the possible values allowed for a parameter
	 * @return list of values
	 */
	List<T> getValues();

}
