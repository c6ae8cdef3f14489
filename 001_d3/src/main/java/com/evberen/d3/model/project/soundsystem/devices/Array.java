/*
 * Composite device holding Cabinets; the constructor just forwards the id and box type id to the
 * base class.
 */
package com.evberen.d3.model.project.soundsystem.devices;

import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;

/**
 * A composite device, consisting of Cabinets.
 */
public class Array extends AbstractCompositeDevice<Cabinet> {

	public Array(long id, String boxTypeId) {
		super(id, boxTypeId);
	}
}
