package com.evberen.common.ui.utils;

import com.evberen.common.config.AppConfig;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Unified JavaFX exception handler ({@link Thread.UncaughtExceptionHandler}).
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(UncaughtExceptionHandler.class);

    /** MDC key identifying the failure type for log filtering. */
    private static final String CRASH_TYPE_MDC_KEY = "crashType";

    private static final String GRAPHICS_PIPELINE_LOST = "graphics-pipeline-lost";

    private static final String POSSIBLE_CORRUPT_INSTALLATION = "possible-corrupt-installation";

    private Alert unhandledExceptionAlert = null;

    /** Optional application config used to render support contact details in the error dialog. */
    private final AppConfig appConfig;

    public UncaughtExceptionHandler() {
        this(null);
    }

    public UncaughtExceptionHandler(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Failures raised only during JavaFX shutdown teardown (a native-window notifyDestroy() call after the
        // toolkit has been stopped) are logged at debug level and do not surface a crash dialog.
        if (isShutdownTeardownFailure(e)) {
            // Returns early, so no MDC entry is set, no dialog is shown and Platform.exit is not
            // called.
            LOGGER.debug("Ignoring a JavaFX window teardown failure raised after shutdown (in {}): {}", t, e.toString());

            return;
        }

        boolean graphicsFailure = isGraphicsPipelineFailure(e);
        // A graphics failure takes priority; a chain that matches both checks is reported only as
        // a graphics failure.
        boolean corruptInstallation = !graphicsFailure && isPossibleCorruptInstallation(e);

        // Record a distinct crash type in the MDC so these user-environment/installation problems can be
        // filtered apart from genuine application bugs.
        if (graphicsFailure) {
            MDC.put(CRASH_TYPE_MDC_KEY, GRAPHICS_PIPELINE_LOST);

            try {
                LOGGER.error("Graphics pipeline lost — 3D rendering unavailable (in " + t + ")", e);
            } finally {
                // The key is removed in finally so the crash type does not stick to later log
                // lines on this thread.
                MDC.remove(CRASH_TYPE_MDC_KEY);
            }
        } else if (corruptInstallation) {
            MDC.put(CRASH_TYPE_MDC_KEY, POSSIBLE_CORRUPT_INSTALLATION);

            try {
                LOGGER.error("Class-linkage error — the installation may be corrupt or incompletely updated (in " + t + ")", e);
            } finally {
                MDC.remove(CRASH_TYPE_MDC_KEY);
            }
        } else {
            LOGGER.error("An unhandled application exception occurred in " + t, e);
        }

        // avoid more alerts, when already shown, or not showable
        if (Platform.isFxApplicationThread() && unhandledExceptionAlert == null) {
            // The dialog is deferred so it is not shown from inside the handler.
            Platform.runLater(() -> showErrorDialogAndExit(e, graphicsFailure, corruptInstallation));
        } else {
            Platform.exit();
        }
    }

    /**
     * Detects an {@link IllegalStateException} with a {@code "Not on FX application thread"} message raised from
     * {@code com.sun.glass.ui.Window.notifyDestroy} anywhere in the cause chain, which is a shutdown artefact.
     *
     * @param root the exception to inspect
     * @return {@code true} if the failure is a shutdown teardown artefact
     */
    boolean isShutdownTeardownFailure(Throwable root) {
        // getThrowableList walks the cause chain from root to the deepest cause.
        for (Throwable e : ExceptionUtils.getThrowableList(root)) {
            if (!(e instanceof IllegalStateException)) {
                continue;
            }

            String msg = e.getMessage();

            // The message and the stack frame must both match; the message alone is not enough.
            if ((msg != null) && msg.contains("Not on FX application thread")) {
                for (StackTraceElement frame : e.getStackTrace()) {
                    if ("com.sun.glass.ui.Window".equals(frame.getClassName()) && "notifyDestroy".equals(frame.getMethodName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Detects a lost graphics pipeline anywhere in the cause chain: a {@link NullPointerException} mentioning
     * {@code GraphicsPipeline}, or a stack frame in {@code com.sun.prism.GraphicsPipeline} or in
     * {@code QuantumToolkit.isSupported} / {@code QuantumToolkit.assignScreensAdapters}.
     *
     * @param root the exception to inspect
     * @return {@code true} if the failure indicates a lost graphics pipeline
     */
    boolean isGraphicsPipelineFailure(Throwable root) {
        for (Throwable e : ExceptionUtils.getThrowableList(root)) {
            if (e instanceof NullPointerException) {
                String msg = e.getMessage();

                // The message is checked first, and then the stack frames of the same throwable
                // are checked as well.
                if ((msg != null) && msg.contains("GraphicsPipeline")) {
                    return true;
                }
            }

            for (StackTraceElement frame : e.getStackTrace()) {
                String cls = frame.getClassName();
                String method = frame.getMethodName();

                if ("com.sun.prism.GraphicsPipeline".equals(cls)) {
                    return true;
                }

                if ("com.sun.javafx.tk.quantum.QuantumToolkit".equals(cls) && ("isSupported".equals(method) || "assignScreensAdapters".equals(method))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Detects a class-linkage error ({@link IncompatibleClassChangeError}, {@link VerifyError} or
     * {@link ClassFormatError}) anywhere in the cause chain, which suggests a corrupt or incompletely updated
     * installation.
     *
     * @param root the exception to inspect
     * @return {@code true} if the installation may be corrupt
     */
    boolean isPossibleCorruptInstallation(Throwable root) {
        for (Throwable e : ExceptionUtils.getThrowableList(root)) {
            // IncompatibleClassChangeError also covers its subtypes, such as NoSuchMethodError and
            // AbstractMethodError.
            if ((e instanceof IncompatibleClassChangeError) || (e instanceof VerifyError) || (e instanceof ClassFormatError)) {
                return true;
            }
        }

        return false;
    }

    private void showErrorDialogAndExit(Throwable e, boolean graphicsFailure, boolean corruptInstallation) {
        // avoid more alerts, when already shown
        if (unhandledExceptionAlert != null) {
            return;
        }

        unhandledExceptionAlert = new Alert(Alert.AlertType.ERROR);

        String message;

        if (graphicsFailure) {
            unhandledExceptionAlert.setTitle("Graphics Display Problem");
            unhandledExceptionAlert.setHeaderText("3D rendering is no longer available");

            message = "The application can no longer access your graphics device, so it is unable to render SPL coverage and other 3D views."
                    + " This commonly happens after a display configuration change, or when connecting or reconnecting"
                    + " through Remote Desktop.\n\n"
                    + "Please restart the application — this usually restores rendering. If the problem continues, update your graphics drivers."
                    + supportContactSentence(" You can also ", ".");
        } else if (corruptInstallation) {
            unhandledExceptionAlert.setTitle("Installation Problem");
            unhandledExceptionAlert.setHeaderText("The application may be damaged or incompletely updated");

            message = "A required component failed to load correctly. This usually means the installation is damaged,"
                    + " or a previous update did not finish.\n\n"
                    + "Please reinstall the application from a fresh download."
                    + supportContactSentence(" If the problem continues after reinstalling, please ", ".");
        } else {
            unhandledExceptionAlert.setTitle("Application Exception");
            unhandledExceptionAlert.setHeaderText("Unhandled application exception occurred!");

            message = "We are very sorry for inconvenience." + supportContactSentence(" If your problem persists, please ", ".")
                    + " Please don't forget to attach error detail (below) and describe your problem. We will make it work again as soon as possible.";
        }

        unhandledExceptionAlert.setContentText(message);

        // Create expandable exception details
        String exceptionText = ExceptionUtils.getStackTrace(e);
        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);

        StackPane expContent = new StackPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.getChildren().add(textArea);

        unhandledExceptionAlert.getDialogPane().setExpandableContent(expContent);
        unhandledExceptionAlert.getDialogPane().setExpanded(true);

        // showAndWait blocks the FX thread until the user closes the dialog, and only then does
        // the application exit.
        unhandledExceptionAlert.showAndWait();

        Platform.exit(); // clean shutdown
    }

    /**
     * <p>Builds the support-contact sentence from {@link AppConfig}, or an empty string when the config is absent or an email/link is missing, so the
     * dialog never shows placeholder values like {@code null}.</p>
     *
     * @param prefix text placed before "contact our support center at ..."
     * @param suffix text placed after the contact details
     * @return the sentence, or an empty string
     */
    private String supportContactSentence(String prefix, String suffix) {
        // Any failure while reading the config yields an empty string, so building the error
        // dialog cannot throw a second time.
        try {
            if (appConfig == null) {
                return "";
            }

            String email = appConfig.getSupportEmail();
            String link = appConfig.getSupportLink();

            // Both contacts are required; with only one of them the whole sentence is left out.
            if ((email == null) || email.isBlank() || (link == null) || link.isBlank()) {
                return "";
            }

            // Example: prefix " You can also " with suffix "." gives " You can also contact our
            // support center at <email> or <link>."
            return prefix + "contact our support center at " + email + " or " + link + suffix;
        } catch (Exception ex) {
            LOGGER.warn("Could not resolve support contact details for error dialog", ex);

            return "";
        }
    }

}
