/*
 * Keeps two validators per speaker setup, one for receiver points and one for complex pressure, in
 * concurrent maps keyed by the setup object. validateCache syncs these maps with the setups of the
 * current sound system: a setup seen for the first time gets fresh validators and is reported
 * invalid, and a setup no longer present loses its validators and is reported invalid too.
 * CacheService turns that report into clearing and then calls the reset methods here to mark
 * cleared layers stale without dropping the validators, while clear drops them all so every setup
 * counts as new again.
 */
package com.evberen.d3.core.soundpressure;

import com.google.inject.Singleton;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.services.ProjectModelService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * The pure cache-validity logic of D3: a per Speaker Setup cache-validation of
 * the receiver points and the complex pressure.
 *
 * @see CacheService
 */
@Singleton
class CacheValidator {
    
    @Inject private ProjectModelService projectModelService;
    @Inject private D3UserConfig userConfig;
    /**
     * Keyed by the setup object itself, so lookups depend on SpeakerSetup's equality.
     */
    private Map<SpeakerSetup, SpeakerSetupRecPointCacheValidator> speakerSetupRecPointValidators;
    private Map<SpeakerSetup, SpeakerSetupComplexPressureCacheValidator> speakerSetupCompPresValidators;
    
    public CacheValidator() {
        speakerSetupRecPointValidators = new ConcurrentHashMap<>();
        speakerSetupCompPresValidators = new ConcurrentHashMap<>();
    }
    
    /**
     * Validates all subsystem caches and returns the validation results as a {@link CacheValidationResult}.
     * Validators for new speaker setups are created; those of removed setups are dropped.
     *
     * @return the validation results
     */
    public CacheValidationResult validateCache() {
        CacheValidationResult result = new CacheValidationResult();
        
        final SoundSystem soundSystem = projectModelService.getProject().getSoundSystem();
        List<SpeakerSetup> speakerSetups = soundSystem.getSpeakerSetups();
        // The receiver-point flag is shared by all setups: one new or invalid setup makes the
        // whole result invalid.
        for (SpeakerSetup setup : speakerSetups) {
            SpeakerSetupRecPointCacheValidator recPointValidator = speakerSetupRecPointValidators.get(setup);
            if (recPointValidator == null) {
                // A newly created validator reports the points invalid for this call, because no
                // validator existed to confirm them.
                recPointValidator = new SpeakerSetupRecPointCacheValidator(setup, userConfig);
                speakerSetupRecPointValidators.put(setup, recPointValidator);
                result.setRecPointsValid(false);
            } else {
                if (!recPointValidator.isRecPointsValid()) {
                    result.setRecPointsValid(false);
                }
            }
            
            SpeakerSetupComplexPressureCacheValidator cmplPresValidator = speakerSetupCompPresValidators.get(setup);
            if (cmplPresValidator == null) {
                // The complex-pressure validator gets the whole sound system as well as the setup.
                cmplPresValidator = new SpeakerSetupComplexPressureCacheValidator(soundSystem, setup);
                speakerSetupCompPresValidators.put(setup, cmplPresValidator);
                result.setComplexPressureValid(setup, false);
                result.setFilteredComplexPressureWithInputEqValid(setup, false);
            } else {
                result.setComplexPressureValid(setup, cmplPresValidator.isComplexPressureValid());
                result.setFilteredComplexPressureWithInputEqValid(setup, cmplPresValidator.isFilteredComplexPressureWithInputEqValid());
            }
        }
        
        // Removed setups are collected into a list first, so the map is not changed while its key
        // stream is running.
        List<SpeakerSetup> removedRecPointSetups = speakerSetupRecPointValidators
                .keySet()
                .stream()
                .filter(setup -> !speakerSetups.contains(setup))
                .collect(Collectors.toList());
        for (SpeakerSetup setup : removedRecPointSetups) {
            speakerSetupRecPointValidators.remove(setup);
            // A removed setup invalidates receiver points even when every remaining setup is
            // valid: with setups A and B known and B deleted, A passes but dropping B's validator
            // sets the flag to false.
            result.setRecPointsValid(false);
        }
        
        List<SpeakerSetup> removedCompPresSetups = speakerSetupCompPresValidators
                .keySet()
                .stream()
                .filter(setup -> !speakerSetups.contains(setup))
                .collect(Collectors.toList());
        for (SpeakerSetup setup : removedCompPresSetups) {
            speakerSetupCompPresValidators.remove(setup);
            // The removed setup gets explicit false entries, so looking it up in the result gives
            // false.
            result.setComplexPressureValid(setup, false);
            result.setFilteredComplexPressureWithInputEqValid(setup, false);
        }
        
        return result;
    }
    
