/*
 * Opens a window with a spectrum chart of 26 frequency bands and feeds it random readings. A
 * Timeline calls updateSpectrum every 50 ms with no end. Each call builds a fresh array and sets
 * it on the model, and the new array reference is what makes the chart's listener fire.
 */
package com.evberen.d3.ui.base.components.spectrumchart;

import java.util.Random;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.util.Duration;

public class SpectrumChartSample extends Application {

    private final int FREQ_BAND_COUNT = 26;
    private final float BASE_SPECTRUM_VALUE = -50;
    private final float MAX_SPECTRUM_VALUE = 15;

    @Override
   public void start(Stage stage) {
        String[] frequencies = new String[FREQ_BAND_COUNT];
        for (int i = 0; i < frequencies.length; i++) {
            // Labels grow geometrically from 50, e.g. i=1 gives 63 and i=2 gives 79, ending at
            // roughly 16000 for i=25.
            frequencies[i] = String.valueOf(Math.round(50 * Math.pow(1.259523, i)));
        }

        SpectrumChartModel model = new SpectrumChartModel(frequencies, BASE_SPECTRUM_VALUE, MAX_SPECTRUM_VALUE);
        SpectrumChart chart = new SpectrumChart(model);

        // The chart is the scene root, so it fills the 270 by 220 window.
        Scene scene  = new Scene(chart, 270, 220);

        stage.setScene(scene);
        stage.show();


        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(50),
                ae -> updateSpectrum(model)
        ));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    private void updateSpectrum(SpectrumChartModel model) {
        Random rand = new Random();
        float[] data = new float[FREQ_BAND_COUNT];

        for (int i = 0; i < data.length; i++) {
            // Uniform in [-50, 15) because nextFloat is in [0, 1), so every bar stays within the
            // chart's axis range.
            float spect = BASE_SPECTRUM_VALUE + (MAX_SPECTRUM_VALUE - BASE_SPECTRUM_VALUE) * rand.nextFloat();
            data[i] = spect;
        }

        model.setData(data);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
