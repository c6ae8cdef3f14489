/*
 * Builds and shows the application's alerts, progress dialogs and file and directory choosers,
 * each owned by or opened over the injected primary stage. Titles, headers and texts come from the
 * dialogs bundle under keys made of a dialog id plus one of the suffix constants. createAlert
 * fills these in only when the key exists, so callers override only what differs. Blocking dialogs
 * return the pressed button or the chosen file. The progress dialog instead returns a delegate
 * that a running task drives. Every chooser opens in the last opened directory from user config
 * when that directory still exists, and it hands a non-null choice back to the config writer.
 */
package com.evberen.d3.ui.base.services.utils;

import com.google.common.base.Strings;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.config.ConfigWriterService;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.project.utils.wrappers.ProjectWrapper;
import com.evberen.d3.model.services.ProjectModelService;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.aeonbits.owner.util.Collections;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DialogFactoryService {

    /**
     * Suffixes appended to a dialog id to form bundle keys; for the id "error" the title key is
     * "error.dialog.title".
     */
    public static final String DIALOG_TITLE_KEY_SUFFIX = ".dialog.title";
    public static final String DIALOG_HEADER_KEY_SUFFIX = ".dialog.header";
    public static final String DIALOG_TEXT_KEY_SUFFIX = ".dialog.text";
    private static final Logger LOGGER = LoggerFactory.getLogger(DialogFactoryService.class);
    /**
     * Supplies only the button captions of the close-project dialog.
     */
    @Inject
    @Named("Global")
    private ResourceBundle globalBundle;
    /**
     * Holds every dialog title, header, text and file filter description. Lookups through
     * getString throw MissingResourceException when the key is absent.
     */
    @Inject
    @Named("Dialogs")
    private ResourceBundle dialogsBundle;
    /**
     * Owner of every alert and parent window of every chooser.
     */
    @Inject
    @Named("primaryStage")
    private Stage mainStage;
    /**
     * Opens the support link and the mail client from the exception dialog.
     */
    @Inject
    private HostServices hostServices;
    @Inject
    private ProjectModelService projectModelService;
    /**
     * Provides the support link, support e-mail address and version shown by the exception dialog.
     */
    @Inject

    private D3AppConfig d3Config;
    /**
     * Read for the last opened directory, the starting point of every chooser.
     */
    @Inject
    private D3UserConfig userConfig;
    /**
     * Receives each non-null chooser result, so the next chooser starts from that location.
     */
    @Inject
    private ConfigWriterService configWriter;

    /**
     * Converts the node's local bounds to screen coordinates and returns the bottom-left corner,
     * so a dialog placed there opens just below the node. For example, a node covering screen x
     * 100 to 180 and y 40 to 65 yields (100, 65). localToScreen returns null for a node that is
     * not in a window, which makes the next line throw.
     */
    public Point2D computeDialogPosition(final Node node) {
        final Bounds nodeBounds = node.localToScreen(node.getBoundsInLocal());
        return new Point2D(nodeBounds.getMinX(), nodeBounds.getMaxY());
    }

    public void showInfoDialog(final String text) {
        // Passes a null header, which the two-argument form turns into no header at all.
        showInfoDialog(null, text);
    }

    public void showInfoDialog(final String header, final String text) {
        final Alert alert = createAlert(Alert.AlertType.INFORMATION, "information");
        // A blank header also clears any header taken from the bundle, so only the content text
        // shows.
        if (StringUtils.isNotBlank(header)) {
            alert.setHeaderText(header);
        } else {
            alert.setHeaderText(null);
        }
        alert.setContentText(text);
        // showAndWait blocks until the dialog closes, and JavaFX allows it only on the application
        // thread.
        alert.showAndWait();
    }

    public void showWarningDialog(final String text) {
        // Title, header and default text come from the "warning" keys; the given text replaces
        // that default text.
        final Alert alert = createAlert(Alert.AlertType.INFORMATION, "warning");
        alert.setContentText(text);
        alert.showAndWait();
    }

    public void showErrorDialog(final String header, final String text) {
        // The given header replaces any header from the "error" keys; passing null removes the
        // header area.
        final Alert alert = createAlert(Alert.AlertType.ERROR, "error");
        alert.setHeaderText(header);
        alert.setContentText(text);
        alert.showAndWait();
    }

    public void showErrorDialog(final String text) {
        // Keeps whatever header createAlert took from the bundle.
        final Alert alert = createAlert(Alert.AlertType.ERROR, "error");
        alert.setContentText(text);
        alert.showAndWait();
    }

    /**
     * Error-titled dialog whose default buttons are replaced by Yes and No; the caller inspects
     * the returned Optional for YES.
     */
    public Optional<ButtonType> showErrorDialogWithConfirmation(final String header, final String text) {
        final Alert alert = createAlert(Alert.AlertType.CONFIRMATION, "error");
        alert.setHeaderText(header);
        alert.setContentText(text);
        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);

        return alert.showAndWait();
    }

    /**
     * As above, with the content made of the optional text, the items one per bulleted line and
     * the closing question, the parts separated by blank lines.
     */
    public Optional<ButtonType> showErrorDialogWithConfirmation(final String header, final String text,
                                                                final List<String> items, final String question) {
        // Example: text "Failed", items [a, b] and question "Retry?" give "Failed", a blank line,
        // "• a", "• b", a blank line, then "Retry?".
        final StringBuilder content = new StringBuilder();
        if (StringUtils.isNotBlank(text)) {
            content.append(text).append("\n\n");
        }
        // Items must not be null; an empty list leaves only the text and the question.
        items.forEach(item -> content.append("\u2022 ").append(item).append("\n"));
        if (StringUtils.isNotBlank(question)) {
            content.append("\n").append(question);
        }
        // strip drops the newline left after the last item when the question is blank, and the
        // leading newline when text and items are both empty, so "\nRetry?" becomes "Retry?".
        return showErrorDialogWithConfirmation(header, content.toString().strip());
    }

    /**
     * An information dialog listing each section heading with its items as bulleted lines, in a
     * scroll pane, followed by the closing note unless it is blank.
     */
    public void showInfoDialogWithLists(final String header, final Map<String, List<String>> sections, final String closingNote) {
        final Alert alert = createAlert(Alert.AlertType.INFORMATION, "information");
        alert.setHeaderText(header);

        // Headings and items share one flat column with 4-pixel spacing, in the map's iteration
        // order; a LinkedHashMap keeps the caller's section order.
        final VBox lists = new VBox(4d);
        sections.forEach((heading, items) -> {
            final Label headingLabel = new Label(heading);
            headingLabel.setWrapText(true);
            lists.getChildren().add(headingLabel);
            items.forEach(item -> {
                final Label itemLabel = new Label("\u2022 " + item);
                itemLabel.setWrapText(true);
                lists.getChildren().add(itemLabel);
            });
        });
        // Fit-to-width makes the labels wrap at the pane width instead of scrolling sideways. The
        // 500 by 250 preferred size keeps long lists from enlarging the dialog; they scroll
        // vertically instead.
        final ScrollPane scrollPane = new ScrollPane(lists);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefSize(500d, 250d);

        // The note sits outside the scroll pane, so it stays visible however long the lists are.
        final VBox content = new VBox(8d, scrollPane);
        if (StringUtils.isNotBlank(closingNote)) {
            final Label noteLabel = new Label(closingNote);
            noteLabel.setWrapText(true);
            content.getChildren().add(noteLabel);
        }
        // Custom content takes the place of any content text from the bundle.
        alert.getDialogPane().setContent(content);
        alert.showAndWait();
    }

    /**
     * A null position leaves placement to the dialog's default.
     */
    public Optional<ButtonType> showConfirmationDialog(final Alert.AlertType type, final String text) {
        return showConfirmationDialog(type, text, null);
    }

    public Optional<ButtonType> showConfirmationDialog(final Alert.AlertType type, final String text, final Point2D position) {
        // Uses the caller's alert type but always the "confirmation" bundle keys.
        final Alert alert = createAlert(type, "confirmation");

        // A position, for example one from computeDialogPosition, is set before showAndWait so it
        // applies when the window opens.
        if (position != null) {
            alert.setX(position.getX());
            alert.setY(position.getY());
        }

        alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        alert.setContentText(text);

        return alert.showAndWait();
    }

    public Optional<ButtonType> showConfirmationDialog(final String text) {
        return showConfirmationDialog(text, null);
    }

    public Optional<ButtonType> showConfirmationDialog(final String text, final Point2D position) {
        return showConfirmationDialog(Alert.AlertType.CONFIRMATION, text, position);
    }

    public void showExceptionDialog(final Throwable throwable) {
        final String dialogId = "exception";
        final Alert alert = createAlert(Alert.AlertType.ERROR, dialogId);

        // The message is spread over the bundle keys text1 to text4 so the two links can sit
        // between plain labels. The order is text1, the support link captioned by text2, text3 and
        // the e-mail link, with text4 on its own line below.
        final Hyperlink homepageLink = new Hyperlink(dialogsBundle.getString(dialogId + DIALOG_TEXT_KEY_SUFFIX + 2));
        homepageLink.setOnAction(event -> {
            // Opens the configured support link through the host environment.
            hostServices.showDocument(d3Config.getSupportLink());
        });

        final Hyperlink emailLink = new Hyperlink(d3Config.getSupportEmail());
        emailLink.setOnAction(event -> {
            // The mailto: prefix makes the host open a mail client addressed to the support
            // address.
            hostServices.showDocument("mailto:" + d3Config.getSupportEmail());
        });

        final TextFlow message = new TextFlow(
                new Label(dialogsBundle.getString(dialogId + DIALOG_TEXT_KEY_SUFFIX + 1)),
                homepageLink,
                new Label(dialogsBundle.getString(dialogId + DIALOG_TEXT_KEY_SUFFIX + 3)),
                emailLink
        );
        final Label instructionsLabel = new Label(dialogsBundle.getString(dialogId + DIALOG_TEXT_KEY_SUFFIX + 4));
        final VBox vbox = new VBox(message, instructionsLabel);

        alert.getDialogPane().setContent(vbox);

        // The full stack trace, including causes, goes into the read-only detail area after a
        // timestamp and the application version, so the user can copy it into a report.
        final String exceptionText = ExceptionUtils.getStackTrace(throwable);
        final StringBuilder detail = new StringBuilder();
        detail.append("Date: ")
                .append(ZonedDateTime.now().toString())
                .append("\n\r")
                .append("D3 version: ")
                .append(d3Config.getVersion())
                .append("\n\r")
                .append("Exception detail: ")
                .append("\n\r")
                .append(exceptionText);

        final Label label = new Label(dialogsBundle.getString(dialogId + ".dialog.detail"));

        final TextArea textArea = new TextArea(detail.toString());
        textArea.setEditable(false);
        textArea.setWrapText(true);

        // Unbounded maximum sizes plus ALWAYS growth let the text area fill the expandable area
        // when the dialog is resized.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        final GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

        alert.getDialogPane().setExpandableContent(expContent);
        // Expanded from the start, so the details show without an extra click.
        alert.getDialogPane().setExpanded(true);

        alert.showAndWait();
    }

    /**
     * Builds the dialog but does not show it. The returned delegate's taskStarted shows it without
     * blocking, and taskFinished hides it. Type NONE brings no buttons, so without the cancel
     * option the dialog has none.
     */
    public ProgressDelegate showProgressDialog(final boolean withCancelButton) {
        final Alert alert = createAlert(Alert.AlertType.NONE, "progress");
        if (withCancelButton) {
            // Cancel becomes the only button.
            alert.getButtonTypes().setAll(ButtonType.CANCEL);
        }
        // Extra style class so stylesheets can target progress dialogs.
        alert.getDialogPane().getStyleClass().add("progress-dialog");
        final ProgressBar progressBar = new ProgressBar();
        progressBar.setMaxWidth(Double.MAX_VALUE);
        // Set to 0 because a new ProgressBar starts indeterminate, and incrementProgress adds to
        // the current value.
        progressBar.setProgress(0d);
        final Label messageLabel = new Label();
        messageLabel.setMaxWidth(Double.MAX_VALUE);
        messageLabel.setWrapText(true);
        messageLabel.setTextAlignment(TextAlignment.CENTER);
        messageLabel.setText("");

        final VBox content = new VBox(progressBar, messageLabel);
        content.setMaxWidth(Double.MAX_VALUE);
        content.setPrefSize(300d, 100d);
        alert.getDialogPane().setContent(content);

        final ProgressDelegate result = new ProgressDelegate() {

            // Written when cancel is requested and read by isCancelRequest, possibly on another
            // thread; volatile makes the write visible there.
            private volatile boolean isCancelled;

            @Override
            public void publishMessage(final String message) {
                // The update goes through FxUtils.ensureFxThread rather than running directly,
                // since controls in a showing scene may only change on the JavaFX application
                // thread.
                FxUtils.ensureFxThread(() -> messageLabel.setText(message));
            }

            public void publishMessage(final String stringFormat, final Object... params) {
                // For example, ("%d of %d", 3, 10) gives "3 of 10"; a malformed pattern throws in
                // the caller's thread before anything is published.
                final String message = String.format(stringFormat, params);
                publishMessage(message);
            }

            @Override
            public void incrementProgress(final double value) {
                FxUtils.ensureFxThread(() -> {
                    // Adds to the current value and caps the result at 1, so 0.9 plus 0.25 shows
                    // 1.0. There is no lower bound, so a negative value moves the bar back.
                    double newValue = progressBar.getProgress() + value;
                    newValue = Math.min(newValue, 1d);
                    progressBar.setProgress(newValue);
                });
            }

            @Override
            public boolean isCancelRequest() {
                return isCancelled;
            }

            @Override
            public void setCancelRequest() {
                // The message is published first, and the flag is set right after; the task sees
                // the request on its next isCancelRequest check.
                publishMessage("Cancelling...");
                isCancelled = true;
            }

            @Override
            public void taskStarted() {
                try {
                    // show does not block, so the caller continues while the dialog is up. A
                    // failure to show is only logged and does not stop the task.
                    alert.show();
                } catch (final Exception e) {
                    LOGGER.error("Unable to show progress dialog.", e);
                }
            }

            public void taskFinished() {
                // a dialog without a cancel button cannot be hidden, so add one temporarily
                if (!withCancelButton) {
                    alert.getButtonTypes().add(ButtonType.CANCEL);
                }
                alert.hide();
                if (!withCancelButton) {
                    // Removed again so the button set matches its state before taskFinished.
                    alert.getButtonTypes().remove(ButtonType.CANCEL);
                }
            }
        };

        if (withCancelButton) {
            // The lookup finds a button only because CANCEL was added above under the same
            // condition. Pressing it records the request through the delegate, so the task can
            // stop itself.
            final Button cancelButton = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
            cancelButton.setOnAction(event -> {
                result.setCancelRequest();
            });
        }
        return result;
    }

    public Optional<ButtonType> showCloseProjectDialog() {
        final String dialogID = "closeproject";
        // Save and Don't save carry YES and NO button data, and the built-in CANCEL is the third
        // choice, so callers can tell the three outcomes apart.
        final ButtonType saveButton = new ButtonType(globalBundle.getString("save.text"), ButtonBar.ButtonData.YES);
        final ButtonType dontSaveButton = new ButtonType(globalBundle.getString("dont.save.text"), ButtonBar.ButtonData.NO);
        final ProjectWrapper wrapper = new ProjectWrapper(projectModelService.getProject());
        // The "closeproject" text is a format pattern whose placeholder receives the current
        // project's name.
        final String message = String.format(getDialogText(dialogID), wrapper.getProjectName());
        // Built directly rather than with createAlert, so only the title comes from the bundle and
        // the owner has to be set by hand.
        final Alert alert = new Alert(Alert.AlertType.NONE, message, saveButton, dontSaveButton, ButtonType.CANCEL);
        alert.initOwner(mainStage);

        alert.setTitle(getDialogTitle(dialogID));

        return alert.showAndWait();
    }

    public File showLoadFileChooseDialog(final PersistenceFormat format) {
        return showLoadFileChooseDialog(format, null);
    }

    public File showLoadFileChooseDialog(final PersistenceFormat format, final String initialFileName) {
        final String dialogId = "loadfile";
        return showLoadFileChooseDialog(format, initialFileName, dialogId);
    }

    /**
     * Returns the chosen file, or null when the chooser is cancelled; a null result leaves the
     * stored directory untouched.
     */
    public File showLoadFileChooseDialog(final PersistenceFormat format, final String initialFileName, final String dialogId) {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getDialogTitle(dialogId));
        // The format's own filter comes first, then all files.
        fileChooser.getExtensionFilters().addAll(getProjectExtensionFilters(format));
        if (!Strings.isNullOrEmpty(initialFileName)) {
            fileChooser.setInitialFileName(initialFileName);
        }

        final File lastOpenedDirectory = userConfig.lastOpenedDirectory();

        // A stored directory that no longer exists is skipped, leaving the chooser at its own
        // default location.
        if (lastOpenedDirectory != null && lastOpenedDirectory.exists()) {
            fileChooser.setInitialDirectory(lastOpenedDirectory);
        }

        final File result = fileChooser.showOpenDialog(mainStage);

        if (result != null) {
            // The chosen file itself is handed to the config writer, not its parent directory.
            configWriter.setLastOpenedDirectory(result);
        }

        return result;
    }

    public File showSaveFileChooseDialog(final PersistenceFormat format) {
        return showSaveFileChooseDialog(format, null);
    }

    public File showSaveFileChooseDialog(final PersistenceFormat format, final String initialFileName) {
        final String dialogId = "savefile";
        return showSaveFileChooseDialog(format, initialFileName, dialogId);
    }

    public File showSaveFileChooseDialog(final PersistenceFormat format, final String initialFileName, final String dialogId) {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getDialogTitle(dialogId));
        fileChooser.getExtensionFilters().addAll(getProjectExtensionFilters(format));

        // Without a given name, the field is prefilled with a wildcard of "*." plus the format's
        // extension.
        if (Strings.isNullOrEmpty(initialFileName)) {
            fileChooser.setInitialFileName("*." + format.getFileExtension());
        } else {
            fileChooser.setInitialFileName(initialFileName);
        }

        final File lastOpenedDirectory = userConfig.lastOpenedDirectory();

        if (lastOpenedDirectory != null && lastOpenedDirectory.exists()) {
            fileChooser.setInitialDirectory(lastOpenedDirectory);
        }

        final File result = fileChooser.showSaveDialog(mainStage);

        if (result != null) {
            configWriter.setLastOpenedDirectory(result);
        }

        return result;
    }

    /**
     * Variant for any file type: the filter description comes from the given bundle key, and a
     * chosen name gets the extension appended when it lacks it.
     */
    public File showSaveFileChooseDialog(final String extension, final String descriptionKey,
                                         final String initialFileName, final String dialogId) {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getDialogTitle(dialogId));

        final String desc = dialogsBundle.getString(descriptionKey);
        final FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(desc, "*." + extension);
        final FileChooser.ExtensionFilter allFiles = new FileChooser.ExtensionFilter(dialogsBundle.getString("all.desc"), "*.*");
        fileChooser.getExtensionFilters().addAll(filter, allFiles);
        // Selected explicitly so the type filter is active when the chooser opens.
        fileChooser.setSelectedExtensionFilter(filter);

        if (Strings.isNullOrEmpty(initialFileName)) {
            fileChooser.setInitialFileName("*." + extension);
        } else {
            fileChooser.setInitialFileName(initialFileName);
        }

        final File lastOpenedDirectory = userConfig.lastOpenedDirectory();
        if (lastOpenedDirectory != null && lastOpenedDirectory.exists()) {
            fileChooser.setInitialDirectory(lastOpenedDirectory);
        }

        final File result = fileChooser.showSaveDialog(mainStage);
        if (result != null) {
            configWriter.setLastOpenedDirectory(result);
        }

        // For extension "csv", a typed "report" becomes "report.csv"; a cancelled chooser still
        // yields null.
        return ensureExtension(result, extension);
    }

    /**
     * The check ignores case, so "A.PNG" passes for "png". Any other name gets the extension
     * appended as given, so "a.txt" with "csv" becomes "a.txt.csv".
     */
    private static File ensureExtension(final File file, final String extension) {
        if (file == null) {
            return null;
        }
        if (file.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
            return file;
        }
        return new File(file.getParentFile(), file.getName() + "." + extension);
    }

    /**
     * Offers a PNG filter plus all files and returns the choice as it is, without appending an
     * extension.
     */
    public File showSaveImageChooseDialog(final String format) {
        final String dialogId = "saveimage";
        final String desc = dialogsBundle.getString("png.desc");
        final FileChooser.ExtensionFilter d3fileExtension = new FileChooser.ExtensionFilter(desc, "*.png");
        final String all = dialogsBundle.getString("all.desc");
        final FileChooser.ExtensionFilter allFiles = new FileChooser.ExtensionFilter(all, "*.*");
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(getDialogTitle(dialogId));
        fileChooser.getExtensionFilters().addAll(Collections.list(d3fileExtension, allFiles));

        final File lastOpenedDirectory = userConfig.lastOpenedDirectory();

        if (lastOpenedDirectory != null && lastOpenedDirectory.exists()) {
            fileChooser.setInitialDirectory(lastOpenedDirectory);
        }

        final File result = fileChooser.showSaveDialog(mainStage);

        if (result != null) {
            configWriter.setLastOpenedDirectory(result);
        }

        return result;
    }


    /**
     * Same last-directory handling as the file choosers; returns null when cancelled.
     */
    public File showDirectoryChooseDialog() {
        final String dialogId = "choosedir";
        final DirectoryChooser dirChooser = new DirectoryChooser();

        dirChooser.setTitle(getDialogTitle(dialogId));

        final File lastOpenedDirectory = userConfig.lastOpenedDirectory();

        if (lastOpenedDirectory != null && lastOpenedDirectory.exists()) {
            dirChooser.setInitialDirectory(lastOpenedDirectory);
        }

        final File result = dirChooser.showDialog(mainStage);

        if (result != null) {
            configWriter.setLastOpenedDirectory(result);
        }

        return result;
    }

    /**
     * Every alert built here is owned by the main stage. Title, header and content are taken from
     * the bundle only for keys that exist, so a dialog id needs only the keys it uses; callers'
     * later setters override them. A missing title is logged, not thrown.
     */
    private Alert createAlert(final Alert.AlertType alertType, final String dialogKey) {
        final Alert result = new Alert(alertType);
        result.initOwner(mainStage);

        final String dialogTitleKey = getDialogTitleKey(dialogKey);

        if (dialogsBundle.containsKey(dialogTitleKey)) {
            final String title = dialogsBundle.getString(dialogTitleKey);
            result.setTitle(title);
        } else {
            LOGGER.warn("Dialog title is missing!");
        }

        final String dialogHeaderKey = getDialogHeaderKey(dialogKey);
        if (dialogsBundle.containsKey(dialogHeaderKey)) {
            final String header = dialogsBundle.getString(dialogHeaderKey);
            result.setHeaderText(header);
        }

        final String dialogTextKey = getDialogTextKey(dialogKey);
        if (dialogsBundle.containsKey(dialogTextKey)) {
            final String text = dialogsBundle.getString(dialogTextKey);
            result.setContentText(text);
        }

        return result;
    }

    /**
     * Unlike createAlert, these lookups throw MissingResourceException when the key is absent.
     */
    private String getDialogTitle(final String dialogKey) {
        final String key = getDialogTitleKey(dialogKey);
        return dialogsBundle.getString(key);
    }

    private String getDialogHeader(final String dialogKey) {
        final String key = getDialogHeaderKey(dialogKey);
        return dialogsBundle.getString(key);
    }

    private String getDialogText(final String dialogKey) {
        final String key = getDialogTextKey(dialogKey);
        return dialogsBundle.getString(key);
    }

    private String getDialogTitleKey(final String dialogKey) {
        return dialogKey + DIALOG_TITLE_KEY_SUFFIX;
    }

    private String getDialogHeaderKey(final String dialogKey) {
        return dialogKey + DIALOG_HEADER_KEY_SUFFIX;
    }

    private String getDialogTextKey(final String dialogKey) {
        return dialogKey + DIALOG_TEXT_KEY_SUFFIX;
    }

    /**
     * The description key is the format's extension plus ".desc". For example, extension "abc"
     * looks up "abc.desc" and matches "*.abc".
     */
    private Collection<FileChooser.ExtensionFilter> getProjectExtensionFilters(final PersistenceFormat format) {
        final String descKey = format.getFileExtension() + ".desc";
        final String desc = dialogsBundle.getString(descKey);
        final FileChooser.ExtensionFilter d3fileExtension = new FileChooser.ExtensionFilter(desc, "*." + format.getFileExtension());
        final String all = dialogsBundle.getString("all.desc");
        final FileChooser.ExtensionFilter allFiles = new FileChooser.ExtensionFilter(all, "*.*");
        return Collections.list(d3fileExtension, allFiles);
    }
}
