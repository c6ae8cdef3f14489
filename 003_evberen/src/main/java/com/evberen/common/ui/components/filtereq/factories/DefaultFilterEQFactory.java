package com.evberen.common.ui.components.filtereq.factories;

import com.evberen.common.core.components.charts.data.filtereq.FilterEQParam;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamGroup;
import com.evberen.common.core.components.charts.data.filtereq.FilterEQParamGroupMembers;
import com.evberen.common.core.components.charts.model.filtereq.FilterEQChartModel;
import com.evberen.common.javafx.components.controls.KnobControl;
import com.evberen.common.javafx.components.controls.composites.CompositeValueControl;
import com.evberen.common.javafx.components.controls.composites.ValueControlContainer;
import com.evberen.common.javafx.units.DbUnits;
import com.evberen.common.javafx.units.MultiplesOfUnits;
import com.evberen.common.ui.components.filtereq.collections.FilterParameterSortingStrategy;
import com.evberen.common.ui.components.filtereq.collections.FilterSortingStrategy;

import javax.measure.MetricPrefix;

import si.uom.NonSI;

import tech.units.indriya.unit.Units;

/**
 * Default implementation of the FilterEQ Factory. Use this class if you don't want to tune the controls
 * that will allow us to modify the filter parameters.
 */
public class DefaultFilterEQFactory extends FilterEQFactoryBase
{
  /**
   * Initializes this factory being aware of the FilterEQ chart it will draw the controls.
   *
   * @param chartModel The chart model containing the filters and parameters which will be controlled
   *                   using the controls created by this factory.
   * @param filterSortingStrategy The strategy to use when sorting the filters in the {@link FilterEQDataCollection}.
   * @param parameterSortingStrategy The strategy to use when sorting the parameters of the
   * {@link ComplexDataGroup} that is part of the {@link FilterEQDataCollection}.
   */
  public DefaultFilterEQFactory(
    FilterEQChartModel chartModel, FilterSortingStrategy filterSortingStrategy,
    FilterParameterSortingStrategy parameterSortingStrategy)
  {
    super(chartModel, filterSortingStrategy, parameterSortingStrategy);
  }

  @Override
  protected ValueControlContainer getParameterControl(FilterEQParam param,
                                                      Double min, Double max, Double value,
                                                      String ... cssClasses
  )
  {
    // The group is looked up before formatting, because the display name depends on the
    // parameter's group.
    final FilterEQParamGroup currentGroup = FilterEQParamGroupMembers.getGroup(param);
    final String paramNameForDisplay = formatParameterName(param, currentGroup);

    final CompositeValueControl paramControl;

    // Order matters: a parameter matching more than one predicate gets the unit of the first
    // matching branch.
    if (isLevelParameter(param))
    {
      // Plain level parameters use decibel and keep the caller's CSS classes, while the relative and
      // absolute level branches drop them.
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, MetricPrefix.DECI(NonSI.BEL), controlsFactory, cssClasses);
    }
    else if (isLevelRelativeParameter(param))
    {
      // dBr and dBu controls get an empty class array, so cssClasses passed by the caller are
      // ignored for them.
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, DbUnits.DBR, controlsFactory, new String[0]);
    }
    else if (isLevelAbsoluteParameter(param))
    {
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, DbUnits.DBU, controlsFactory, new String[0]);
    }
    else if (isTimeMilliSecsParameter(param))
    {
      // Milliseconds are expressed as the MILLI prefix applied to SECOND rather than as a separate
      // unit.
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, MetricPrefix.MILLI(Units.SECOND), controlsFactory, new String[0]);
    }
    else if (isTimeSecondsParameter(param))
    {
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, Units.SECOND, controlsFactory, new String[0]);
    }
    else if (isFrequencyParameter(param))
    {
      // Frequency uses a knob with a logarithmic scale, so that values spanning several decades
      // get equal travel per decade.
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, Units.HERTZ, controlsFactory,
        KnobControl.SkinType.KNOB, KnobControl.ScaleType.LOG, cssClasses);
    }
    else if (isVoltageParameter(param))
    {
      // Voltage passes the caller's classes through, like level and frequency.
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, Units.VOLT, controlsFactory, cssClasses);
    }
    else if (isMultiplesOfParameter(param))
    {
      // Multiples-of parameters show a "times" unit and drop the caller's classes.
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, MultiplesOfUnits.TIMES, controlsFactory, new String[0]);
    }
    else
    {
      // Unrecognised parameters get a unitless control but keep their CSS classes.
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, null, controlsFactory, cssClasses);
    }

    return paramControl;
  }
}
