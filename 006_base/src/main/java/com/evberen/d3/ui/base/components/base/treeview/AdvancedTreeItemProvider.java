/*
 * Tree item provider that wraps each venue entity in a new TreeItem holding it as value and
 * ignores updates, so items keep whatever children the tree builder adds.
 */
package com.evberen.d3.ui.base.components.base.treeview;

import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;

import javafx.scene.control.TreeItem;

public class AdvancedTreeItemProvider implements TreeItemProvider<AbstractVenueEntity> {

	@Override
	public TreeItem<AbstractVenueEntity> createTreeItem(AbstractVenueEntity entity) {
	    TreeItem<AbstractVenueEntity> item = new TreeItem<>(entity);
	    if(entity.getParent() == null){
	    }
	    
	    return item;
	}

	@Override
	public void updateItem(AbstractVenueEntity model, TreeItem<AbstractVenueEntity> item) {
	}

}
