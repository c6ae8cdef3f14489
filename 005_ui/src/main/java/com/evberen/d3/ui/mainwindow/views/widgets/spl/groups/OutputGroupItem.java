/*
 * Builds the row for a D3OutputGroup on top of BaseGroupItem, whose inherited controls are wired
 * here. Spinner edits write gain and delay into the group. Model changes to mute, gain and delay
 * reach the controls through ListenerUtils, tied to this node's sceneProperty. The meter stays
 * hidden but is still updated on every UIModel refresh event.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.groups;

import com.google.inject.Injector;
import com.evberen.common.ui.utils.ListenerUtils;
import com.evberen.d3.model.project.group.D3BaseGroup;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupSelectorLayoutPaneModel;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.OutputGroupView;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;

public class OutputGroupItem extends BaseGroupItem {
	
	private D3OutputGroup outputGroup;
	private ChangeListener<? super Object> refreshMeterListener;

	public OutputGroupItem(GroupsWidget groupsWidget, D3OutputGroup outputGroup, Injector injector) {
		super(outputGroup, injector);
		this.outputGroup = outputGroup;
		
		// Gain changes request a meter refresh. The delay listener below only writes the value.
		gainSpinner.getValueFactory().valueProperty().addListener((observable, oldValue, gain) -> {
			outputGroup.setGain(gain);
			uiModel.generateRefreshMetersEvent();
		});

		ListenerUtils.addInvalidationListener(sceneProperty(), outputGroup.mutedProperty(), e -> muteButton.setSelected(outputGroup.mutedProperty().get()));
		
		ListenerUtils.addInvalidationListener(sceneProperty(),outputGroup.gainProperty(), e -> gainSpinner.getValueFactory().setValue(outputGroup.getGain()));
		
		ListenerUtils.addInvalidationListener(sceneProperty(), outputGroup.delayProperty(), e -> delaySpinner.getValueFactory().setValue(outputGroup.getDelay()));
		
		delaySpinner.getValueFactory().valueProperty().addListener((observable, oldValue, delay) -> {
			outputGroup.setDelay(delay);
		});

		// Runs after the spinner listeners exist, so setting the spinner values also writes them
		// back into the group.
		muteButton.setSelected(outputGroup.mutedProperty().get());
		gainSpinner.getValueFactory().setValue(outputGroup.getGain());
		delaySpinner.getValueFactory().setValue(outputGroup.getDelay());
		gainMeter.setVisible(false);
		
		// Held in a field because it is registered only through a weak wrapper.
		refreshMeterListener = (observable, oldValue, newValue) -> refreshMeter();
		uiModel.getRefreshMeters().addListener(new WeakChangeListener<>(refreshMeterListener));
		refreshMeter();
	}
	
	@Override
	public void refreshMeter() {
		gainMeter.setValue(outputGroup.getMeterLevel());
	}
	
	@Override
	public GroupView createGroupView(D3BaseGroup group) {
		// Casts without checking, so a group that is not a D3OutputGroup throws
		// ClassCastException.
		OutputGroupView lab = new OutputGroupView((D3OutputGroup) group, GroupSelectorLayoutPaneModel.createButtonModel(9));
		lab.setMouseTransparent(true);
		lab.setWidth(12);
		lab.hideAllControls();
		return lab;
	}

	

}
