package com.evberen.common.core.components.group.model;

import javafx.collections.ObservableList;

/**
 * A group of single cabinet elements, taken from one or more line arrays.
 */
public interface ElementalGroup extends BaseGroup
{
    /**
     * The elements may come from different line arrays.
     */
    ObservableList<SpeakerElement> getSpeakerElements();
}
