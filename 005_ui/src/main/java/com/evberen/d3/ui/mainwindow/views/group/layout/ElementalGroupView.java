/*
 * Shows one elemental group as a layout node and drives the model's add-to-elemental-group mode.
 * Toggling pb makes this group the model's target, gathers its speaker-element views and dims
 * other nodes; untoggling restores them. Hover, press and release highlight this group's elements
 * inside line arrays and any output groups containing it. A click while an output group is the
 * target toggles this view in the model's selectedElementGroupsForAdd. A weakly held list listener
 * hides empty controls when the group has no speaker elements.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.ElementalGroup;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.scene.input.MouseEvent;

public class ElementalGroupView extends GroupView {

    private ElementalGroup elementalGroup;

    /**
     * Constructor.
     *
     * @param group domain data object that the view should represent.
     */
    public ElementalGroupView(final ElementalGroup group,
                              final GroupSelectorLayoutPaneModel layoutModel) {
        super(group, layoutModel);
        this.elementalGroup = group;

        this.setId("elementalGroupView");

        border.getStyleClass().add("dotted-border");
        hbox.getStyleClass().add(0, "output-group-box");

        pb.setId("addElementalGroupMembers");

        pb.selectedProperty().addListener(e -> {
            // Only one elemental group can be the target: if another one is, its button is
            // switched off and the collected elements are cleared before this one takes over.
            if (layoutModel.selectedElementalGroupForAdd.get() != this && layoutModel.selectedElementalGroupForAdd.get() != null) {
                layoutModel.selectedElementalGroupForAdd.get().pb.selectedProperty().set(false);
                layoutModel.selectedElementalsForAdd.get().clear();
            }
            layoutModel.clearInputGroupForAdd();
            layoutModel.clearOutputGroupForAdd();

            if (pb.selectedProperty().get()) {
                layoutModel.selectedElementalGroupForAdd.set(this);
                // Top-level speaker-element views come first, then the single-line views inside
                // line arrays found by findSpeakerElements.
                layoutModel.nodes.forEach(node -> {
                    if (node instanceof SpeakerElementView is) {
                        if (group.getSpeakerElements().contains(is.getSpeakerElement()))
                            layoutModel.selectedElementalsForAdd.add(is);
                    }
                });
                this.findSpeakerElements(group).forEach(n -> layoutModel.selectedElementalsForAdd.add(n));

                // Every node except line arrays and this view is disabled and dimmed to 0.4, so
                // only those stay usable while the mode is on.
                layoutModel.nodes.forEach(n -> {
                    if (!(n instanceof LineArrayView) && n != this) {
                        n.setDisable(true);
                        n.setOpacity(0.4);
                    }
                });
            } else {
                layoutModel.selectedElementalGroupForAdd.set(null);
                layoutModel.selectedElementalsForAdd.clear();

                // Restores every node, including ones that were never dimmed.
                layoutModel.nodes.forEach(n -> {
                    n.setDisable(false);
                    n.setOpacity(1);
                });
            }
            layoutModel.selection.clear();  // TODO: refine this so that there is less disturbance of the current selection

        });

        // Hover puts a hint border on this group's line-array elements; leaving removes it.
        addEventHandler(MouseEvent.MOUSE_ENTERED, (event) -> {
            this.findSpeakerElements(group).forEach(e -> {
                e.getLayoutNode().setAssociatedHoverHintBorder();
            });
        });

        addEventHandler(MouseEvent.MOUSE_EXITED, (event) -> {
            this.findSpeakerElements(group).forEach(e -> {
                e.getLayoutNode().clearAssociatedHoverHintBorder();
            });
        });

        addEventHandler(MouseEvent.MOUSE_CLICKED, (event) -> {
            // Clicks only act while an output group is the add target, and are then consumed so
            // they do not bubble to parent nodes.
            if (layoutModel.selectedOutputGroupForAdd.get() != null) {
                if (layoutModel.selectedElementGroupsForAdd.contains(this)) {
                    layoutModel.selectedElementGroupsForAdd.remove(this);
                } else {
                    layoutModel.selectedElementGroupsForAdd.add(this);
                }
                event.consume();
            }
        });

        addEventHandler(MouseEvent.MOUSE_PRESSED, (event) -> {
            // Shift takes precedence: it highlights this view and the output groups listing this
            // group, while a secondary press highlights the line-array elements instead.
            if (event.isShiftDown()) {
                setAssociatedBackground();
                layoutModel.nodes.forEach(node -> {
                    if (node instanceof  OutputGroupView ogv ) {
                        if (ogv.getOutputGroup().getElementalGroups().contains(group)) {
                            ogv.setAssociatedBackground();
                        }
                    }
                });
                event.consume();
            } else if (event.isSecondaryButtonDown()) {
                setAssociatedBackground();
                this.findSpeakerElements(group).forEach(e -> {
                    e.getLayoutNode().setAssociatedBackground();
                });
                event.consume();
            }
        });

        addEventHandler(MouseEvent.MOUSE_RELEASED, (event) -> {
            // Clears both kinds of highlight regardless of which press set them.
            clearAssociatedBackground();
            this.findSpeakerElements(group).forEach(e -> {
                e.getLayoutNode().clearAssociatedBackground();
            });
            layoutModel.nodes.forEach(node -> {
                if (node instanceof  OutputGroupView ogv ) {
                    if (ogv.getOutputGroup().getElementalGroups().contains(group)) {
                        ogv.clearAssociatedBackground();
                    }
                }
            });
        });

        // The group's list holds only the weak wrapper, so this listener stops firing once the
        // view becomes unreachable.
        listListener = change -> {
            hideEmptyControls(group.getSpeakerElements().isEmpty());
        };
        weakListListener = new WeakListChangeListener<BaseSpeaker>(listListener);
        group.getSpeakerElements().addListener(weakListListener);

        // The listener never reads its change argument, so null is enough to set the initial
        // control state.
        listListener.onChanged(null);  // force trigger
    }

    public LayoutNode copy() {
        // The copy shares the same domain group and layout model.
        return new ElementalGroupView(getElementalGroup(), layoutModel);
    }

    /**
     * Scans only the children of LineArrayView nodes and returns an empty list when none match.
     */
    public List<SpeakerElementView> findSpeakerElements(ElementalGroup group) {
        List<SpeakerElementView> acc = new ArrayList<>();
        for (LayoutNode node : layoutModel.nodes) {
            if (node instanceof LineArrayView lav) {
                for (SingleLineArraySpeakerView sev : lav.getSingleLineViews()) {
                    if (group.getSpeakerElements().contains(sev.getSpeakerElement())) {
                        acc.add(sev);
                    }
                }
            }
        }
        return acc;
    }


    public ElementalGroup getElementalGroup() {
        return elementalGroup;
    }


    /**
     * This strong reference keeps the listener alive as long as the view; without it the weak
     * wrapper could be collected and updates would stop.
     */
    ListChangeListener<BaseSpeaker> listListener;
    WeakListChangeListener<BaseSpeaker> weakListListener;
}
