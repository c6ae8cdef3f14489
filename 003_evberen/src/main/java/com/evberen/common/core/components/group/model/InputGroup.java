package com.evberen.common.core.components.group.model;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;

/**
 * A group of whole speakers (single speakers and line arrays).
 */
public interface InputGroup extends BaseGroup
{
    ObservableList<BaseSpeaker> getSpeakers();

    ReadOnlyBooleanProperty hiddenProperty();

    /**
     * True when some, but not all, members are hidden.
     */
    ReadOnlyBooleanProperty partialHiddenProperty();

    /**
     * Hidden is settable only for input groups, not on BaseGroup.
     */
    void setHidden(boolean hide);

    /**
     * Inverted is settable only here, not on BaseGroup or on elemental groups.
     */
    void setInverted(boolean inverted);
}
