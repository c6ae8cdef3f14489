/*
 * Another composite device holding Cabinets, built like Array by forwarding the id and box type
 * id.
 */
package com.evberen.d3.model.project.soundsystem.devices;

import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;

/**
 * A composite device, consisting of Cabinets.
 */
public class Cluster extends AbstractCompositeDevice<Cabinet> {

	public Cluster(long id, String boxTypeId) {
		super(id, boxTypeId);
	}
}
