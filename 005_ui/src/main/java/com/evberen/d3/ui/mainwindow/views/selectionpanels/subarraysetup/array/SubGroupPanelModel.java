package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.array;

import java.util.ArrayList;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SubGroupPanelModel {

    private ObservableList<SubGroupItem> itemList;
    private ObservableList<SubGroupItem> readOnlyItemList;

    public SubGroupPanelModel() {
        // Create link properties extractor to make horAim, level and delay trigger updates
        itemList = FXCollections.observableArrayList(item -> new Observable[]{
            item.horAimProperty(),
            item.levelProperty(),
            item.delayProperty()
        });

        // Maintain read only list so that can be safely passed to public facing callers
        // without risk of being modified illegally
        readOnlyItemList = FXCollections.unmodifiableObservableList(itemList);
    }

    public void addItem(final SubGroupItem item) {
        itemList.add(item);
    }

    public void removeItem(final SubGroupItem item) {
        // The item is disposed before it leaves the list, so removal listeners receive an item
        // that is already disposed.
        item.dispose();
        itemList.remove(item);
    }
    
    public void removeAllItems() {
        // Iterating over a copy avoids concurrent modification while items are removed from the
        // backing list.
        for(SubGroupItem item : new ArrayList<>(itemList)) {
            removeItem(item);
        }
    }

    public ObservableList<SubGroupItem> getItemList() {
        return readOnlyItemList;
    }
    
    public int getItemCount() {
        return itemList.size();
    }
}
