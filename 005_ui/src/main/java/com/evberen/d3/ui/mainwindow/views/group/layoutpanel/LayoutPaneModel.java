/*
 * Holds a layout pane's zoom and pan values and its node, selection and copy-paste lists, and
 * makes deep copies of itself so the state can be saved and later restored. copy clones every node
 * and rebuilds the selection against those clones; restore copies its argument before taking its
 * values, so this model never holds the source's node objects.
 */
package com.evberen.d3.ui.mainwindow.views.group.layoutpanel;

import java.util.HashMap;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class LayoutPaneModel {

    public final DoubleProperty scale = new SimpleDoubleProperty(1);
    public final DoubleProperty translateX = new SimpleDoubleProperty(0);
    public final DoubleProperty translateY = new SimpleDoubleProperty(0);

    public final ObservableList<LayoutNode> nodes = FXCollections.observableArrayList();
    public final ListProperty<LayoutNode> selection = new SimpleListProperty(FXCollections.observableArrayList());
    public final ListProperty<LayoutNode> copyPasteList = new SimpleListProperty(FXCollections.observableArrayList());

    /**
     * Scale, translation, nodes and selection are copied, while copyPasteList stays empty in the
     * result.
     */
    public LayoutPaneModel copy() {
        LayoutPaneModel copy = createInstance();
        copy.scale.set(scale.get());
        copy.translateX.set(translateX.get());
        copy.translateY.set(translateY.get());
        // Maps each original node to its clone, so the copied selection refers to nodes in the
        // copy's own list, not the originals.
        HashMap<LayoutNode, LayoutNode> map = new HashMap<>();
        nodes.forEach(node -> {
            LayoutNode cp = node.copyNode();
            map.put(node, cp);
            copy.nodes.add(cp);
        });
        selection.forEach(node -> {
            copy.selection.add(map.get(node));
        });
        return copy;
    }

    public void restore(LayoutPaneModel from) {
        // Works on a fresh copy, so the source can be restored again later with its nodes
        // untouched.
        from = from.copy();
        scale.set(from.scale.get());
        translateX.set(from.translateX.get());
        translateY.set(from.translateY.get());
        nodes.clear();
        nodes.setAll(from.nodes);
        selection.clear();
        selection.setAll(from.selection);
    }

    // create a new instance of this layout model, subclasses return their own type
    public LayoutPaneModel createInstance() {
        return new LayoutPaneModel();
    }
}
