/*
 * Holds a spectrum chart's fixed setup (category labels, base value, maximum) plus an observable
 * float array of readings. Callers replace the whole array with setData, and the chart reacts
 * through dataProperty, which is package-private. The property notifies only when a different
 * array reference is set, so refilling and setting the same array again shows nothing new.
 */
package com.evberen.d3.ui.base.components.spectrumchart;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class SpectrumChartModel {

    private final String[] categories;
    private final float baseValue;
    private final float maxValue;
    private final ObjectProperty<float[]> dataProperty;

    public SpectrumChartModel(String[] categories, float baseValue, float maxValue) {
        this.categories = categories;
        this.baseValue = baseValue;
        this.maxValue = maxValue;
        this.dataProperty = new SimpleObjectProperty<>();
    }

    public String[] getCategories() {
        return this.categories;
    }
    public float getBaseValue() {
        return this.baseValue;
    }
    public float getMaxValue() {
        return this.maxValue;
    }

    ObjectProperty<float[]> dataProperty() {
        return dataProperty;
    }

    public void setData(float[] data) {
        dataProperty.set(data);
    }

    public float[] getData() {
        return dataProperty.get();
    }
}
