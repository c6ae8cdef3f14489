/*
 * Adapts one KernelItem to JavaFX properties for the kernel panel, in both directions. Property
 * listeners forward edits to cardioid, level or delay to SubArraySetupService for the given setup.
 * Entity-changed events from the KernelItem write the new values back into the properties.
 * cardioidDisabled and name are plain UI state with no link to the item. dispose must be called to
 * stop listening to the item, and KernelPanelModel does so on removal.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base;

import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * 
 * @class KernelPanelItemModel
 * @package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base
 * 
 *  An item model for stack kernel data
 */
public class KernelPanelItemModel implements PropertyChangedListener {

	private KernelItem stackKernelItem;
	
	private String name;
	private BooleanProperty cardioid;
	private BooleanProperty cardioidDisabled;
	private DoubleProperty level;
	private DoubleProperty delay;
	
	public KernelPanelItemModel(final SubArraySetupService subSetupService, final SpeakerSetup setup, KernelItem stackKernelItem, String name) {
		this.stackKernelItem = stackKernelItem;
		this.name = name;
		
		cardioid = new SimpleBooleanProperty(false);
		cardioidDisabled = new SimpleBooleanProperty(false);
		level = new SimpleDoubleProperty(0);
		delay = new SimpleDoubleProperty(0);
		
		// Each initial value is copied before its listener is added, so building the model sends
		// nothing to the service.
		cardioid.set(stackKernelItem.isCardioid());
		cardioid.addListener((obs, oldVal, newVal) -> {
			// Fires only when the value actually changes, so an event echoing the value already
			// held does not call the service again.
			subSetupService.changeStackKernelCardioid(setup, stackKernelItem, newVal);
		});
		
		level.set(stackKernelItem.getLevel());
		level.addListener((obs, oldVal, newVal) -> {
			subSetupService.changeStackKernelGain(setup, stackKernelItem, newVal.doubleValue());
		});
		
		delay.set(stackKernelItem.getDelay());
		delay.addListener((obs, oldVal, newVal) -> {
			subSetupService.changeStackKernelDelay(setup, stackKernelItem, newVal.doubleValue());
		});	
		
		registerStackKernelItemListeners();
	}
	
	/**
	 * Removes this model from the item's listeners. After this, item changes no longer reach the
	 * properties, though property edits still reach the service.
	 */
	public void dispose() {
		unregisterStackKernelItemListeners();
	}

	private void registerStackKernelItemListeners() {
    	stackKernelItem.addEntityChangedListener(this);
    }
    
    private void unregisterStackKernelItemListeners() {
    	stackKernelItem.removeEntityChangedListener(this);
    }
	
	// name
	public String getName() {
		return this.name;
	}

	
	// cardioid property
	
	public BooleanProperty cardioidProperty() {
		return cardioid;
	}
	public boolean isCardioid() {
		return cardioid.get();
	}
	public void setCardioid(boolean cardioid) {
		this.cardioid.set(cardioid);
	}
	
	// cardioidDisabled property
	
	public BooleanProperty cardioidDisabledProperty() {
		return cardioidDisabled;
	}
	
	public boolean isCardioidDisabled() {
		return cardioidDisabled.get();
	}
	public void setCardioidDisabled(boolean cardioidDisabled) {
		this.cardioidDisabled.set(cardioidDisabled);
	}
	
	// delay property
	
	public DoubleProperty delayProperty() {
		return delay;
	}
	
	public double getDelay() {
		return delay.get();
	}
	
	public void setDelay(double delay) {
		this.delay.set(delay);
	}
	
	// level property
	
	public DoubleProperty levelProperty() {
		return level;
	}
	
	public double getLevel() {
		return level.get();
	}
	
	public void setLevel(double level) {
		this.level.set(level);
	}

	@Override
	public void handleEntityChangedEvent(PropertyChangedArgs args) {
		
		// Unlisted property names are ignored. The casts expect a Boolean for cardioid and a
		// Double for level and delay; a different type or null throws.
		switch (args.getPropertyName()) {
        case "cardioid":
            // Setting the property triggers its listener above whenever the value differs, which
            // sends the item's own new value on to the service.
            setCardioid((boolean)args.getNewValue());
            break;
        case "level":
            setLevel((double)args.getNewValue());
            break;
        case "delay":
        	setDelay((double)args.getNewValue());
            break;
        }
		
	}

}
