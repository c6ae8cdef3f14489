package com.evberen.common.model.services;

import com.evberen.common.model.factory.CommonModelFactory;
import com.evberen.common.model.factory.linea.LineaModelFactory;
import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Filter operations that do not depend on the filter family: copying a filter and comparing the
 * content of two filter sets.
 */
public class CommonFilterService {

	@Inject
	private CommonModelFactory commonModelFactory;

	@Inject
	private LineaModelFactory lineaModelFactory;

	/**
	 * Returns a new filter (with a new id) of the same type, name, values and indeterminate marks.
	 * A LINEA filter is created as its LINEA class. Array values are copied, not shared.
	 */
	public Filter cloneFilter(Filter filter) {
		// LINEA types go to the LINEA factory so the copy gets the LINEA filter class; all other
		// types go to the common one.
		final Filter result = filter.getType() instanceof LineaFilterType
				? lineaModelFactory.createFilter(filter.getType())
				: commonModelFactory.createFilter(filter.getType());
		result.setName(filter.getName());
		for (FilterParameter parameter : filter.getParameters()) {
			result.setValue(parameter, copyValue(filter.getValue(parameter)));
			if (filter.isIndeterminate(parameter)) {
				result.markIndeterminate(parameter);
			}
		}
		return result;
	}

	/**
	 * True when both sets have the same type and hold, in the same order, filters of the same type
	 * and name with equal values. Ids are not compared.
	 */
	public boolean contentEquals(FilterSet filterSet1, FilterSet filterSet2) {
		// Also true when both are null.
		if (filterSet1 == filterSet2) {
			return true;
		}
		if (filterSet1 == null || filterSet2 == null
				|| filterSet1.getFilterSetType() != filterSet2.getFilterSetType()) {
			return false;
		}
		final List<Filter> filters1 = filterSet1.getFilters();
		final List<Filter> filters2 = filterSet2.getFilters();
		if (filters1.size() != filters2.size()) {
			return false;
		}
		for (int i = 0; i < filters1.size(); i++) {
			// Position matters: the same filters in another order do not count as equal.
			if (!contentEquals(filters1.get(i), filters2.get(i))) {
				return false;
			}
		}
		return true;
	}

	private boolean contentEquals(Filter filter1, Filter filter2) {
		if (!Objects.equals(filter1.getType(), filter2.getType())
				|| !Objects.equals(filter1.getName(), filter2.getName())
				|| !filter1.getParameters().equals(filter2.getParameters())) {
			return false;
		}
		for (FilterParameter parameter : filter1.getParameters()) {
			// deepEquals compares arrays by content, so a clone equals its original.
			if (!Objects.deepEquals(filter1.getValue(parameter), filter2.getValue(parameter))) {
				return false;
			}
		}
		return true;
	}

	private static Object copyValue(Object value) {
		// Only float, double and int arrays are cloned; any other value, including other arrays,
		// is shared with the source filter.
		if (value instanceof float[] floats) {
			return floats.clone();
		}
		if (value instanceof double[] doubles) {
			return doubles.clone();
		}
		if (value instanceof int[] ints) {
			return ints.clone();
		}
		return value;
	}

}
