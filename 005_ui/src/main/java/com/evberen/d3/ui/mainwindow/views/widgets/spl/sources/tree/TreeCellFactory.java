/*
 * Builds the cells of a tree whose items are AbstractItemModel values, drawing each cell with
 * CellSkin. When a cell is filled it shows the graphic of its tree item. A right-click asks
 * SourcesWidgetService for a context menu for that item and opens it at the cursor. Drag handlers
 * are cleared whether the cell is filled or empty.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.tree;

import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.CellSkin;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetService;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.AbstractItemModel;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Skin;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

import javax.inject.Inject;

public class TreeCellFactory implements Callback<TreeView<AbstractItemModel>, TreeCell<AbstractItemModel>> {

	@Inject
	protected SourcesWidgetService	service;

	@Override
	public TreeCell<AbstractItemModel> call(TreeView<AbstractItemModel> treeView) {

		TreeCell<AbstractItemModel> cell = new TreeCell<AbstractItemModel>() {

			@Override
			public void updateItem(AbstractItemModel item, boolean empty) {
				super.updateItem(item, empty);
				// The tree reuses cells for other rows, so an emptied cell must drop the text,
				// graphic, menu and handlers it had for its previous item.
				if (empty) {
					setGraphic(null);
					setText(null);
					setContextMenu(null);
					setOnDragOver(null);
					setOnDragDropped(null);
					setOnDragDone(null);
					setOnDragDetected(null);
					setOnContextMenuRequested(null);
				} else {

					setGraphic(getTreeItem().getGraphic());
					// The menu is built fresh on each request from the item and tree held at fill
					// time, and the event is consumed so no other context menu handler acts on it.
					setOnContextMenuRequested(event -> {
						ContextMenu contextMenu = service.createContextMenu(item, treeView);
						contextMenu.show(this, event.getScreenX(), event.getScreenY());
						event.consume();
					});

					setOnDragOver(null);
					setOnDragDropped(null);
					setOnDragDone(null);
					setOnDragDetected(null);
				}
			}

			@Override
			protected Skin<?> createDefaultSkin() {
				return new CellSkin<TreeCell<AbstractItemModel>>(this);
			}

		};

		return cell;

	}
}
