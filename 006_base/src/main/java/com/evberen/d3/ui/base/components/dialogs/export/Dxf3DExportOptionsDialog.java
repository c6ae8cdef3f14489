/*
 * Shows a modal dialog with two check boxes, for arrays and for venue, and turns the user's choice
 * into an Options record. Both boxes start with fixed defaults. The OK button stays disabled until
 * at least one box is ticked. OK produces the two flags, and any other close produces null.
 */
package com.evberen.d3.ui.base.components.dialogs.export;

import com.evberen.d3.ui.base.components.dialogs.base.AbstractD3Dialog;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

public class Dxf3DExportOptionsDialog extends AbstractD3Dialog<Dxf3DExportOptionsDialog.Options> {

    private final CheckBox arrays = new CheckBox();
    private final CheckBox venue = new CheckBox();

    @Inject
    public Dxf3DExportOptionsDialog(@Named("primaryStage") Stage primaryStage) throws Exception {
        super(primaryStage, "com/martinaudio/d3/ui/base/components/dialogs/Dialogs");

        setTitle(getBundle().getString("rigging3ddxf.options.title"));
        initModality(Modality.APPLICATION_MODAL);

        // Default: arrays on, venue off.
        arrays.setText(getBundle().getString("rigging3ddxf.options.arrays"));
        arrays.setSelected(true);
        venue.setText(getBundle().getString("rigging3ddxf.options.venue"));
        venue.setSelected(false);

        final Label prompt = new Label(getBundle().getString("rigging3ddxf.options.prompt"));

        final VBox content = new VBox(8, prompt, arrays, venue);
        content.setPadding(new Insets(16, 20, 8, 20));
        getDialogPane().setContent(content);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // The OK button is disabled while both boxes are unticked, so every Options returned
        // through OK has at least one true flag.
        bindOkToSomethingSelected();

        // JavaFX turns a null result into an empty Optional from showAndWait, so Cancel or closing
        // the window gives the caller no Options at all.
        setResultConverter(buttonType -> buttonType == ButtonType.OK
                ? new Options(arrays.isSelected(), venue.isSelected())
                : null);
    }

    private void bindOkToSomethingSelected() {
        // This lookup only finds the OK button because the button types were added to the pane
        // first. Called before that, it would return null and the bind below would fail.
        final Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        okButton.disableProperty().bind(
                arrays.selectedProperty().not()
                        .and(venue.selectedProperty().not()));
    }

    /**
     * arraysOnly() gives the same pair as the dialog's initial check box state: arrays true, venue
     * false.
     */
    public static record Options(boolean arrays, boolean venue) {
        public static Options arraysOnly() {
            return new Options(true, false);
        }
    }
}
