/*
 * Single-selection tree of DeviceTreeItems under a hidden root that holds no value, plus pre-order
 * searches used to find or select the node holding an entity. Both visitors cast each child to
 * DeviceTreeItem, so every node added must be one.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.devices.utils;

import com.evberen.d3.model.base.AbstractEntity;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class DeviceTreeView extends TreeView<AbstractEntity> {


	public DeviceTreeView() {
		super();
		setShowRoot(false);
		getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		DeviceTreeItem rootItem = new DeviceTreeItem(null, null);
		rootItem.setExpanded(true);
		setRoot(rootItem);
	}




	public DeviceTreeItem getRootItem() {
		return (DeviceTreeItem) getRoot();
	}




	public void selectItem(AbstractEntity entity) {
		if (entity == null) {
			getSelectionModel().select(null);
		} else {
			// Every node whose value equals the entity is selected in traversal order; with single
			// selection the last match stays selected.
			visitor(getRootItem(), treeItem -> {
				AbstractEntity value = treeItem.getValue();
				if (value != null && value.equals(entity)) {
					getSelectionModel().select(treeItem);
				}
			});
		}
	}





	public DeviceTreeItem findTreeItem(AbstractEntity entity) {
		return visitor(getRootItem(), treeItem -> {
			AbstractEntity itemValue = treeItem.getValue();
			return itemValue != null && itemValue.equals(entity);
		});
	}



	public void visitor(DeviceTreeItem treeItem, Consumer<DeviceTreeItem> consumer) {
		consumer.accept(treeItem);
		for (TreeItem<AbstractEntity> child : treeItem.getChildren()) {
			visitor((DeviceTreeItem) child, consumer);
		}
	}


	/**
	 * Returns the first node in pre-order that passes the test, or null; findTreeItem with a null
	 * entity therefore returns null.
	 */
	public DeviceTreeItem visitor(DeviceTreeItem treeItem, Predicate<DeviceTreeItem> predicate) {
		if (predicate.test(treeItem)) {
			return treeItem;
		}
		for (TreeItem<AbstractEntity> child : treeItem.getChildren()) {
			DeviceTreeItem childResult = visitor((DeviceTreeItem) child, predicate);
			if (childResult != null) {
				return childResult;
			}
		}
		return null;
	}






}
