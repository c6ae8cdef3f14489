/*
 * Mirrors a KernelPanelModel item list into a VBox. A list listener set up in the constructor
 * turns each added or removed KernelPanelItemModel into a call to the subclass hooks
 * addKernelUiItem or removeKernelUiItem, so callers change the panel only through addKernelItem
 * and removeAllKernelItems. createContent runs at the end of construction, before subclass field
 * initializers and before controlsFactory is field-injected.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base;

import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/**
 * 
 * @class AbstractKernelPanel
 * @package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base
 * 
 *          Base panel displaying kernel panel items
 */
public abstract class AbstractKernelPanel extends VBox {


    @Inject
    protected ControlsFactoryUIService controlsFactory;

	private KernelPanelModel model = new KernelPanelModel();

	public AbstractKernelPanel() {

		//register list change listener to receive list modifications as events.
		model.getItemList().addListener((ListChangeListener.Change<? extends KernelPanelItemModel> change) -> {
			while (change.next()) {
				// A change can hold several steps. For each step, added items are passed to
				// addKernelUiItem, and a step with no additions sends its removed items to
				// removeKernelUiItem.
				if (change.getAddedSize()>0) {
					
					change.getAddedSubList().forEach(item -> addKernelUiItem(item));
					
				} else if (change.getRemovedSize()>0) {
					
					change.getRemoved().forEach(item -> removeKernelUiItem(item));
				}
			}
		});

		setSpacing(4);
		
		createContent();
	}

	protected abstract void createContent();
	
	public void addKernelItem(KernelPanelItemModel item) {
		getModel().addItem(item);
	}
	
	public void removeAllKernelItems() {
		// The model disposes and removes items one at a time, so removeKernelUiItem is called once
		// per item.
		getModel().removeAllItems();
	}
	
	protected abstract void addKernelUiItem(KernelPanelItemModel item);
	
	protected abstract void removeKernelUiItem(KernelPanelItemModel item);
	
    /**
     * Shows "B" on red when the item is cardioid and "F" on green otherwise, with the label capped
     * at 39 pixels wide.
     */
    protected void updateFacingLabel(Label label, KernelPanelItemModel item) {
    	label.setMaxWidth(39);
    	label.setAlignment(Pos.CENTER);
    	label.setPadding(new Insets(-2));
    	if (item.isCardioid()) {
    		label.setText("B");
            label.setStyle("-fx-background-color: red; -fx-text-fill: white");
    	} else {
    		label.setText("F");
            label.setStyle("-fx-background-color: green; -fx-text-fill: white");
    	}
    }

	protected KernelPanelModel getModel() {
		return model;
	}
}
