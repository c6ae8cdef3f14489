package com.evberen.d3.ui.base.components.dialogs.spl.mics.tree;

import javafx.scene.Node;
import javafx.scene.control.Cell;
import javafx.scene.control.skin.CellSkinBase;

/**
 * Skin for the rows of the microphones tree: the cell shows only its item's graphic (the row
 * controls built by the tree item), stretched over the whole width of the cell, without a
 * disclosure arrow (the groups stay expanded).
 */
public class CellSkin<C extends Cell<?>> extends CellSkinBase<C> {

    public CellSkin(C cell) {
        super(cell);
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        Node graphic = getSkinnable().getGraphic();
        if (graphic != null && getChildren().contains(graphic)) {
            graphic.resizeRelocate(x, y, w, h);
        } else {
            super.layoutChildren(x, y, w, h);
        }
    }
}
