package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * 
 * @class KernelPanelModel
 * @package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base
 * 
 *  List of KernelPanelItemModels, list update handling
 */
public class KernelPanelModel {

	// Items to display.
	private ObservableList<KernelPanelItemModel> itemList = FXCollections.observableArrayList();

	// Read only wrapper to disallow direct modifications.
	private ObservableList<KernelPanelItemModel> readOnlyItemList = FXCollections
			.unmodifiableObservableList(itemList);

	public KernelPanelModel() {
	}

	public void addItem(KernelPanelItemModel item) {
		itemList.add(item);
	}

	/**
	 * dispose runs even if the item is not in the list.
	 */
	public void removeItem(KernelPanelItemModel item) {
		// run item's dispose to unregister from listening
		item.dispose();
		itemList.remove(item);
	}

	/**
	 * Iterates over a copy because removeItem changes itemList during the loop.
	 */
	public void removeAllItems() {
		// copy the list prior to removal so no ConcurrentModificationException occurs
		for (KernelPanelItemModel item : new ArrayList<KernelPanelItemModel>(itemList)) {
			removeItem(item);
		}
	}

	/**
	 * Callers get a read-only view that reflects later changes and forwards its events; changes
	 * must go through addItem/removeItem.
	 */
	public ObservableList<KernelPanelItemModel> getItemList() {
		return readOnlyItemList;
	}
}
