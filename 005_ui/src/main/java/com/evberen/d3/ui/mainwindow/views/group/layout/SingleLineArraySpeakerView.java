/*
 * Shows one speaker element of a line array as a fixed-size row, with its name on the left and its
 * index in a boxed label on the right. While an elemental group is in add mode, a click toggles
 * this view in the selected elementals. Holding the secondary button highlights this view, each
 * elemental group view containing the element and each output group view that reaches it through
 * one of its elemental groups. The highlights stay until release.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class SingleLineArraySpeakerView extends BaseSpeakerView implements SpeakerElementView {
    private SpeakerElement speaker;

    public SingleLineArraySpeakerView(SpeakerElement speaker, GroupSelectorLayoutPaneModel layoutModel, int index) {
        super(speaker);
        this.speaker = speaker;

        VBox vbox = new VBox();
        // With baseGridSize 20 the row is 8 × 20 = 160 wide and 2 × 20 = 40 high; min equals max,
        // so it never stretches, and the size is read only once.
        vbox.setMinWidth(layoutModel.baseGridSize.get() * getFormatWidth());
        vbox.setMaxWidth(layoutModel.baseGridSize.get() * getFormatWidth());
        vbox.setMinHeight(layoutModel.baseGridSize.get() * getFormatHeight());
        vbox.setMaxHeight(layoutModel.baseGridSize.get() * getFormatHeight());

        // The index is supplied by the caller and shown as given; this view does not compute it.
        Label lab = new Label("" + index);
        lab.setStyle("-fx-font-size: 0.66em; -fx-text-fill: black");
        lab.setWrapText(true);

        StackPane stackPane = new StackPane(lab);
        stackPane.setStyle("-fx-min-width: 1em;  -fx-background-color: white; -fx-border-color: silver");

        Label lab2 = new Label();
        // Bound, so the shown name follows later changes to the element's name.
        lab2.textProperty().bind(speaker.getSpeakerName());
        lab2.setStyle("-fx-font-size: 0.8em");

        BorderPane borderPane = new BorderPane();
        borderPane.setLeft(lab2);
        borderPane.setRight(stackPane);

        vbox.getChildren().add(borderPane);
        vbox.setAlignment(Pos.CENTER_RIGHT);
        vbox.setStyle("-fx-padding: 1em");

        // Replaces the base view's first child, so that child must already exist.
        super.getChildren().set(0, vbox);

        // Event filters rather than handlers run in the capture phase before any handler on this
        // view or its labels, and consuming here keeps those handlers from seeing the event.
        addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            // When no elemental group is in add mode the click is left unconsumed and reaches the
            // normal handlers.
            if (layoutModel.selectedElementalGroupForAdd.get() != null) {
                if (layoutModel.selectedElementalsForAdd.contains(this)) {
                    layoutModel.selectedElementalsForAdd.remove(this);
                } else {
                    layoutModel.selectedElementalsForAdd.add(this);
                }
                event.consume();
            }
        });

        addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.isSecondaryButtonDown()) {
                setAssociatedBackground();
                layoutModel.nodes.forEach(node -> {
                    if (node instanceof ElementalGroupView egv) {
                        if (egv.getElementalGroup().getSpeakerElements().contains(speaker)) {
                            egv.setAssociatedBackground();
                        }
                    } else if (node instanceof OutputGroupView ogv) {
                        // An output group view is highlighted once for each member elemental group
                        // that holds the element, so the same call may repeat, with no further
                        // effect.
                        ogv.getOutputGroup().getElementalGroups().forEach(eg -> {
                            if (eg.getSpeakerElements().contains(speaker)) {
                                ogv.setAssociatedBackground();
                            }
                        });
                    }
                });
                event.consume();

            }
        });

        // Clears on any release, undoing exactly the views the press handler could have marked.
        addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            clearAssociatedBackground();
            layoutModel.nodes.forEach(node -> {
                if (node instanceof ElementalGroupView egv) {
                    if (egv.getElementalGroup().getSpeakerElements().contains(speaker)) {
                        egv.clearAssociatedBackground();
                    }
                } else if (node instanceof OutputGroupView ogv) {
                    ogv.getOutputGroup().getElementalGroups().forEach(eg -> {
                        if (eg.getSpeakerElements().contains(speaker)) {
                            ogv.clearAssociatedBackground();
                        }
                    });
                }
            });
        });
    }

    @Override
    public int getFormatHeight() { return 2; }

    @Override
    public int getFormatWidth() { return 8; }

    @Override
    public LayoutNode copy() { return null; }

    @Override
    public SpeakerElement getSpeakerElement() { return speaker; }

    @Override
    public BaseSpeakerView getLayoutNode() {
        return this;
    }
}
