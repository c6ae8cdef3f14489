package com.evberen.d3.ui.base.components.dialogs.spl.mics.tree;

import javafx.scene.Node;
import javafx.scene.control.Cell;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TreeCell;
import javafx.scene.control.skin.CellSkinBase;
import javafx.scene.input.MouseEvent;

/**
 * Skin for the rows of the microphones tree: the cell shows only its item's graphic (the row
 * controls built by the tree item), stretched over the whole width of the cell, without a
 * disclosure arrow (the groups stay expanded).
 * <p>
 * This skin has no cell behaviour, so a tree cell selects its row itself: a click selects only the
 * row, a shortcut click adds it to the selection, and a right click keeps a selection that holds it.
 * Clicks taken by the row's controls select nothing.
 */
public class CellSkin<C extends Cell<?>> extends CellSkinBase<C> {

    public CellSkin(C cell) {
        super(cell);
        cell.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            // Empty rows select nothing, and a right click on a row that is already selected
            // leaves the selection as it is, so a context menu acts on all the selected rows.
            if (cell instanceof TreeCell<?> treeCell && !treeCell.isEmpty() && !(event.isSecondaryButtonDown() && treeCell.isSelected())) {
                MultipleSelectionModel<?> selection = treeCell.getTreeView().getSelectionModel();
                // select adds the row and keeps the rows already selected; clearAndSelect replaces
                // the whole selection.
                if (event.isShortcutDown()) {
                    selection.select(treeCell.getIndex());
                } else {
                    selection.clearAndSelect(treeCell.getIndex());
                }
            }
        });
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        Node graphic = getSkinnable().getGraphic();
        // The graphic fills the cell only once it is among the skin's children; until then the
        // base layout applies.
        if (graphic != null && getChildren().contains(graphic)) {
            graphic.resizeRelocate(x, y, w, h);
        } else {
            super.layoutChildren(x, y, w, h);
        }
    }
}
