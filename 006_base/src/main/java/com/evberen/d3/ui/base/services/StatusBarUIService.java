/*
 * Shows task progress, status messages and JVM memory use in the status bar by writing to the
 * shared UIModel, which the UI presumably observes. A repeating timer started in the constructor
 * refreshes the memory text every second. Worker code reports through the ProgressDelegate from
 * createProgressDelegate, which hands message and progress updates to the JavaFX thread. Progress
 * is a Double: null means no bar, and values run from 0 to 1.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.common.ui.utils.TimerUtils;
import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.ui.base.model.UIModel;

import java.text.DecimalFormat;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StatusBarUIService {

    @Inject
    private UIModel uiModel;

    private DecimalFormat df = new DecimalFormat("0");

    public StatusBarUIService() {
        // The timer starts during construction, before the injected uiModel field is set.
        startPublishingMemoryUsage();
    }

    private void startPublishingMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        // The lambda reads uiModel each time it runs instead of capturing it here; with field
        // injection the field is set only after the constructor returns.
        TimerUtils.runEvery(1000, () -> {
            // Both values are whole megabytes from long division, so with 512 MB total and 200 MB
            // free the text is "312/512MB".
            uiModel.setMemoryUsageMessage(String
                    .format("%s/%sMB", df.format((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)), df.format(rt.totalMemory() / (1024 * 1024))));
        });
    }

    public void publishMessage(String message) {
        uiModel.setProgressMessage(message);
    }

    public void publishMessageWithTimeout(String message) {
        uiModel.setProgressMessage(message);
        // Each call starts its own 10-second Timeline, which clears whatever message is showing
        // when it fires.
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(10_000), ae -> uiModel.setProgressMessage(""))
        );
        timeline.play();
    }

    /**
     * Shows a warning message (with the warning flag set) that is cleared after 10 seconds.
     */
    public void publishWarningWithTimeout(String message) {
        uiModel.setProgressMessage(message);
        uiModel.progressWarningProperty().set(true);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(10_000), ae -> {
            uiModel.setProgressMessage("");
            uiModel.progressWarningProperty().set(false);
        }));
        timeline.play();
    }

    /**
     * Creates a ProgressDelegate, that allows incrementing this service's progress
     * bar as well as publishing status messages.
     *
     * @return Ready-to-use ProgressDelegate.
     */
    public ProgressDelegate createProgressDelegate() {
        return new ProgressDelegate() {

            // Volatile because setCancelRequest may run on the UI thread while the worker thread
            // polls isCancelRequest.
            private volatile boolean isCancelled;

            @Override
            public void publishMessage(String message) {
                // Delegate calls may come from worker threads, so model updates go to the JavaFX
                // thread through runLater.
                Platform.runLater(() -> StatusBarUIService.this.publishMessage(message));
            }

            public void publishMessage(String pattern, Object... args) {
                String message = String.format(pattern, args);
                publishMessage(message);
            }

            @Override
            public void incrementProgress(double step) {
                Platform.runLater(() -> incrementProgressBar(step));
            }

            @Override
            public boolean isCancelRequest() {
                return isCancelled;
            }

            @Override
            public void setCancelRequest() {
                isCancelled = true;
                Platform.runLater(() -> publishMessageWithTimeout("Cancelling..."));
            }

            @Override
            public void taskStarted() {
                setProgressState(0d);
            }

            public void taskFinished() {
                // The last message is published again with a timeout, so it stays visible for 10
                // seconds and then clears, while the bar is hidden.
                finishTaskRun();
            }
        };
    }

    public void incrementProgressBar(double step) {
        // A null state (no bar shown) counts as 0, and the sum is capped at 1. For example, 0.95 +
        // 0.1 gives 1.0.
        double newValue = (getProgressState() != null ? getProgressState() : 0d) + step;
        newValue = Math.min(newValue, 1d);
        setProgressState(newValue);
    }

    public void resetProgressBar() {
        // Null, unlike the 0 set by taskStarted, means no progress is shown at all.
        uiModel.setProgressValue(null);
    }

    private Double getProgressState() {
        return uiModel.getProgressValue();
    }

    private void setProgressState(double value) {
        uiModel.setProgressValue(value);
    }

    private void finishTaskRun() {
        String currentMessage = uiModel.getProgressMessage();
        publishMessageWithTimeout(currentMessage);
        resetProgressBar();
    }

}
