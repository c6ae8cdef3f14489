/*
 * Builds the small JavaFX controls used in the microphone tree rows, mostly a new control with a
 * style class added. The editable label also wires a double click on its parent, and the expander
 * is an empty label that takes up spare horizontal space in an HBox.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics;

import com.evberen.d3.ui.base.components.EditableLabel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.MicrophoneDeleteButton;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.MicrophoneToggleButton;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class MicrophonesWidgetFactory {
    public MicrophoneToggleButton createColourMicButton(Color color) {
        return new MicrophoneToggleButton(color);
    }

    public MicrophoneDeleteButton createDeleteMicButton() {
        return new MicrophoneDeleteButton();
    }

    public CheckBox createCheckBox() {
        CheckBox checkBox = new CheckBox();
        checkBox.getStyleClass().addAll("check-box");
        return checkBox;
    }

    public Label createTotalSplLabel() {
        Label label = new Label();
        label.getStyleClass().addAll("small-label");
        // A crowded row shrinks the other controls, so the SPL stays readable.
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    public ToggleButton createRelativeModeButton() {
        ToggleButton button = new ToggleButton("Relative");
        button.getStyleClass().addAll("small-toggle-button");
        return button;
    }

    public TextField createCoordinatesTextField() {
        return new TextField();
    }

    public Button createPlotAverageButton() {
        Button button = new Button("PlotAverage");
        button.getStyleClass().addAll("small-button");
        return button;
    }

    /**
     * Replaces any click handler the parent had, because setOnMouseClicked holds a single handler.
     */
    public EditableLabel createEditableLabel(Parent parent, boolean bold) {
        EditableLabel label = new EditableLabel("");
        label.getStyleClass().add("small-label");
        if (bold)
            label.getStyleClass().add("bold-label");
        // While the label is not editable it ignores the mouse, so clicks pass through to the
        // parent and its handler.
        label.mouseTransparentProperty().bind(label.editableProperty().not());
        // Double click on the parent makes the label editable
        parent.setOnMouseClicked(me -> {
            // Any click count above one qualifies, so double and triple clicks both start editing.
            if (me.getClickCount() > 1)
                label.setEditable(true);
        });
        return label;
    }

    public MenuItem createMenuItem(String text) {
        MenuItem menuItem = new MenuItem(text);
        menuItem.getStyleClass().add("small-menu-item");
        return menuItem;
    }

    /**
     * At most one pixel tall with unbounded width and ALWAYS horizontal growth, so in an HBox it
     * absorbs the spare width and pushes the controls after it to the far edge.
     */
    public Label createExpander() {
        Label label = new Label();
        label.setMinHeight(0);
        label.setMaxHeight(1.0);
        label.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);
        return label;
    }
}
