/*
 * Tree node that pairs a device-tree entity with the speaker setup it belongs to; cells read that
 * setup for its disabled state.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.devices.utils;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import javafx.scene.control.TreeItem;

public class DeviceTreeItem extends TreeItem<AbstractEntity> {

	private SpeakerSetup setup;


	public DeviceTreeItem(AbstractEntity value, SpeakerSetup setup) {
		super(value);
		this.setup = setup;
	}

	public SpeakerSetup getSetup() {
		return setup;
	}


	/**
	 * Setting the value to null and back forces a value change, so the cell redraws even though
	 * the entity is the same.
	 */
	public void refreshDeviceCell() {
		AbstractEntity value = getValue();
		if (value != null) {
			setValue(null);
			setValue(value);
		}
	}


}
