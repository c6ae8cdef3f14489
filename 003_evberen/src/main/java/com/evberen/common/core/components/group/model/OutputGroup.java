package com.evberen.common.core.components.group.model;

import javafx.collections.ObservableList;

/**
 * A group of elemental groups.
 */
public interface OutputGroup extends BaseGroup
{
    /**
     * Each member is itself a group of elements, not a speaker.
     */
    ObservableList<ElementalGroup> getElementalGroups();
}
