package com.evberen.common.core.components.group.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.StringProperty;

/**
 * A named group of speakers with its own mute, polarity, gain and delay. X and Y are its position
 * in the group selector layout (-1 while not placed yet).
 */
public interface BaseGroup
{
    long getId();

    StringProperty getGroupName();

    /**
     * True when the group has no members.
     */
    boolean isEmpty();

    /**
     * A value of −1 means the group has not been placed in the layout yet.
     */
    DoubleProperty getX();

    DoubleProperty getY();

    /**
     * Read-only here; the state changes only through setMuted.
     */
    ReadOnlyBooleanProperty mutedProperty();

    void setMuted(boolean mute);

    /**
     * This level has no setter; InputGroup adds setInverted.
     */
    ReadOnlyBooleanProperty invertedProperty();

    /**
     * True when some, but not all, members are muted.
     */
    ReadOnlyBooleanProperty partialMutedProperty();

    /**
     * True when some, but not all, members are inverted.
     */
    ReadOnlyBooleanProperty partialInvertedProperty();

    ReadOnlyDoubleProperty gainProperty();

    double getGain();

    void setGain(double gain);

    /**
     * The delay has no property at this level, so it cannot be observed through this interface.
     */
    double getDelay();

    void setDelay(double delay);
}
