package com.evberen.common.core.services;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update checks and application restarts through the installer runtime. This build has no
 * installer runtime: an update check reports that no update is available and says that checks are
 * unavailable, and a restart is not possible.
 */
public abstract class Install4JService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Install4JService.class);

    private static final String UNAVAILABLE_MESSAGE = "Update checks are unavailable in this build.";

    /** The installer's id of the updater. */
    protected abstract String getUpdaterId();

    /** The installer's id of the application launcher. */
    protected abstract String getApplicationId();

    /** The product folder on the update server. */
    protected abstract String getUpdateProductPath();

    /** Shows or hides the "update available" indicator. */
    protected abstract void setUpdateAvailable(boolean available);

    /** Whether minor updates are offered as well as major ones. */
    protected abstract boolean isMinorUpdateEnabled();

    /**
     * Checks in the background for an update; here it logs that checks are unavailable and clears
     * the indicator.
     */
    public void checkForUpdate() {
        LOGGER.info("{} (updater {}, product path {}, minor updates {})", UNAVAILABLE_MESSAGE,
                getUpdaterId(), getUpdateProductPath(), isMinorUpdateEnabled() ? "on" : "off");
        // The check may run off the FX thread, but the indicator is only set on it.
        runOnFxThread(() -> setUpdateAvailable(false));
    }

    /**
     * Opens the installer's update dialog; here it tells the user that checks are unavailable.
     */
    public void openUpdateDialog() {
        LOGGER.info(UNAVAILABLE_MESSAGE);
        runOnFxThread(() -> {
            // The alert must be created and shown on the FX thread.
            Alert alert = new Alert(Alert.AlertType.INFORMATION, UNAVAILABLE_MESSAGE);
            alert.setHeaderText(null);
            alert.show();
        });
    }

    /**
     * Restarts the application through the installer launcher after running the callback.
     *
     * @return whether the launcher ran; always false here, and the callback is not run
     */
    public boolean restartApplication(Runnable beforeRestart) {
        // beforeRestart is never run here, so callers must not rely on it to save state before a
        // restart.
        LOGGER.warn("Cannot restart application {}: no installer runtime in this build.", getApplicationId());
        return false;
    }

    /**
     * On the FX thread the runnable runs at once. Elsewhere it is queued, and this returns before
     * it has run.
     */
    private static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

}
