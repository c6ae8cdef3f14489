package com.evberen.common.core.components.group.model;

import javafx.collections.ObservableList;

/**
 * A speaker made of a column of cabinet elements, top to bottom.
 */
public interface LineArray extends BaseSpeaker
{
    /**
     * Ordered top to bottom, so index 0 is the top element.
     */
    ObservableList<SpeakerElement> getSpeakerElements();
}
