/*
 * Holds one venue's model: the room shell, the sound system, the coverage, the microphones keyed
 * by id, and the air settings. The shell, sound system, coverage and microphone map are created
 * once with the venue and never replaced, so their getters return the same live objects each time
 * and callers change them in place. The temperature and humidity setters report the old and new
 * values through one PropertyListeners helper. That same helper also keeps the listeners added and
 * removed through the entity-changed methods.
 */
package com.evberen.d3.model.project.venue;

import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.microphones.Microphone;
import com.evberen.d3.model.project.soundsystem.SoundSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Venue implements MutableEntity {
    
    public static final double DEFAULT_AIR_TEMPERATURE = 21.0;
    public static final double DEFAULT_AIR_HUMIDITY = 50.0;
    /**
     * Defaults for a new venue: 21 °C, 50 % relative humidity and 101200 Pa.
     */
    public static final double DEFAULT_AIR_PRESSURE = 101200.0; // Pascal
    
    private final VenueShell shell = new VenueShell();
    private final SoundSystem soundSystem = new SoundSystem();
    private final Coverage coverage = new Coverage();
    /**
     * Keyed by Microphone.getId(), so a venue holds at most one microphone per id.
     */
    private final Map<Long, Microphone> microphones = new HashMap<>();
   
    private boolean airAbsorption;
    
    @PersistValue
    private double airTemperature = DEFAULT_AIR_TEMPERATURE;
    
    @PersistValue
    private double airHumidity = DEFAULT_AIR_HUMIDITY;
    
    private double airPressure = DEFAULT_AIR_PRESSURE;

    /**
     * Built with this venue passed in, and shared by every event-firing setter and by the listener
     * registration methods.
     */
    private final PropertyListeners propertyListeners = new PropertyListeners(this);
    
    
    public VenueShell getShell() {
        return shell;
    }
    
    public SoundSystem getSoundSystem() {
        return soundSystem;
    }

    public Coverage getCoverage() {
        return coverage;
    }
    
    /**
     * Returns the map itself, not a copy. Putting or removing entries through it has the same
     * effect as the add and remove methods.
     */
    public Map<Long, Microphone> getMicrophones() {
        return microphones;
    }

    /**
     * put replaces on a clashing id: adding microphones with ids 7, 7 and 9 leaves two entries,
     * and id 7 maps to the later of the two.
     */
    public void addMicrophones(Collection<Microphone> added) {
        added.forEach(microphone -> microphones.put(microphone.getId(), microphone));
    }

    /**
     * Removal goes by id, not by object identity, so any Microphone carrying a stored id removes
     * that entry. Ids that are not in the map are skipped without error.
     */
    public void removeMicrophones(Collection<Microphone> removed) {
        // Copied first, as callers may pass this venue's own values() view.
        new ArrayList<>(removed).forEach(microphone -> microphones.remove(microphone.getId()));
    }

    public boolean getAirAbsorption() {
        return airAbsorption;
    }
    
    public void setAirAbsorption(boolean airAbsorption) {
        this.airAbsorption = airAbsorption;
    }
    
    public double getAirTemperature() {
        return airTemperature;
    }
    
    /**
     * Sets the air temperature to the given value in °C.
     */
    public void setAirTemperature(double airTemperature) {
        // The previous value is read before the assignment so that the event can carry both old
        // and new values.
        double oldValue = this.airTemperature;
        this.airTemperature = airTemperature;
        
        propertyListeners.invokePropertyChangedEvent("airTemperature", oldValue, airTemperature);
    }
    
    public double getAirHumidity() {
        return airHumidity;
    }
    
    /**
     * Sets the relative air humidity in %.
     */
    public void setAirHumidity(double airHumidity) {
        double oldValue = this.airHumidity;
        this.airHumidity = airHumidity;
        
        propertyListeners.invokePropertyChangedEvent("airHumidity", oldValue, airHumidity);
    }
    
    public double getAirPressure() {
        return airPressure;
    }
    
    /**
     * Sets the air pressure to the given value in Pascal.
     */
    public void setAirPressure(double airPressure) {
        this.airPressure = airPressure;
    }
    
    @Override
    public void addEntityChangedListener(PropertyChangedListener listener) {
        propertyListeners.addEntityChangedListener(listener);
    }

    @Override
    public void removeEntityChangedListener(PropertyChangedListener listener) {
        propertyListeners.removeEntityChangedListener(listener);
    }

}
