/*
 * Records a snapshot of a speaker setup and later compares the live setup against it to decide
 * whether cached complex pressure can be reused. There are two levels. The unfiltered pressure
 * depends on total tilt, turn, position, cabinet count and active sources. The filtered pressure
 * with input EQ additionally depends on global input gain, the TF matrix, the setup's input delay,
 * gain and inversion, the EQ curve signature, and the gains and delays of each speaker. The
 * constructor takes both snapshots, and the two reset methods retake either both or only the
 * filtered part. Numeric values are compared with a tolerance of 0.001.
 */
package com.evberen.d3.core.soundpressure;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.MathUtils;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the state of a speaker setup at reset time to decide whether its cached
 * complex pressure values are still valid.
 */
class SpeakerSetupComplexPressureCacheValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpeakerSetupComplexPressureCacheValidator.class);

    /**
     * The source of the global input gain, which is part of the filtered-pressure snapshot.
     */
    private SoundSystem soundSystem;
    private SpeakerSetup setup;

    /**
     * Captured by resetFilteredComplexPressureWithInputEq, not by the unfiltered snapshot, even
     * though it is declared next to the geometry fields.
     */
    private double globalInputGainOnReset;
    private double tiltOnReset;
    private double turnOnReset;
    private Point positionOnReset;
    private int numCabinetsOnReset;
    /**
     * Compared with List.equals, so a change in order or membership counts as a change.
     */
    private List<Source> activeSourcesOnReset;

    // for filtered pressure with input EQ
    private ComplexMatrix tfMatrixOnReset;
    private double inputDelayOnReset;
    private double inputGainOnReset;
    private boolean inputRevertedOnReset;
    private String eqCurveSignatureOnReset = "";
    // Per-speaker gains and delays at reset time.
    private List<Double> speakerGainsOnReset;
    private List<Double> speakerDelaysOnReset;

    public SpeakerSetupComplexPressureCacheValidator(SoundSystem soundSystem, SpeakerSetup setup){
        this.soundSystem = soundSystem;
        this.setup = setup;

        // Calling this fills both snapshots, because resetComplexPressure also calls
        // resetFilteredComplexPressureWithInputEq.
        resetComplexPressure();
    }

    public boolean isComplexPressureValid(){
        // ---------- check tilt --------------------------------------------
        double totalTilt = SPLService.getTotalSpeakerSetupTilt(setup);
        // Changes of up to 0.001 count as equal; for example, a tilt moving from 5.0 to 5.0005
        // keeps the cache valid.
        if (!MathUtils.areEqual(totalTilt, tiltOnReset, 0.001))
            return false;

        // ---------- check turn --------------------------------------------
        if (!MathUtils.areEqual(setup.getTurn(), turnOnReset, 0.001))
            return false;

        //---------- check position ------------------------------------------
        if (!setup.getPosition().equals(positionOnReset))
            return false;

        // --------- check #of cabinets  in this setup and active sources -----
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        // The wrapper is rebuilt on each call, so cabinets added or removed since the reset are
        // seen.
        if (wrapper.getTotalSpeakersCount() != numCabinetsOnReset)
            return false;

        List<Source> currentActiveSources = wrapper.getAllActiveSources();
        if (!currentActiveSources.equals(activeSourcesOnReset))
            return false;

        return true;
    }

    public boolean isFilteredComplexPressureWithInputEqValid(){
        LOGGER.trace("[SUBARRAY-GAIN-DEBUG] isFilteredComplexPressureWithInputEqValid() called for setup {}", setup.getId());
        // base unfiltered pressure
        if (!isComplexPressureValid()) {
            LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> INVALID: complexPressure not valid");
            return false;
        }

        // global input gain
        if (!MathUtils.areEqual(soundSystem.getInputSettings().getInputGain(), globalInputGainOnReset, 0.001)) {
            LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> INVALID: globalInputGain changed ({} vs {})",
                    soundSystem.getInputSettings().getInputGain(), globalInputGainOnReset);
            return false;
        }

        // TF matrix
        boolean tfMatrixEqual = setup.getTfMatrix() != null && tfMatrixOnReset != null &&
                setup.getTfMatrix().equals(tfMatrixOnReset);
        LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   TF matrix check: current={}, onReset={}, equal={}",
                setup.getTfMatrix() != null ? "present" : "null",
                tfMatrixOnReset != null ? "present" : "null",
                tfMatrixEqual);
        // A null TF matrix on either side makes the result invalid, even when both are null.
        if (setup.getTfMatrix() == null || tfMatrixOnReset == null || !setup.getTfMatrix().equals(tfMatrixOnReset)) {
            LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> INVALID: tfMatrix changed");
            return false;
        }

        // subarray input delay
        if (!MathUtils.areEqual(setup.getInputDelay(), inputDelayOnReset, 0.001)) {
            LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> INVALID: inputDelay changed ({} vs {})",
                    setup.getInputDelay(), inputDelayOnReset);
            return false;
        }

        // subarray input gain
        if (!MathUtils.areEqual(setup.getInputGain(), inputGainOnReset, 0.001)) {
            LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> INVALID: inputGain changed ({} vs {})",
                    setup.getInputGain(), inputGainOnReset);
            return false;
        }

        // inverted
        if (setup.isInputInverted() != inputRevertedOnReset) {
            LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> INVALID: inputInverted changed");
            return false;
        }

        // input filter set, compared by its EQ curve signature
        String currentEqCurveSignature = InputFilterSetFactory.eqCurveSignature(setup.getInputFilterSet());
        // The filter set is reduced to a signature string, so two filter sets with the same EQ
        // curve count as unchanged.
        if(!currentEqCurveSignature.equals(eqCurveSignatureOnReset)){
            LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> INVALID: input EQ curve changed");
            return false;
        }

        // per-speaker gains
        List<Double> currentSpeakerGains = collectSpeakerGains();
        // Values are collected fresh from the current speakers and compared with the snapshot. A
        // different speaker count fails through the size check.
        if (!areSpeakerValuesEqual(currentSpeakerGains, speakerGainsOnReset)) {
            LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> INVALID: speaker-level gains changed (current={}, onReset={})",
                    currentSpeakerGains, speakerGainsOnReset);
            return false;
        }

        // per-speaker delays
        List<Double> currentSpeakerDelays = collectSpeakerDelays();
        if (!areSpeakerValuesEqual(currentSpeakerDelays, speakerDelaysOnReset)){
            LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> INVALID: speaker-level delays changed (current={}, onReset={})",
                    currentSpeakerDelays, speakerDelaysOnReset);
            return false;
        }

        LOGGER.trace("[SUBARRAY-GAIN-DEBUG]   -> VALID: cache is still valid");
        return true;
    }

    /**
     * Compare two speaker value lists (gains or delays).
     * Treats null==null as equal and any null vs non-null as not equal.
     */
    private boolean areSpeakerValuesEqual(List<Double> current, List<Double> onReset) {
        // Comparing references gives true only when both lists are null.
        if (current == null || onReset == null) {
            return current == onReset; // both null = equal, one null = not equal
        }
        if (current.size() != onReset.size()) {
            return false;
        }
        for (int i = 0; i < current.size(); i++) {
            // Compares position by position with the same 0.001 tolerance, so reordered speakers
            // with swapped gains count as changed.
            if (!MathUtils.areEqual(current.get(i), onReset.get(i), 0.001)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retakes the geometry and source snapshot and then the filtered snapshot, so both validity
     * checks pass immediately afterwards.
     */
    public void resetComplexPressure(){
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        tiltOnReset = SPLService.getTotalSpeakerSetupTilt(setup);
        turnOnReset = setup.getTurn();
        positionOnReset = setup.getPosition();
        numCabinetsOnReset = wrapper.getTotalSpeakersCount();
        activeSourcesOnReset = wrapper.getAllActiveSources();

        resetFilteredComplexPressureWithInputEq();
    }

    /**
     * Refreshes only the filtered-pressure state, leaving the geometry snapshot as it was.
     */
    public void resetFilteredComplexPressureWithInputEq(){
        globalInputGainOnReset = soundSystem.getInputSettings().getInputGain();
        inputDelayOnReset = setup.getInputDelay();
        inputGainOnReset = setup.getInputGain();
        inputRevertedOnReset = setup.isInputInverted();
        eqCurveSignatureOnReset = InputFilterSetFactory.eqCurveSignature(setup.getInputFilterSet());
        tfMatrixOnReset = setup.getTfMatrix();
        // New lists are built here, so later changes to the setup do not alter the stored snapshot
        // lists.
        speakerGainsOnReset = collectSpeakerGains();
        speakerDelaysOnReset = collectSpeakerDelays();
    }

    /**
     * Collect gain values from all speakers in this setup (flat list).
     */
    private List<Double> collectSpeakerGains() {
        List<Double> gains = new ArrayList<>();
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        for (AbstractSpeaker speaker : wrapper.getSpeakerFlatList()) {
            gains.add(speaker.getGain());
        }
        return gains;
    }

    /**
     * Collect delay values from all speakers in this setup (flat list).
     */
    private List<Double> collectSpeakerDelays() {
        List<Double> delays = new ArrayList<>();
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        for (AbstractSpeaker speaker : wrapper.getSpeakerFlatList()) {
            delays.add(speaker.getDelay());
        }
        return delays;
    }
}
