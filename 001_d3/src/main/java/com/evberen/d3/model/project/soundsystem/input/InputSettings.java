/*
 * InputSettings holds the persisted input settings: gain, spectrum type, a frequency range, a
 * weighting, and a deprecated list of input groups. Every setter stores the new value and then
 * reports the old and new value through the property listeners. Adding or removing a group fires a
 * tree-structure child event instead. Listeners subscribe through the four overridden methods,
 * which only forward to the two helper objects.
 */
package com.evberen.d3.model.project.soundsystem.input;

import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.StructuralEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.base.events.utils.TreeStructureListeners;
import com.evberen.d3.model.persistence.base.PersistValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Input settings.
 */
public class InputSettings implements StructuralEntity, MutableEntity {

    /**
     * The constructor assigns this as the initial spectrum type.
     */
    public static final String DEFAULT_SPECTRUM_TYPE = "music";

    @PersistValue private double inputGain;
    @PersistValue private String spectrumType;

    @PersistValue private double freqStart;
    @PersistValue private double freqStop;
    @PersistValue private Weighting weighting;

    @Deprecated private final List<InputGroup> inputGroups;

    private final PropertyListeners propertyListeners;
    private final TreeStructureListeners treeStructureListeners;

    /**
     * Constructor.
     */
    public InputSettings() {
        // A new instance starts at -6.0 gain, a 20 to 16000 range and no weighting. The setters
        // accept any later values and do not check that the start stays below the stop.
        this.inputGain = -6.0;
        this.spectrumType = DEFAULT_SPECTRUM_TYPE;
        this.freqStart = 20;
        this.freqStop = 16000;
        this.weighting = Weighting.UNWEIGHTED;

        this.inputGroups = new ArrayList<>();

        // Both helpers receive this instance, so events they fire come from these settings.
        this.propertyListeners = new PropertyListeners(this);
        this.treeStructureListeners = new TreeStructureListeners(this);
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
        // The old value is read before the assignment so the event carries both values. The setter
        // fires the event without comparing them, so setting the same value still notifies.
        final double oldValue = this.inputGain;
        this.inputGain = inputGain;
        propertyListeners.invokePropertyChangedEvent("inputGain", oldValue, inputGain);
    }

    /**
     * Get input groups.
     *
     * @return input groups
     */
    @Deprecated
    public List<InputGroup> getInputGroups() {
        // Callers get a read-only view, so changes must go through add and remove, which fire the
        // structure events.
        return Collections.unmodifiableList(inputGroups);
    }

    /**
     * Add an input group.
     *
     * @param inputGroup input group
     */
    @Deprecated
    public void addInputGroup(final InputGroup inputGroup) {
        // ArrayList accepts duplicates, so adding a group twice lists it twice and fires two
        // child-added events.
        inputGroups.add(inputGroup);
        treeStructureListeners.invokeChildAddedEvent(inputGroup);
    }

    /**
     * Remove an input group.
     *
     * @param inputGroup input group
     */
    @Deprecated
    public void removeInputGroup(final InputGroup inputGroup) {
        // Only the first matching entry is removed. The child-removed event fires even when the
        // group was not in the list.
        inputGroups.remove(inputGroup);
        treeStructureListeners.invokeChildRemovedEvent(inputGroup);
    }

    /**
     * Get spectrum type.
     *
     * @return spectrum type
     */
    public String getSpectrumType() {
        return spectrumType;
    }

    /**
     * Set spectrum type.
     *
     * @param spectrumType spectrum type
     */
    public void setSpectrumType(final String spectrumType) {
        final String oldValue = this.spectrumType;
        this.spectrumType = spectrumType;
        propertyListeners.invokePropertyChangedEvent("spectrumType", oldValue, spectrumType);
    }

    public double getFreqStart() {
        return freqStart;
    }

    public void setFreqStart(final double freqStart) {
        // This follows the same capture, assign and notify order as the other setters, under the
        // property name "freqStart".
        final double oldValue = this.freqStart;
        this.freqStart = freqStart;
        propertyListeners.invokePropertyChangedEvent("freqStart", oldValue, freqStart);
    }

    public double getFreqStop() {
        return freqStop;
    }

    public void setFreqStop(final double freqStop) {
        final double oldValue = this.freqStop;
        this.freqStop = freqStop;
        propertyListeners.invokePropertyChangedEvent("freqStop", oldValue, freqStop);
    }

    public Weighting getWeighting() {
        return weighting;
    }

    public void setWeighting(final Weighting weighting) {
        final Weighting oldValue = this.weighting;
        this.weighting = weighting;
        propertyListeners.invokePropertyChangedEvent("weighting", oldValue, weighting);
    }

    @Override
    public void addStructureListener(final TreeStructureChangedListener listener) {
        // Registration only forwards to the helper, which is the one that fires the child events.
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
