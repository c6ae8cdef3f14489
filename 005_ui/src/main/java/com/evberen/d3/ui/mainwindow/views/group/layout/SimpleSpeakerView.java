/*
 * Shows a simple speaker as a fixed-size box holding its name and ties it into the pane model's
 * input group editing. While an input group is in add mode, a click toggles this view in the set
 * of selected input speakers. Holding the secondary button highlights this view and each input
 * group view that contains the speaker until the button is released.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.SimpleSpeaker;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class SimpleSpeakerView extends BaseSpeakerView implements InputSpeakerObjectView {
    private SimpleSpeaker speaker;
    private BooleanProperty selectedForAddProperty = new SimpleBooleanProperty();

    public SimpleSpeakerView(SimpleSpeaker speaker, GroupSelectorLayoutPaneModel layoutModel) {
        super(speaker);
        border.getStyleClass().add("speaker-single-box-border");
        this.speaker = speaker;

        VBox vbox = new VBox();
        // Min and max are set to the same value, so the box has a fixed size of grid units times
        // format; with baseGridSize 20 it is 4 × 20 = 80 wide and 2 × 20 = 40 high. The grid size
        // is read once here, so later changes to it do not resize the box.
        vbox.setMinWidth(layoutModel.baseGridSize.get() * getFormatWidth());
        vbox.setMaxWidth(layoutModel.baseGridSize.get() * getFormatWidth());
        vbox.setMinHeight(layoutModel.baseGridSize.get() * getFormatHeight());
        vbox.setMaxHeight(layoutModel.baseGridSize.get() * getFormatHeight());
        vbox.setAlignment(Pos.CENTER);

        Label lab = new Label();
        // Bound rather than copied, so the label follows later renames of the speaker.
        lab.textProperty().bind(speaker.getSpeakerName());
        lab.setStyle("-fx-font-size: 0.8em");
        lab.setWrapText(true);
        vbox.getChildren().add(lab);

        // Replaces the base view's first child instead of adding one, so the children list must
        // already hold an element or set throws.
        super.getChildren().set(0, vbox);

        // When no input group is in add mode the click is left unconsumed and passes on to other
        // handlers.
        addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (layoutModel.selectedInputGroupForAdd.get() != null) {
                // toggle this speaker in the input group being edited
                if (layoutModel.selectedInputSpeakersForAdd.contains(this)) {
                    layoutModel.selectedInputSpeakersForAdd.remove(this);
                } else {
                    layoutModel.selectedInputSpeakersForAdd.add(this);
                }
                event.consume();
            }
        });

        addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.isSecondaryButtonDown()) {
                setAssociatedBackground();
                layoutModel.nodes.forEach(node -> {
                    if (node instanceof InputGroupView igv && igv.getInputGroup().getSpeakers().contains(speaker)) {
                        igv.setAssociatedBackground();
                    }
                });
                event.consume();
            }
        });

        // Runs on every release, so highlights set by a right-button press are always cleared.
        addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            clearAssociatedBackground();
            layoutModel.nodes.forEach(node -> {
                if (node instanceof InputGroupView igv && igv.getInputGroup().getSpeakers().contains(speaker)) {
                    igv.clearAssociatedBackground();
                }
            });
        });
    }

    @Override
    public int getFormatHeight() { return 2; }

    @Override
    public int getFormatWidth() { return 4; }

    @Override
    public LayoutNode copy() { return null; }

    @Override
    public BaseSpeaker getSpeakerObject() {
        return getSpeaker();
    }

    @Override
    public BaseSpeakerView getLayoutNode() {
        return this;
    }

    public BooleanProperty selectedForAddProperty() { return selectedForAddProperty; }

    public SimpleSpeaker getSpeaker() {
        return speaker;
    }
}
