/*
 * A spinner for temperatures that installs a TemperatureValueFactory starting at 0.0. The editor
 * then shows that value as text produced by the factory's converter.
 */
package com.evberen.d3.ui.base.components.temperaturespinner;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;

public class TemperatureSpinner extends UnitsSpinner {

    public TemperatureSpinner(Injector injector, double min, double max, double amountToStepBy) {

        TemperatureValueFactory factory = new TemperatureValueFactory(injector, min, max, 0.0, amountToStepBy);
        setValueFactory(factory);

        String text = factory.getConverter().toString(factory.getValue());
        getEditor().setText(text);
    }

    /**
     * Removes the factory's config listener. The cast holds only while the value factory is still
     * the one set in the constructor.
     */
    public void dispose() {
        ((TemperatureValueFactory)getValueFactory()).dispose();
    }
}
