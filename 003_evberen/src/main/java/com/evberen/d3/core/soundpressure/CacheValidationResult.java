/*
 * Holds one validateCache outcome: a single receiver-point flag for the whole sound system and two
 * per-setup flags, for complex pressure and for filtered complex pressure with input EQ.
 */
package com.evberen.d3.core.soundpressure;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;

import java.util.HashMap;
import java.util.Map;

/**
 * A data-object that holds the cache validity result for all caches.
 */
public class CacheValidationResult {
    /**
     * Starts valid; validateCache only ever lowers it to false.
     */
    private boolean recPointsValid = true;
    private Map<SpeakerSetup, Boolean> complexPressureValid = new HashMap<>();
    private Map<SpeakerSetup, Boolean> filteredComplexPressureWithInputEqValid = new HashMap<>();
    
    void setRecPointsValid(boolean recPointsValid) {
        this.recPointsValid = recPointsValid;
    }
    
    public boolean isRecPointsValid() {
        return this.recPointsValid;
    }
    
    void setComplexPressureValid(SpeakerSetup setup, boolean complexPressureValid) {
        this.complexPressureValid.put(setup, complexPressureValid);
    }
    
    /**
     * A setup that was never recorded counts as invalid, and the containsKey check keeps a missing
     * entry from being unboxed from null.
     */
    public boolean isComplexPressureValid(SpeakerSetup setup) {
            return this.complexPressureValid.containsKey(setup) && this.complexPressureValid.get(setup);
    }
    
    void setFilteredComplexPressureWithInputEqValid(SpeakerSetup setup, boolean filteredComplexPressureWithInputEqValid) {
        this.filteredComplexPressureWithInputEqValid.put(setup, filteredComplexPressureWithInputEqValid);
    }
    
    public boolean isFilteredComplexPressureWithInputEqValid(SpeakerSetup setup) {
            return this.filteredComplexPressureWithInputEqValid.containsKey(setup) && this.filteredComplexPressureWithInputEqValid.get(setup);
    }
}
