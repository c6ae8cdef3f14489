/*
 * Draws a bar chart with one bar per model category and keeps the bars in step with the model's
 * float array. The constructor builds one Data entry per category and listens to the model's data
 * property. Each new array is written bar by bar through setDataValue. Values are shifted down by
 * the base value, so a reading equal to the base gives a zero-height bar. The Y-axis formatter
 * adds the base back, so tick labels show the original scale.
 */
package com.evberen.d3.ui.base.components.spectrumchart;

import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

public class SpectrumChart extends BarChart<String, Number> {

    /**
     * One entry per category, filled in the constructor and updated in place, so values are only
     * ever changed and no bars are added later.
     */
    private Data<String, Number>[] seriesData;

    public SpectrumChart(SpectrumChartModel model) {
        // The axis runs from zero to the shifted maximum, e.g. base -50 and max 15 give 0..65 with
        // a tick every 10.
        super(new CategoryAxis(), new NumberAxis(0, model.getMaxValue() - model.getBaseValue(), 10));

        // Fires only when a different array is set; entries beyond the category count are dropped
        // by setDataValue.
        model.dataProperty().addListener((obs, oldVal, data) -> {
            for (int i = 0; i < data.length; i++) {
                // Shift into axis units, e.g. -20 with base -50 becomes a bar of height 30.
                float newValue = data[i] - model.getBaseValue();
                setDataValue(i, newValue);
            }
        });

        getXAxis().setTickMarkVisible(true);
        getXAxis().setTickLabelRotation(0);
        getYAxis().setTickLabelsVisible(true);
        ((NumberAxis)getYAxis()).setTickLabelFormatter(new NumberAxis.DefaultFormatter((NumberAxis)getYAxis()) {
            @Override
            public String toString(Number value) {
                // Reverse of the shift in the listener, e.g. tick 30 with base -50 is shown as "
                // -20.0" (width 7, one decimal).
                return String.format("%7.1f", value.doubleValue() + model.getBaseValue());
            }
        });

        String stylesheet = SpectrumChart.class.
            getResource("SpectrumChart.css").toExternalForm();
        getStylesheets().add(stylesheet);

        setLegendVisible(false);
        setAnimated(false);
        setBarGap(0);
        setCategoryGap(0);
        setVerticalGridLinesVisible(false);

        Series<String, Number> series = new XYChart.Series<>();

        seriesData = new Data[model.getCategories().length];
        String invisibles = "";
        for (int i = 0; i < seriesData.length; i++) {
            seriesData[i] = new XYChart.Data<>(model.getCategories()[i], 0);
            if (i % 1 == 0) {
                seriesData[i].setXValue(model.getCategories()[i]);
            } else {
                invisibles += "\u200B";
                seriesData[i].setXValue(invisibles);
            }
            series.getData().add(seriesData[i]);
        }

        this.getData().add(series);
    }

    /**
     * Writes bars from the array, zeroing any bar the array is too short to cover and ignoring
     * extra values.
     */
    public void setDataValues(float[] values) {
        for (int i = 0; i < seriesData.length; i++) {
            if (i < values.length) {
                seriesData[i].setYValue(values[i]);
            } else {
                seriesData[i].setYValue(0);
            }
        }
    }

    /**
     * Indices at or past the bar count are ignored.
     */
    public void setDataValue(int i, float value) {
        if (i< seriesData.length) {
            seriesData[i].setYValue(value);
        }
    }
}
