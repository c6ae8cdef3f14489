/*
 * Shows an output group in the layout pane and drives the pane model's add mode for it. Turning
 * the add toggle on puts the model into output group editing: the elemental group views already in
 * this group are preselected, and input group, speaker and other output group views are disabled
 * and dimmed until the toggle is turned off. A ctrl-press on a group view while any output group
 * is being edited adds that group's elemental group views to the selection. Holding the secondary
 * button highlights the group, its elemental groups and their line array speakers until release,
 * and a list listener hides the empty controls whenever the group has no elemental groups.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.ElementalGroup;
import com.evberen.common.core.components.group.model.OutputGroup;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.scene.input.MouseEvent;

public class OutputGroupView extends GroupView {
    private OutputGroup outputGroup;
    /**
     * Kept in a field because the group's list holds the listener only through a weak reference;
     * without this field the listener could be garbage collected and stop firing.
     */
    private ListChangeListener<ElementalGroup> listListener;

    public OutputGroupView(OutputGroup outputGroup, GroupSelectorLayoutPaneModel layoutModel) {
        super(outputGroup, layoutModel);
        this.outputGroup = outputGroup;

        setId("outputGroupView");
        hbox.getStyleClass().add(0, "output-group-box");

        pb.setId("addOutputGroupMembers");
        // Runs on every change of the toggle, both on and off, and always drops the input and
        // elemental group add selections before acting.
        pb.selectedProperty().addListener(e -> {
            // The output group add state is cleared only when some other view, or none, holds it,
            // so a second toggle event on this view does not wipe its own state.
            if (layoutModel.selectedOutputGroupForAdd.get() != this) {
                layoutModel.clearOutputGroupForAdd();
            }

            // clear other selections:
            layoutModel.clearInputGroupForAdd();
            layoutModel.clearElementalGroupForAdd();

            if (pb.selectedProperty().get()) {
                layoutModel.selectedOutputGroupForAdd.set(this);

                // preselect the elemental groups already in this output group
                layoutModel.nodes.forEach(node -> {
                    if (node instanceof ElementalGroupView is && outputGroup.getElementalGroups().contains(is.getElementalGroup())) {
                        layoutModel.selectedElementGroupsForAdd.add(is);
                    }
                });

                layoutModel.nodes.forEach(n -> {
                    // Elemental group views stay enabled so they can still be clicked as add
                    // targets, and this view stays enabled so its own toggle can be turned off.
                    if ((n instanceof InputGroupView || n instanceof BaseSpeakerView || n instanceof OutputGroupView) && n != this) {
                        n.setDisable(true);
                        n.setOpacity(0.4);
                    }
                });
            } else {
                layoutModel.selectedOutputGroupForAdd.set(null);
                layoutModel.selectedElementGroupsForAdd.clear();

                // Re-enables every node, not only the ones dimmed above, and resets opacity to 1.
                layoutModel.nodes.forEach(n -> {
                    n.setDisable(false);
                    n.setOpacity(1);
                });
            }

            layoutModel.selection.clear();
        });

        this.addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> {
            // Ctrl-clicks are consumed so they do not bubble up to parent handlers; the ctrl
            // action itself happens on press.
            if (evt.isControlDown()) {
                evt.consume();
            }
        });

        addEventHandler(MouseEvent.MOUSE_PRESSED, (MouseEvent event) -> {
            if (event.isControlDown()) {
                // Any output group in add mode is enough, not only this one, and the contains
                // check keeps the selection free of duplicates.
                if (layoutModel.selectedOutputGroupForAdd.get() != null) {
                    findElementalGroupViews(getOutputGroup()).forEach(elementalGroupView -> {
                        if (!layoutModel.selectedElementGroupsForAdd.contains(elementalGroupView)) {
                            layoutModel.selectedElementGroupsForAdd.add(elementalGroupView);
                        }
                    });
                }
                event.consume();
            } else if (event.isSecondaryButtonDown()) {
                // For example, a group with two elemental groups that each hold three line array
                // speakers marks 1 + 2 + 6 = 9 nodes.
                setAssociatedBackground();
                layoutModel.nodes.forEach(node -> {
                    if (node instanceof ElementalGroupView is && outputGroup.getElementalGroups().contains(is.getElementalGroup())) {
                        is.setAssociatedBackground();
                        this.findSpeakerElements(is.getElementalGroup()).forEach(e -> {
                            e.getLayoutNode().setAssociatedHoverHintBorder();
                        });
                    }
                });
                event.consume();
            }
        });

        addEventHandler(MouseEvent.MOUSE_RELEASED, (MouseEvent event) -> {
            // Clears on every release, whatever the button, so highlights set by a press never
            // linger.
            clearAssociatedBackground();
            layoutModel.nodes.forEach(node -> {
                if (node instanceof ElementalGroupView is && outputGroup.getElementalGroups().contains(is.getElementalGroup())) {
                    is.clearAssociatedBackground();
                    this.findSpeakerElements(is.getElementalGroup()).forEach(e -> {
                        e.getLayoutNode().clearAssociatedHoverHintBorder();
                    });
                }
            });
        });

        // Ignores its change argument, so it can be called with null below to set the controls
        // once at construction.
        listListener = change -> {
            hideEmptyControls(outputGroup.getElementalGroups().isEmpty());
        };
        outputGroup.getElementalGroups().addListener(new WeakListChangeListener(listListener));
        listListener.onChanged(null);
    }

    /**
     * Scans only LineArrayView nodes and their single line views, so speaker elements shown in any
     * other way are not found; the result is in node order and is empty when nothing matches.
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

    /**
     * Takes the group as an argument, so it works for any output group, not only this view's;
     * results follow the order of layoutModel.nodes.
     */
    public List<ElementalGroupView> findElementalGroupViews(OutputGroup group) {
        List<ElementalGroupView> acc = new ArrayList<>();
        for (LayoutNode node : layoutModel.nodes) {
            if (node instanceof ElementalGroupView la && group.getElementalGroups().contains(la.getElementalGroup())) {
                acc.add(la);
            }
        }
        return acc;
    }

    public OutputGroup getOutputGroup() {
        return outputGroup;
    }
}
