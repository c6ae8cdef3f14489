/*
 * A spinner value factory that keeps temperatures in Celsius as the model and follows the
 * temperature unit chosen in the user config. The constructor registers it for "units.temp"
 * changes, so each change of that setting reruns updateUnits, which sets the unit and the step
 * size. dispose unregisters the listener. convertToDisplayValue and convertToModelValue translate
 * between Celsius and the display unit, and they do arithmetic only when that unit is Fahrenheit.
 */
package com.evberen.d3.ui.base.components.temperaturespinner;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.unitsspinner.DoubleValueFactory;
import com.evberen.common.utils.units.TempUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.config.D3UserConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import systems.uom.common.USCustomary;

import tech.units.indriya.unit.Units;

public class TemperatureValueFactory extends DoubleValueFactory implements PropertyChangeListener {

    private D3UserConfig userConfig;
    /**
     * The step size as passed in. It is kept so each unit switch derives the step from it, not
     * from a previously scaled step.
     */
    private double amountToStepBy;

    public TemperatureValueFactory(Injector injector, double min, double max, double initialValue, double amountToStepBy) {
        super(min, max, initialValue, amountToStepBy);
        this.amountToStepBy = amountToStepBy;
        userConfig = injector.getInstance(D3UserConfig.class);
        userConfig.addPropertyChangeListener("units.temp", this);
        updateUnits();
    }

    // ------------------------------------------ implements PropertyChangeListener

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        updateUnits();
    }

    public void dispose() {
        userConfig.removePropertyChangeListener(this);
    }

    // ------------------------------------------------------------------------------------- unit conversion (Celsius model)

    protected double convertToDisplayValue(double modelValue) {
        // The unit is compared by reference to the Fahrenheit constant. Any other unit passes the
        // value through unchanged.
        if (getUnit() == USCustomary.FAHRENHEIT) {
            return UnitsUtils.celsiusToFahrenheit(modelValue);
        } else {
            return modelValue;
        }
    }

    protected double convertToModelValue(double displayValue) {
        if (getUnit() == USCustomary.FAHRENHEIT) {
            return UnitsUtils.fahrenheitToCelsius(displayValue);
        } else {
            return displayValue;
        }
    }

    // -------------------------------------------------------------------------------------------- private methods

    private void updateUnits() {
        TempUnits units = userConfig.tempUnits();
        switch (units) {
            case CELSIUS:
                setUnit(Units.CELSIUS);
                setAmountToStepBy(amountToStepBy);
                break;
            case FAHRENHEIT:
                setUnit(USCustomary.FAHRENHEIT);
                // Scales the step by 5/9: a step of 1.0 becomes about 0.556, and 9.0 becomes 5.0.
                setAmountToStepBy(amountToStepBy * 5 / 9);
                break;
        }
    }
}
