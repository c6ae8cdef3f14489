package com.evberen.d3.ui.base.components.base.treeview;

import javafx.scene.control.TreeItem;

/**
 * Creates new instances and updates existing of TreeItem
 * 
 */
public interface TreeItemProvider<T> {

	/**
	 * Creates an TreeItem with the associated model value
	 * @param model
	 * @return the created TreeItem
	 */
	public TreeItem<T> createTreeItem(T model);
	
	/**
	 * Updates an already existing TreeItem with the associated model value
	 * @param model
	 * @param item
	 */
	public void updateItem(T model, TreeItem<T> item);
}
