package com.evberen.common.ui.components.filtereq.factories;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamGroup;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamGroupMembers;
import com.evberen.common.core.components.charts.model.filtereq.FilterEQChartModel;
import com.evberen.common.javafx.components.controls.composites.BasicValueControl;
import com.evberen.common.javafx.components.controls.composites.ValueControlContainer;
import com.evberen.common.javafx.units.DbUnits;
import com.evberen.common.javafx.units.MultiplesOfUnits;
import com.evberen.common.ui.components.filtereq.collections.FilterParameterSortingStrategy;
import com.evberen.common.ui.components.filtereq.collections.FilterSortingStrategy;

import javax.measure.MetricPrefix;

import si.uom.NonSI;

import tech.units.indriya.unit.Units;

/**
 * FilterEQFactory building a basic value control for each parameter.
 */
public class MinimalFilterEQFactory extends FilterEQFactoryBase {

	/**
	 * Constructor.
	 *
	 * @param chartModel The {@link FilterEQChartModel} which provides the filter definitions and current filter values.
	 * @param filterSortingStrategy The sorting strategy of the filters
	 * @param parameterSortingStrategy The sorting strategy of the filter parameters.
	 */
	public MinimalFilterEQFactory(FilterEQChartModel chartModel, FilterSortingStrategy filterSortingStrategy,
			FilterParameterSortingStrategy parameterSortingStrategy) {
		super(chartModel, filterSortingStrategy, parameterSortingStrategy);
	}

	/**
	 * Gets the appropriate {@link ValueControlContainer} for a {@link FilterEQParam}.
	 *
	 * @param param The {@link FilterEQParam} to get the parameter control for.
	 * @param min The minimum value for the parameter.
	 * @param max The maximum value for the parameter.
	 * @param value The current value of the parameter.
	 * @param cssClasses The CSS classes to apply to the parameter control.
	 * @return The {@link ValueControlContainer} corresponding to the {@link FilterEQParam}.
	 */
	@Override
	protected ValueControlContainer getParameterControl(FilterEQParam param, Double min, Double max, Double value,
			String... cssClasses) {
		ValueControlContainer paramControl;

		// The name is formatted again here rather than passed in. It has to match what
		// addFilterStrip shows above the control.
		FilterEQParamGroup currentGroup = FilterEQParamGroupMembers.getGroup(param);

		String paramNameForDisplay = formatParameterName(param, currentGroup);

		// The order of these checks matters only if one parameter is in more than one of the sets.
		// The first match sets the unit.
		if (isLevelParameter(param)) {
			// Level (dB) parameters
			paramControl = new BasicValueControl(paramNameForDisplay, min, max, value, MetricPrefix.DECI(NonSI.BEL), controlsFactory);
		} else if (isLevelRelativeParameter(param)) {
			paramControl = new BasicValueControl(paramNameForDisplay, min, max, value, DbUnits.DBR, controlsFactory);
		} else if (isLevelAbsoluteParameter(param)) {
			paramControl = new BasicValueControl(paramNameForDisplay, min, max, value, DbUnits.DBU, controlsFactory);		
		} else if (isTimeMilliSecsParameter(param)) {
			paramControl = new BasicValueControl(paramNameForDisplay, min, max, value, MetricPrefix.MILLI(Units.SECOND), controlsFactory);
		} else if (isTimeSecondsParameter(param)) {
			paramControl = new BasicValueControl(paramNameForDisplay, min, max, value, Units.SECOND, controlsFactory);
		} else if (isFrequencyParameter(param)) {
			paramControl = new BasicValueControl(paramNameForDisplay, min, max, value, Units.HERTZ, controlsFactory);
		} else if (isVoltageParameter(param)) {
			paramControl = new BasicValueControl(paramNameForDisplay, min, max, value, Units.VOLT, controlsFactory);
		} else if (isMultiplesOfParameter(param)) {
			paramControl = new BasicValueControl(paramNameForDisplay, min, max, value,  MultiplesOfUnits.TIMES, controlsFactory);
		}		
		else {
			// Parameters that match none of the checks get a control with no unit.
			paramControl = new BasicValueControl(paramNameForDisplay, min, max, value, controlsFactory);
		}

		return paramControl;
	}
}