    /**
     * Checks whether the receiver points are valid.
     * A positive declaration requires that for all present speaker setups
     * a {@link SpeakerSetupRecPointCacheValidator} exists with a valid recpoint cache state,
     * and that no validator exists for a removed setup.
     *
     * Consider to use {@link #validateCache()} for a more fine-grained validation check.
     */
    boolean areReceiverPointsValid() {
        // Read-only counterpart of the receiver-point part of validateCache: it creates and
        // removes nothing, so a new setup keeps returning false until validateCache has run.
        final SoundSystem soundSystem = projectModelService.getProject().getSoundSystem();
        List<SpeakerSetup> speakerSetups = soundSystem.getSpeakerSetups();
        for (SpeakerSetup setup : speakerSetups) {
            SpeakerSetupRecPointCacheValidator recPointValidator = speakerSetupRecPointValidators.get(setup);
            if (recPointValidator == null) {
                return false;
            }
            
            if (!recPointValidator.isRecPointsValid()) {
                return false;
            }
        }
        
        // Any leftover validator for a setup that is no longer present also gives false.
        if (speakerSetupRecPointValidators
                .keySet()
                .stream()
                .anyMatch(setup -> !speakerSetups.contains(setup))) {
            return false;
        }
        
        return true;
    }
    
    /**
     * A setup without a validator counts as invalid.
     */
    boolean areReceiverPointsValidForSetup(SpeakerSetup setup) {
        SpeakerSetupRecPointCacheValidator validator = speakerSetupRecPointValidators.get(setup);
        if (validator == null) {
            return false;
        }
        
        return validator.isRecPointsValid();
    }
    
    /**
     * Unlike clear, this keeps each validator in the map, so the next validateCache reads its
     * reset state instead of creating a new one.
     */
    void resetRecPointValidators() {
        speakerSetupRecPointValidators.forEach((speakerSetup, validator) -> validator.reset());
    }

    void resetComplexPressureValidators() {
        speakerSetupCompPresValidators.forEach((speakerSetup, validator) -> validator.resetComplexPressure());
    }

    /**
     * A setup without a validator is ignored.
     */
    void resetComplexPressureValidator(SpeakerSetup setup) {
        SpeakerSetupComplexPressureCacheValidator validator = speakerSetupCompPresValidators.get(setup);
        if (validator != null) {
            validator.resetComplexPressure();
        }
    }
    
    void resetFilteredComplexPressureWithInputEqValidators() {
        speakerSetupCompPresValidators.forEach((speakerSetup, validator) -> validator.resetFilteredComplexPressureWithInputEq());
    }
    
    void resetFilteredComplexPressureWithInputEqValidators(SpeakerSetup setup) {
        SpeakerSetupComplexPressureCacheValidator validator = speakerSetupCompPresValidators.get(setup);
        if (validator != null) {
            validator.resetFilteredComplexPressureWithInputEq();
        }
    }
    
    /**
     * Afterwards every setup is new to validateCache and is reported invalid.
     */
    void clear() {
        speakerSetupRecPointValidators.clear();
        speakerSetupCompPresValidators.clear();
    }
}
