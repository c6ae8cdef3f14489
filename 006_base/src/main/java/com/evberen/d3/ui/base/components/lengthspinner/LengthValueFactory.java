package com.evberen.d3.ui.base.components.lengthspinner;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.unitsspinner.DoubleValueFactory;
import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.config.D3UserConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import systems.uom.common.USCustomary;

import tech.units.indriya.unit.Units;

/**
 * Value factory specifically configured for handling length values (distances)
 * in the UI.  This class is responsible for any conversions necessary when
 * working with the user-chosen units.
 */
public class LengthValueFactory extends DoubleValueFactory implements PropertyChangeListener {

  private D3UserConfig userConfig;
  private double amountToStepBy;
  
  public LengthValueFactory(Injector injector, double min, double max, double initialValue, double amountToStepBy) {
    super(min, max, initialValue, amountToStepBy);

    // The constructor argument is kept as given, in display units, so that each units change can
    // derive the step again from the same base.
    this.amountToStepBy = amountToStepBy;    
    userConfig = injector.getInstance(D3UserConfig.class);
    // Only changes to "units.distance" trigger a refresh. The registration lasts until dispose()
    // is called, and the config keeps a reference to this factory until then.
    userConfig.addPropertyChangeListener("units.distance", this);

    // This runs once at construction so that the unit matches the current preference before any
    // change event arrives.
    updateUnits();
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    updateUnits();
  }
  
  /**
   * This method should be called to clean up any listeners and/or other
   * resources used by this LengthValueFactory instance.
   */
  public void dispose() {
    userConfig.removePropertyChangeListener(this);
  }
  
  @Override
  protected double convertToDisplayValue(double modelValue) {
    // Reference comparison is enough here because updateUnits only ever sets these shared unit
    // constants.
    if (getUnit() == USCustomary.FOOT) {
      return UnitsUtils.metersToFeet(modelValue);
    }
    return modelValue;
  }
  
  @Override
  protected double convertToModelValue(double displayValue) {
    if (getUnit() == USCustomary.FOOT) {
      return UnitsUtils.feetToMeters(displayValue);
    }
    return displayValue;
  }
  
  /**
   * Updates the unit and amount to step by based on the user's currently
   * chosen preference.
   */
  private void updateUnits() {
    DistanceUnits distanceUnits = userConfig.distanceUnits();
    switch (distanceUnits) {
      case METRIC:
        setUnit(Units.METRE);
        setAmountToStepBy(amountToStepBy);
        break;
      case IMPERIAL:
        setUnit(USCustomary.FOOT);
        // The step is stored in metres, so the step in feet is converted. For example, 0.1 ft
        // gives about 0.03048 m per step, which still displays as 0.1 ft.
        setAmountToStepBy(UnitsUtils.feetToMeters(amountToStepBy));
        break;
      // An unrecognised units value leaves the current unit and step unchanged.
      default:
        break;
    }
  }
  
}
