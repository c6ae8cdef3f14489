package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.tree;

import javafx.scene.Node;
import javafx.scene.control.Cell;
import javafx.scene.control.skin.CellSkinBase;

/**
 * Skin for the rows of the sources tree: the cell shows only its item's graphic, stretched over
 * the whole width of the cell, with no disclosure arrow or indentation.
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
