/*
 * Speaker setup of type SUB_ARRAY that holds the array-wide beam settings: pattern, beam width and
 * direction, symmetry, shading, low-pass frequency, selected preset and a beam-dirty flag. Lombok
 * generates the getters. Every setter is written by hand so it can record the old value, assign
 * the new one and fire a property-changed event named after the field. All fields except the
 * pattern are marked @PersistValue.
 */
package com.evberen.d3.model.project.soundsystem;

import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;

import java.util.List;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class SubArraySetup extends SpeakerSetup {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubArraySetup.class);

    // ─── Array-level settings ────────────────────────────────────────────────
    /**
     * Current pattern instance.
     */
    private Pattern pattern;
    /**
     * Beam width (°).
     */
    @PersistValue
    private double beamWidth = 50;
    /**
     * Beam targeting angle (°).
     */
    @PersistValue
    private double beamDirection = 0;
    /**
     * Whether the array is treated as symmetrical.
     */
    @PersistValue
    private boolean symmetrical = false;
    /**
     * Shading factor.
     */
    @PersistValue
    private double shading = 0.4;
    /**
     * Manual LPF crossover frequency in Hz. Default 90 Hz.
     */
    @PersistValue
    private double lpfFreq = 90;

    /**
     * Name of the selected preset.
     */
    @PersistValue
    private String selectedPreset;
    /**
     * Has no initializer, so a new setup starts with false.
     */
    @PersistValue
    private boolean beamDirty;

    public SubArraySetup(long id, String libraryId) {
        super(id, libraryId, SpeakerType.SUB_ARRAY);
    }

    /**
     * Casts each connection to SubGroup, so a connection of any other type throws
     * ClassCastException. The list returned by toList cannot be modified.
     */
    public List<SubGroup> getSubGroups() {
        return getConnectionList()
                .stream()
                .map(con -> (SubGroup) con)
                .toList();
    }

    // ─── Property setters (fire property-changed events) ─────────────────────

    // ─── Lombok @Getter for pattern / beamWidth / etc. ───────────────────────
    // Manual setters are needed for property-changed event propagation:

    public void setPattern(Pattern pattern) {
        // The old value is read before assignment so the event carries both values. An event fires
        // even when the value did not change, because nothing compares the two.
        Pattern old = this.pattern;
        this.pattern = pattern;
        propertyListeners.invokePropertyChangedEvent("pattern", old, pattern);
    }

    public void setBeamWidth(double beamWidth) {
        double old = this.beamWidth;
        this.beamWidth = beamWidth;
        propertyListeners.invokePropertyChangedEvent("beamWidth", old, beamWidth);
    }

    public void setBeamDirection(double beamDirection) {
        double old = this.beamDirection;
        this.beamDirection = beamDirection;
        propertyListeners.invokePropertyChangedEvent("beamDirection", old, beamDirection);
    }

    public void setBeamDirty(boolean beamDirty) {
        boolean old = this.beamDirty;
        this.beamDirty = beamDirty;
        propertyListeners.invokePropertyChangedEvent("beamDirty", old, beamDirty);
    }

    public void setShading(double shading) {
        double old = this.shading;
        this.shading = shading;
        propertyListeners.invokePropertyChangedEvent("shading", old, shading);
    }

    public void setSymmetrical(boolean symmetrical) {
        boolean old = this.symmetrical;
        this.symmetrical = symmetrical;
        propertyListeners.invokePropertyChangedEvent("symmetrical", old, symmetrical);
    }

    /**
     * There is no range check, so zero or negative frequencies are stored and announced as given.
     */
    public void setLpfFreq(double lpfFreq) {
        double old = this.lpfFreq;
        this.lpfFreq = lpfFreq;
        // Logged at trace level, so it appears only when this logger is set to trace.
        LOGGER.trace("[LPF-DEBUG]SubArraySetup.setLpfFreq: {} -> {}, firing property event", old, lpfFreq);
        propertyListeners.invokePropertyChangedEvent("lpfFreq", old, lpfFreq);
    }

    public void setSelectedPreset(String selectedPreset) {
        String old = this.selectedPreset;
        this.selectedPreset = selectedPreset;
        // selectedPreset starts as null, so the first change reports null as the old value.
        LOGGER.trace("[LPF-DEBUG]SubArraySetup.setSelectedPreset: '{}' -> '{}'", old, selectedPreset);
        propertyListeners.invokePropertyChangedEvent("selectedPreset", old, selectedPreset);
    }

}
