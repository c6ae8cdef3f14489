/*
 * Tree item provider that wraps each venue entity in a new TreeItem holding it as value and does
 * nothing when asked to update an item.
 */
package com.evberen.d3.ui.base.components.base.treeview;

import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;

import javafx.scene.control.TreeItem;

public class SimpleTreeItemProvider implements TreeItemProvider<AbstractVenueEntity>{

	@Override
	public TreeItem<AbstractVenueEntity> createTreeItem(AbstractVenueEntity entity) {
		return new TreeItem<>(entity);
	}

	@Override
	public void updateItem(AbstractVenueEntity model, TreeItem<AbstractVenueEntity> item) {
	}

}
