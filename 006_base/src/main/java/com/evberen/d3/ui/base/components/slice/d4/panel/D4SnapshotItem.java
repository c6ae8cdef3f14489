package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.javafx.utils.DialogUtils;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.ui.base.services.StatusBarUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.slice.SnapshotRecallTask;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single row in the D4 snapshot list.
 * <p>
 * Auto-saved snapshots show a name {@link TextField} for naming the snapshot,
 * a "Save" button to create it, and a "Recall" button that is visible only
 * when this snapshot is not the active one.
 * <p>
 * User snapshots show (left to right):
 * <ul>
 *   <li>Checkbox – selection for batch operations</li>
 *   <li>Info (i) button – hover shows the description, click opens a popup to edit it</li>
 *   <li>Label/TextField – snapshot name; double-click to rename inline</li>
 *   <li>"Overwrite" button – visible only when the speaker setup has an auto-saved snapshot</li>
 *   <li>"Recall" button – visible on every row except the active one</li>
 * </ul>
 * Active rows have a green background; inactive ones grey.
 */
public class D4SnapshotItem extends HBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(D4SnapshotItem.class);

    private static final String STYLE_NORMAL = "-fx-background-color: #f0f0f0; -fx-border-color: #c0c0c0; -fx-border-width: 1; -fx-border-style: solid;";
    private static final String STYLE_ACTIVE = "-fx-background-color: #d4edda; -fx-border-color: #28a745; -fx-border-width: 1; -fx-border-style: solid;";
    private static final int SPACING = 8;

    private final SpeakerSetup speakerSetup;
    private final SliceSnapshot sliceSnapshot;
    private final SliceCommandUIService cmdService;
    private final StatusBarUIService statusBarService;
    private final D3TasksManagerService tasksManagerService;

    private CheckBox selectedCheckBox;
    private Label nameLabel;
    private Button recallButton;
    private boolean renaming; // guard to prevent commitRename/cancelRename from double-firing

    private Runnable onRecallStarted;
    private Consumer<SliceSnapshot> onRecallCompleted;
    private Runnable onSelectionChanged;

    public D4SnapshotItem(SpeakerSetup speakerSetup,
                          SliceSnapshot sliceSnapshot,
                          SliceCommandUIService cmdService,
                          StatusBarUIService statusBarService,
                          D3TasksManagerService tasksManagerService) {
        super(SPACING);
        this.speakerSetup = speakerSetup;
        this.sliceSnapshot = sliceSnapshot;
        this.cmdService = cmdService;
        this.statusBarService = statusBarService;
        this.tasksManagerService = tasksManagerService;

        setStyle(STYLE_NORMAL);
        setPadding(new Insets(6, 5, 6, 5));
        setAlignment(Pos.CENTER_LEFT);

        // The snapshot type decides which controls exist. On auto-saved rows, selectedCheckBox and
        // nameLabel stay null, and only recallButton is shared by both layouts.
        if (sliceSnapshot.getType() == SliceSnapshot.SliceSnapshotType.AUTO_SAVED) {
            buildAutoSavedRow();
        } else {
            buildUserRow();
        }
    }

    // -------------------------------------------------------------------------
    // Row builders
    // -------------------------------------------------------------------------

    /**
     * Builds the row for the auto-saved snapshot.
     * Layout: [ nameField (HGrow) ] [ Save ]  [ Recall ]
     * The Recall button is only shown when this row is not the active snapshot.
     */
    private void buildAutoSavedRow() {
        TextField nameField = new TextField(sliceSnapshot.getName());
        nameField.setStyle("-fx-border-color: #999999; -fx-border-width: 1; -fx-padding: 2 4 2 6;");
        HBox.setHgrow(nameField, Priority.ALWAYS);
        nameField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // Deferred so the selection is applied after focus handling finishes. Otherwise the
            // mouse press that gives the field focus would move the caret and clear the selection
            // straight away.
            if (isFocused) Platform.runLater(nameField::selectAll);
        });

        Button saveButton = new Button("Save");
        saveButton.setStyle("-fx-min-width: 4.5em; -fx-background-color: #007bff; -fx-text-fill: white;");
        // Disabled while the name field is blank
        saveButton.setDisable(Strings.isBlank(nameField.getText()));
        nameField.textProperty().addListener((obs, oldText, newText) ->
                saveButton.setDisable(Strings.isBlank(newText)));

        Runnable saveAction = () -> {
            // The name is trimmed, so whitespace-only input never creates a snapshot. This matches
            // the blank check that disables the Save button.
            String name = nameField.getText().trim();
            if (!name.isEmpty()) {
                cmdService.addSnapshot(speakerSetup, name);
                // Reset the field back to the auto-saved snapshot's name
                nameField.setText(sliceSnapshot.getName());
            }
        };
        saveButton.setOnAction(e -> saveAction.run());
        // Pressing Enter in the TextField triggers the same save action
        nameField.setOnAction(e -> saveAction.run());

        recallButton = new Button("Recall");
        recallButton.setStyle("-fx-min-width: 4.5em; -fx-background-color: #28a745; -fx-text-fill: white;");
        // Collapses out of the layout whenever it is hidden
        recallButton.managedProperty().bind(recallButton.visibleProperty());
        recallButton.setOnAction(e -> doRecall());

        getChildren().addAll(nameField, saveButton, recallButton);
    }

    /**
     * Builds the row for a user-created snapshot.
     * Layout: [ check ] [ i ] [ nameLabel (HGrow) ] [ Overwrite ] [ Recall ]
     * The Overwrite button is visible only when the speaker setup has an auto-saved snapshot.
     * The Recall button is visible only on inactive rows.
     */
    private void buildUserRow() {
        selectedCheckBox = new CheckBox();
        selectedCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (onSelectionChanged != null) onSelectionChanged.run();
        });

        // Info button with a custom tooltip showing the snapshot description
        Button infoButton = createInfoButton();

        nameLabel = new Label(sliceSnapshot.getName());
        HBox.setHgrow(nameLabel, Priority.ALWAYS);
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        // Double-click the label to enter inline rename mode
        nameLabel.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) startRename();
        });

        Button overwriteButton = new Button("Overwrite");
        overwriteButton.setStyle("-fx-min-width: 6em;");
        // Overwrite is only shown when the speaker setup has an auto-saved snapshot
        boolean hasAutoSaved = cmdService.hasAutoSavedSnapshot(speakerSetup);
        // This is checked once, when the row is built. If an auto-saved snapshot appears later,
        // the row has to be rebuilt for the button to show.
        overwriteButton.setVisible(hasAutoSaved);
        // Managed follows visibility, so a hidden Overwrite button takes no space.
        overwriteButton.setManaged(hasAutoSaved);
        overwriteButton.setOnAction(e -> {
            boolean confirmed = DialogUtils.showConfirm("Overwrite Snapshot",
                    "Overwrite snapshot '" + sliceSnapshot.getName() + "'?");
            if (confirmed) cmdService.overwriteSnapshot(speakerSetup, sliceSnapshot);
        });

        recallButton = new Button("Recall");
        recallButton.setStyle("-fx-min-width: 4.5em; -fx-background-color: #28a745; -fx-text-fill: white;");
        // visibility is driven by updateActiveState()
        recallButton.setOnAction(e -> doRecall());

        getChildren().addAll(selectedCheckBox, infoButton, nameLabel, overwriteButton, recallButton);
    }

    // -------------------------------------------------------------------------
    // Info button / description tooltip
    // -------------------------------------------------------------------------

    /**
     * Creates an "i" button with a custom {@link Tooltip} and a click handler
     * for opening a popup-based description editor.
     */
    private Button createInfoButton() {
        Button btn = new Button("i");
        btn.setStyle("-fx-min-width: 1.3em; -fx-max-width: 1.3em; "
                + "-fx-font-size: 0.85em; -fx-font-style: italic; "
                + "-fx-padding: 0 0 0 0;");

        Tooltip tooltip = new Tooltip();
        tooltip.setShowDelay(Duration.millis(250));
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(300);
        updateTooltipText(tooltip);
        btn.setTooltip(tooltip);

        // Click i -> open description editor in a popup. Tooltip remains hover-only.
        btn.setOnAction(e -> showDescriptionPopup(btn, tooltip));

        return btn;
    }

    private void updateTooltipText(Tooltip tooltip) {
        String desc = sliceSnapshot.getDescription();
        if (desc != null && !desc.isBlank()) {
            tooltip.setText(desc);
            tooltip.setStyle("");
        } else {
            tooltip.setText("No description");
            tooltip.setStyle("-fx-font-style: italic;");
        }
    }

    private void showDescriptionPopup(Button anchor, Tooltip tooltip) {
        Popup popup = new Popup();
        popup.setAutoHide(true);

        TextArea textArea = new TextArea(sliceSnapshot.getDescription());
        textArea.setPrefRowCount(5);
        textArea.setPrefColumnCount(25);
        textArea.setWrapText(true);
        textArea.setStyle("-fx-border-color: #cccccc; "
                + "-fx-border-width: 1; "
                + "-fx-border-radius: 2; "
                + "-fx-background-color: white, white; "
                + "-fx-background-radius: 2; "
                + "-fx-focus-color: transparent; "
                + "-fx-faint-focus-color: transparent;");
        // The ".content" node exists only once a skin is installed, so the lookup waits for the
        // skin. It is then deferred again so the skin's children are in place before they are
        // looked up.
        textArea.skinProperty().addListener((obs, oldSkin, newSkin) -> Platform.runLater(() -> {
            Node contentNode = textArea.lookup(".content");
            // The lookup can still find nothing, so the style is applied only when the node
            // exists.
            if (contentNode != null) {
                contentNode.setStyle("-fx-background-color: white;");
            }
        }));

        Button okButton = new Button("OK");
        okButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-min-width: 5em;");
        HBox buttonBar = new HBox(okButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(6, textArea, buttonBar);
        content.setPadding(new Insets(8));
        content.setStyle("-fx-background-color: white; -fx-background-radius: 4; -fx-border-color: #cccccc; -fx-border-radius: 4; -fx-border-width: 1;");

        Runnable saveAndClose = () -> {
            String text = textArea.getText();
            // A null text stays null rather than becoming an empty string. Any other text is
            // stored trimmed.
            sliceSnapshot.setDescription(text == null ? null : text.trim());
            // The tooltip is refreshed here because it only reads the description when asked.
            updateTooltipText(tooltip);
            popup.hide();
        };

        okButton.setOnAction(e -> saveAndClose.run());
        // Clicking outside the popup auto-hides it and saves as well, so any way of closing it
        // except hiding it in code keeps the edit. Hiding through popup.hide() in saveAndClose
        // does not raise the auto-hide event, so the save runs once.
        popup.setOnAutoHide(e -> saveAndClose.run());

        popup.getContent().add(content);

        Bounds screenBounds = anchor.localToScreen(anchor.getBoundsInLocal());
        // Screen coordinates put the popup's top-left corner 2 pixels below the bottom-left of the
        // "i" button.
        popup.show(anchor, screenBounds.getMinX(), screenBounds.getMaxY() + 2);
    }

    // -------------------------------------------------------------------------
    // Inline rename
    // -------------------------------------------------------------------------

    /**
     * Swaps the {@link #nameLabel} out of the HBox and replaces it with a
     * {@link TextField} in-place.  The field is pre-filled with the current name
     * and receives focus so the user can immediately type a new one.
     * Pressing Enter or losing focus commits the change; pressing Escape cancels it.
     */
    private void startRename() {
        int labelIndex = getChildren().indexOf(nameLabel);
        // A negative index means the label is not a child, for example because a rename already
        // has it swapped out. The renaming flag also blocks a second double-click while editing.
        if (labelIndex < 0 || renaming) return;

        renaming = true;
        TextField editField = new TextField(sliceSnapshot.getName());
        HBox.setHgrow(editField, Priority.ALWAYS);

        // The field replaces the label at the same position, so the row order is kept.
        getChildren().set(labelIndex, editField);
        editField.requestFocus();
        Platform.runLater(editField::selectAll);

        // The index is captured once. Restoring at that index assumes no other child is inserted
        // or removed while the rename is open.
        editField.setOnAction(e -> commitRename(editField, labelIndex));
        editField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) cancelRename(editField, labelIndex);
        });
        // losing focus also commits
        editField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // Several exits can fire for one edit. Pressing Enter commits and swaps the field out,
            // which then loses focus and calls commitRename again. Escape cancels, and the focus
            // loss then tries to commit. The renaming flag makes the second call return.
            if (!isFocused) commitRename(editField, labelIndex);
        });
    }

    private void commitRename(TextField editField, int labelIndex) {
        if (!renaming) return; // guard: already committed or cancelled
        // The flag is cleared before the children are changed, because the swap itself can fire
        // the focus listener and re-enter this method.
        renaming = false;

        String newName = editField.getText().trim();
        // A blank or unchanged name leaves the snapshot untouched, but the label is still put back
        // below.
        if (!newName.isEmpty() && !newName.equals(sliceSnapshot.getName())) {
            // This must be read before setName, because once the name changes it can no longer be
            // matched against the active name.
            boolean wasActive = sliceSnapshot.getName().equals(speakerSetup.getActiveSnapshotName());
            sliceSnapshot.setName(newName);
            nameLabel.setText(newName);
            // If this snapshot was the active one, keep the active name in sync
            if (wasActive) {
                speakerSetup.setActiveSnapshotName(newName);
            }
        }
        getChildren().set(labelIndex, nameLabel);
    }

    private void cancelRename(TextField editField, int labelIndex) {
        if (!renaming) return;
        renaming = false;
        getChildren().set(labelIndex, nameLabel);
    }

    // -------------------------------------------------------------------------
    // Recall
    // -------------------------------------------------------------------------

    private void doRecall() {
        // The start callback runs before the task is created or submitted.
        if (onRecallStarted != null) onRecallStarted.run();

        SnapshotRecallTask task = cmdService.recallSnapshot(speakerSetup, sliceSnapshot);
        task.setOnRecallApplied(snap -> {
            statusBarService.publishMessageWithTimeout("Snapshot recalled successfully.");
            if (onRecallCompleted != null) onRecallCompleted.accept(snap);
        });
        task.setOnFailed(e -> {
            LOGGER.error("Snapshot recall failed for '{}'", sliceSnapshot.getName(), task.getException());
            DialogUtils.showAlert(Alert.AlertType.ERROR, "Snapshot Recall", "Snapshot recall FAILED");
            statusBarService.publishMessageWithTimeout("Snapshot recall FAILED!");
            // Failure also reports completion, with this row's own snapshot, so callers that
            // reacted to onRecallStarted can leave their recall state either way.
            if (onRecallCompleted != null) onRecallCompleted.accept(sliceSnapshot);
        });
        // The task runs through the tasks manager with its progress shown in the status bar. The
        // success and failure handlers must be set before this call.
        tasksManagerService.executeTask(task, ProgressBarType.IN_STATUS_BAR, false);
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Updates the active/inactive visual state of this row by comparing
     * the snapshot name against {@link SpeakerSetup#getActiveSnapshotName()}.
     * Shows/hides the Recall button and updates the row background.
     */
    public void updateActiveState() {
        String activeSnapshotName = speakerSetup.getActiveSnapshotName();
        // A snapshot with a null name is never treated as active, even if the active name is also
        // null.
        boolean isActive = sliceSnapshot.getName() != null
                && sliceSnapshot.getName().equals(activeSnapshotName);
        // Recall is available only on inactive rows
        recallButton.setVisible(!isActive);
        setStyle(isActive ? STYLE_ACTIVE : STYLE_NORMAL);
    }

    public void setOnRecallStarted(Runnable callback) { this.onRecallStarted = callback; }

    public void setOnRecallCompleted(Consumer<SliceSnapshot> callback) { this.onRecallCompleted = callback; }

    public void setOnSelectionChanged(Runnable callback) { this.onSelectionChanged = callback; }

    /**
     * Auto-saved rows have no checkbox, so callers get null there and must check for it.
     */
    public BooleanProperty selectedProperty() {
        return selectedCheckBox != null ? selectedCheckBox.selectedProperty() : null;
    }

    public SliceSnapshot getSliceSnapshot() { return sliceSnapshot; }

    /** Unbinds the checkbox's selected property, if this row has one. */
    public void dispose() {
        // Only the checkbox is handled. Auto-saved rows have nothing to release here.
        if (selectedCheckBox != null) selectedCheckBox.selectedProperty().unbind();
    }
}
