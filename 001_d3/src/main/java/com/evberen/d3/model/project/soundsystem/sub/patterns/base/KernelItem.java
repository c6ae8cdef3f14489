/*
 * Holds one kernel entry of a sub array pattern: a cardioid flag, a level and a delay, all marked
 * for persistence. Each setter writes the field and then sends the property name with the old and
 * new values to registered listeners.
 */
package com.evberen.d3.model.project.soundsystem.sub.patterns.base;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.persistence.base.PersistValue;

public class KernelItem extends AbstractEntity implements MutableEntity {

    /**
     * The fields start at false, 0.0 and 0.0 until they are set.
     */
    @PersistValue
    private boolean cardioid;
    @PersistValue
    private double level;
    @PersistValue
    private double delay;

    /**
     * Initialised at the field, so listeners can be added right after construction.
     */
    protected PropertyListeners propertyListeners = new PropertyListeners(this);

    public KernelItem(long id) {
        super(id);
    }

    public void setCardioid(boolean cardioid) {
        // There is no equality check, so setting the same value still fires an event, with equal
        // old and new values.
        final boolean oldValue = this.cardioid;
        this.cardioid = cardioid;
        propertyListeners.invokePropertyChangedEvent("cardioid", oldValue, cardioid);
    }

    public boolean isCardioid() {
        return cardioid;
    }

    public void setLevel(double level) {
        final double oldValue = this.level;
        this.level = level;
        propertyListeners.invokePropertyChangedEvent("level", oldValue, level);
    }

    public double getLevel() {
        return level;
    }

    public void setDelay(double delay) {
        final double oldValue = this.delay;
        this.delay = delay;
        propertyListeners.invokePropertyChangedEvent("delay", oldValue, delay);
    }

    public double getDelay() {
        return delay;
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
