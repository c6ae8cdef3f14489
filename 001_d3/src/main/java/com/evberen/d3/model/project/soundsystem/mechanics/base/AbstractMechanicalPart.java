/*
 * Base for frame parts. It stores the library id given at construction, an editable name and an
 * external flag. It also owns the propertyListeners object that this class and its subclasses use
 * to report property changes. Listeners are added and removed here and receive name changes and
 * highlight signals. Changes to the external flag raise no event.
 */
package com.evberen.d3.model.project.soundsystem.mechanics.base;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.base.LibraryEntity;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;
import com.evberen.d3.model.project.soundsystem.base.SpeakerSetupComponent;

/**
 * Base class for hanging frames
 */
public abstract class AbstractMechanicalPart extends AbstractEntity implements MutableEntity, NamedEntity, SpeakerSetupComponent, LibraryEntity, Frame {

    @PersistValue
    private String libraryId;
    private String name;
    private boolean isExternal;

    protected PropertyListeners propertyListeners;

    public AbstractMechanicalPart(long id, String libraryId) {
        super(id);
        this.libraryId = libraryId;
        // Subclass setters call this protected field, so it must be set before any of them is
        // used.
        propertyListeners = new PropertyListeners(this);
    }

    @Override
    public String getLibraryId() {
        return libraryId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Name is a more friendly label for the related hardware model
     * @param name custom label
     */
    @Override
    public void setName(String name) {
        final String oldValue = this.name;
        this.name = name;
        propertyListeners.invokePropertyChangedEvent("name", oldValue, name);
    }

    @Override
    public boolean isExternal() {
        return isExternal;
    }

    /**
     * No change event is raised; AbstractCompositePart.addSubPart calls this to pass its own flag
     * on to a child.
     */
    public void setExternal(boolean external) {
        isExternal = external;
    }

    @Override
    public void invokeHighlighted(boolean highlighted) {
        // The highlight state is not stored; the event carries null as the old value and the flag
        // as the new value.
        propertyListeners.invokePropertyChangedEvent("highlighted", null, highlighted);
    }

    @Override
    public void addEntityChangedListener(PropertyChangedListener listener) {
        propertyListeners.addEntityChangedListener(listener);
    }

    @Override
    public void removeEntityChangedListener(PropertyChangedListener listener) {
        propertyListeners.removeEntityChangedListener(listener);
    }

    @Override
    public String toString() {
        // Shows only the library id, under the label id.
        return "MechanicalPart{" +
                "id=" + libraryId +
                '}';
    }

}
