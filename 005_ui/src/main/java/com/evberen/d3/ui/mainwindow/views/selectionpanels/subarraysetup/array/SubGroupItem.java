/*
 * Wraps one sub group as JavaFX properties for the group list. Level, delay and horizontal aim are
 * seeded from the service, and later edits to them are written back through the service. The item
 * also listens to the sub group, so model changes to gain, delay or turn flow back into the same
 * properties. Highlighting is forwarded to the sub group, while disabled is kept only locally. The
 * listener added in the constructor stays registered until dispose is called.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.array;

import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class SubGroupItem implements PropertyChangedListener {

	private SubGroup subGroup;

	/**
	 * 1-based index of the group in the list it was built for; it has no setter, so it is fixed
	 * for the item's lifetime.
	 */
	private int position;
	private DoubleProperty horAim;
	private DoubleProperty level;
	private DoubleProperty delay;
	private BooleanProperty disabled;
	private BooleanProperty highlighted;

	public SubGroupItem(SubArraySetupService subSetupService, SpeakerSetup setup, SubGroup subGroup, int position) {
		this.subGroup = subGroup;

		this.position = position;
		this.horAim = new SimpleDoubleProperty(0);
		this.level = new SimpleDoubleProperty(0);
		this.delay = new SimpleDoubleProperty(0);
		this.disabled = new SimpleBooleanProperty();
		this.highlighted = new SimpleBooleanProperty();

		// Level change listener.
		level.set(subSetupService.getSubGroupGain(subGroup));
		// JavaFX fires this only when the value actually changes, whether it was set by a control
		// or by handleEntityChangedEvent; in the second case the service receives the value the
		// model just reported.
		this.level.addListener((obs, oldVal, gain) -> {
			subSetupService.changeSubGroupGain(setup, subGroup, gain.doubleValue());
		});

		// Delay change listener.
		delay.set(subSetupService.getSubGroupDelay(subGroup));
		this.delay.addListener((obs, oldVal, delay) -> {
			subSetupService.changeSubGroupDelay(setup, subGroup, delay.doubleValue());
		});

		// HorAim change listener.
		horAim.set(subSetupService.getSubGroupHorAim(subGroup));
		this.horAim.addListener((obs, oldVal, horAim) -> {
			subSetupService.changeSubGroupHorAim(setup, subGroup, horAim.doubleValue());
		});

		this.highlighted.addListener((obs, oldVal, highlighted) -> {
			subGroup.invokeHighlighted(highlighted);
		});

		registerSubGroupListeners();
	}

	/**
	 * Must be called once the item is discarded; until then the sub group keeps a reference to it
	 * and keeps updating its properties.
	 */
	public void dispose() {
		unregisterSubListeners();
	}

	private void registerSubGroupListeners() {
		subGroup.addEntityChangedListener(this);
	}

	private void unregisterSubListeners() {
		subGroup.removeEntityChangedListener(this);
	}

	// --------------------------------------------------------------------------

	// Position ReadOnly
	public int getPosition() {
		return position;
	}

	// HorAim
	public DoubleProperty horAimProperty() { return this.horAim; }
	public double getHorAim() { return this.horAim.get(); }
	public void setHorAim(double horAim) { this.horAim.set(horAim); }

	// Delay
	public DoubleProperty delayProperty() { return this.delay; }
	public double getDelay() { return this.delay.get(); }
	public void setDelay(double delay) { this.delay.set(delay); }

	// Level
	public DoubleProperty levelProperty() { return this.level; }
	public double getLevel() { return this.level.get(); }
	public void setLevel(double level) { this.level.set(level); }

	// Disabled
	public BooleanProperty disabledProperty() { return this.disabled; }
	public boolean isDisabled() { return this.disabled.get(); }
	public void setDisabled(boolean disabled) { this.disabled.set(disabled); }

	// Highlighted
	public BooleanProperty highlightedProperty() {	return this.highlighted; }
	public boolean isHighlighted() { return this.highlighted.get();	}
	public void setHighlighted(boolean highlighted) { this.highlighted.set(highlighted); }

	// --------------------------------------------------------------------------

	@Override
	public void handleEntityChangedEvent(PropertyChangedArgs args) {
		// Each new value is cast to double, so it must be a Double; null or any other type throws.
		// Unknown property names are ignored.
		switch (args.getPropertyName()) {
			case "gain":
				setLevel((double) args.getNewValue());
				break;
			case "delay":
				setDelay((double) args.getNewValue());
				break;
			// The model's "turn" property feeds the horAim property.
			case "turn":
				setHorAim((double) args.getNewValue());
				break;
		}
	}
}
