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
 * A more deluxe implementation of the FilterEQ Factory, with graphical Sliders.
 */
public class DeluxeFilterEQFactory extends FilterEQFactoryBase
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
  public DeluxeFilterEQFactory(
    FilterEQChartModel chartModel, FilterSortingStrategy filterSortingStrategy,
    FilterParameterSortingStrategy parameterSortingStrategy)
  {
    // The sorting strategies are passed to the base class, which owns them.
    super(chartModel, filterSortingStrategy, parameterSortingStrategy);
  }

  @Override
  protected ValueControlContainer getParameterControl(
    FilterEQParam param, Double min, Double max, Double value, String ... cssClasses
  )
  {
    final FilterEQParamGroup currentGroup = FilterEQParamGroupMembers.getGroup(param);
    final String paramNameForDisplay = formatParameterName(param, currentGroup);

    // The field is declared as the container type, since only that interface is returned.
    final ValueControlContainer paramControl;

    if (isLevelParameter(param))
    {
      // This differs from the default factory only here: level parameters get a linear slider
      // instead of the default control. All other branches match the default factory.
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, MetricPrefix.DECI(NonSI.BEL), controlsFactory,
        KnobControl.SkinType.SLIDER, KnobControl.ScaleType.LINEAR, cssClasses);
    }
    else if (isLevelRelativeParameter(param))
    {
      // Relative and absolute level controls still use the default skin and ignore cssClasses.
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
      // Millisecond time uses the MILLI prefix on SECOND and ignores cssClasses.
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
      // Frequency stays a logarithmic knob even in this slider-based factory.
      paramControl = new CompositeValueControl(paramNameForDisplay, min, max,
        value, Units.HERTZ, controlsFactory,
        KnobControl.SkinType.KNOB, KnobControl.ScaleType.LOG, cssClasses);
    }
    else if (isVoltageParameter(param))
    {
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, Units.VOLT, controlsFactory, cssClasses);
    }
    else if (isMultiplesOfParameter(param))
    {
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, MultiplesOfUnits.TIMES, controlsFactory, new String[0]);
    }
    else
    {
      // Unmatched parameters fall back to a unitless control that keeps the caller's CSS classes.
      paramControl = new CompositeValueControl(paramNameForDisplay,
        min, max, value, null, controlsFactory, cssClasses);
    }

    return paramControl;
  }
}
