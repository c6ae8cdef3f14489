package com.evberen.common.core.components.group.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;

/**
 * A speaker item of the group layout: a single speaker, a line array or one element of a line
 * array. X and Y are its position in the group selector layout (-1 while not placed yet).
 */
public interface BaseSpeaker
{
    long getId();

    /**
     * A value of −1 on either axis means not placed yet, as for groups.
     */
    DoubleProperty getX();

    DoubleProperty getY();

    StringProperty getSpeakerName();
}
