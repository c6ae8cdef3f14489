package com.evberen.common.core.components.group.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * All groups and speakers of a sound system's group layout, with the groups the user has marked
 * as favourite or selected.
 */
public class GroupItemsModel
{
    /**
     * When true, the speakers of the selected groups are highlighted.
     */
    public final BooleanProperty highlightSelectedGroups = new SimpleBooleanProperty();

    /**
     * The groups under the mouse pointer.
     */
    public final ObservableList<BaseGroup> hoverGroups = FXCollections.observableArrayList();

    /**
     * The speaker setup under the mouse pointer, or null.
     */
    public final ObjectProperty<Object> hoverSpeakerSetup = new SimpleObjectProperty<>();

    /**
     * The row, in base grid units, of the line that separates the groups (above) from the
     * speakers (below) in the layout.
     */
    public final IntegerProperty lineBreakPos = new SimpleIntegerProperty(4);

    /**
     * The getters return these lists themselves, so callers change the model directly and
     * listeners see every change.
     */
    private final ObservableList<BaseGroup> allGroups = FXCollections.observableArrayList();

    private final ObservableList<BaseSpeaker> allSpeakers = FXCollections.observableArrayList();

    private final ObservableList<BaseGroup> favouriteGroups = FXCollections.observableArrayList();

    private final ObservableList<BaseGroup> selectedGroups = FXCollections.observableArrayList();

    /**
     * The favourite groups read from a project file, for the favourites view to pick up.
     */
    private final ObservableList<BaseGroup> loadedFavouriteGroups = FXCollections.observableArrayList();

    public ObservableList<BaseGroup> getAllGroups()
    {
        return allGroups;
    }

    public ObservableList<BaseSpeaker> getAllSpeakers()
    {
        return allSpeakers;
    }

    public ObservableList<BaseGroup> getFavouriteGroups()
    {
        return favouriteGroups;
    }

    public ObservableList<BaseGroup> getSelectedGroups()
    {
        return selectedGroups;
    }

    /**
     * Kept apart from favouriteGroups; loading a project fills this list, not the live favourites.
     */
    public ObservableList<BaseGroup> getLoadedFavouriteGroups()
    {
        return loadedFavouriteGroups;
    }
}
