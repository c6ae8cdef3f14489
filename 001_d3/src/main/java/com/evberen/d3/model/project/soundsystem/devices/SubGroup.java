/*
 * Composite device of Loudspeakers that adds persisted turn, gain and delay, each setter firing a
 * property-change event with the old and new values.
 */
package com.evberen.d3.model.project.soundsystem.devices;

import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;

/**
 * A composite device, consisting of Loudspeakers.
 */
public class SubGroup extends AbstractCompositeDevice<Loudspeaker> {

	@PersistValue
	private double turn;

	@PersistValue
	private double gain;

	@PersistValue
	private double delay;

	public SubGroup(long id, String boxTypeId) {
		super(id, boxTypeId);
	}

	public double getTurn() {
		return turn;
	}

	public void setTurn(double turn) {
		double oldValue = this.turn;
		this.turn = turn;

		propertyListeners.invokePropertyChangedEvent("turn", oldValue, turn);
	}

	/**
	 * This group gain is stored only here; it is not pushed to the member loudspeakers' own gains.
	 */
	public void setGain(double gain) {
		double oldValue = this.gain;
		this.gain = gain;

		propertyListeners.invokePropertyChangedEvent("gain", oldValue, gain);
	}

	public double getGain() {
		return gain;
	}

	public void setDelay(double delay) {
		double oldValue = this.delay;
		this.delay = delay;

		propertyListeners.invokePropertyChangedEvent("delay", oldValue, delay);
	}

	public double getDelay() {
		return delay;
	}

	@Override
	public void invokeHighlighted(boolean highlighted) {
		// The old value is null because highlighting is an event, not stored state; the group
		// notifies its own listeners first, then each loudspeaker in list order fires its own
		// highlighted event.
		propertyListeners.invokePropertyChangedEvent("highlighted", null, highlighted);

		for (Loudspeaker speaker : getSpeakers()) {
			speaker.invokeHighlighted(highlighted);
		}
	}
}
