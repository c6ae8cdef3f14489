package com.evberen.d3.model.project.soundsystem.input;

import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.StructuralEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.base.events.utils.TreeStructureListeners;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Group of speaker setups and nested input groups sharing an input gain and
 * a delay.
 */
@Deprecated
public class InputGroup implements StructuralEntity, MutableEntity {

    @PersistValue private String name;
    @PersistValue private double inputGain;
    @PersistValue private double delay;
    private List<InputGroup> inputGroups;
    /**
     * Both child lists keep insertion order and may hold duplicates, since add does not check.
     */
    private List<SpeakerSetup> speakerSetups;

    /**
     * Listeners are bound to this group at construction and are never replaced.
     */
    private final PropertyListeners propertyListeners;
    private final TreeStructureListeners treeStructureListeners;

    /**
     * Constructor.
     */
    public InputGroup(final String name) {
        // The name is stored as given. Null is accepted.
        this.name = name;
        // A new group starts neutral, with zero gain and zero delay.
        this.inputGain = 0;
        this.delay = 0;

        this.inputGroups = new ArrayList<>();
        this.speakerSetups = new ArrayList<>();

        this.propertyListeners = new PropertyListeners(this);
        this.treeStructureListeners = new TreeStructureListeners(this);
    }


    /**
     * Get name of this input group.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Set name of this input group.
     *
     * @param name name
     */
    public void setName(final String name) {
        final String oldValue = this.name;
        this.name = name;
        // The event fires after the field is updated, so listeners reading the group see the new
        // name. It fires even when the value is unchanged.
        propertyListeners.invokePropertyChangedEvent("name", oldValue, name);
    }

    /**
     * Get input gain.
     *
     * @return input gain
     */
    public double getInputGain() {
        return inputGain;
    }

    /**
     * Set input gain.
     *
     * @param inputGain input gain
     */
    public void setInputGain(final double inputGain) {
        final double oldValue = this.inputGain;
        this.inputGain = inputGain;
        // The event fires after the update and also when the value is equal.
        propertyListeners.invokePropertyChangedEvent("inputGain", oldValue, inputGain);
    }

    /**
     * Get delay.
     *
     * @return delay
     */
    public double getDelay() {
        return delay;
    }

    /**
     * Set delay.
     *
     * @param delay delay
     */
    public void setDelay(final double delay) {
        final double oldValue = this.delay;
        this.delay = delay;
        // The event fires after the update and also when the value is equal.
        propertyListeners.invokePropertyChangedEvent("delay", oldValue, delay);
    }

    /**
     * Get input groups.
     *
     * @return input groups
     */
    public List<InputGroup> getInputGroups() {
        // The view is read-only but live, so it reflects later adds and removes. Changes must go
        // through addInputGroup and removeInputGroup so listeners are notified.
        return Collections.unmodifiableList(inputGroups);
    }

    /**
     * Add an input group.
     *
     * @param inputGroup input group
     */
    public void addInputGroup(final InputGroup inputGroup) {
        inputGroups.add(inputGroup);
        // The child is appended before the event, so listeners find it in the list.
        treeStructureListeners.invokeChildAddedEvent(inputGroup);
    }

    /**
     * Remove an input group.
     *
     * @param inputGroup input group
     */
    public void removeInputGroup(final InputGroup inputGroup) {
        inputGroups.remove(inputGroup);
        // The removed event fires even when the group was not in the list. remove only drops the
        // first equal entry.
        treeStructureListeners.invokeChildRemovedEvent(inputGroup);
    }

    /**
     * Get speaker set ups.
     *
     * @return speaker set ups
     */
    public List<SpeakerSetup> getSpeakerSetups() {
        // The view is read-only but live, so changes must go through addSpeakerSetup and
        // removeSpeakerSetup.
        return Collections.unmodifiableList(speakerSetups);
    }

    /**
     * Add a speaker set up.
     *
     * @param speakerSetup speaker set up
     */
    public void addSpeakerSetup(final SpeakerSetup speakerSetup) {
        speakerSetups.add(speakerSetup);
        // The child is appended before listeners are told.
        treeStructureListeners.invokeChildAddedEvent(speakerSetup);
    }

    /**
     * Remove a speaker set up.
     *
     * @param speakerSetup speaker set up
     */
    public void removeSpeakerSetup(final SpeakerSetup speakerSetup) {
        speakerSetups.remove(speakerSetup);
        // The event fires even when the setup was absent. Only the first equal entry is removed.
        treeStructureListeners.invokeChildRemovedEvent(speakerSetup);
    }

    @Override
    public void addStructureListener(final TreeStructureChangedListener listener) {
        treeStructureListeners.addStructureListener(listener);
    }

    @Override
    public void removeStructureListener(final TreeStructureChangedListener listener) {
        treeStructureListeners.removeStructureListener(listener);
    }

    @Override
    public void addEntityChangedListener(final PropertyChangedListener listener) {
        propertyListeners.addEntityChangedListener(listener);
    }

    @Override
    public void removeEntityChangedListener(final PropertyChangedListener listener) {
        propertyListeners.removeEntityChangedListener(listener);
    }
}
