/*
 * Coordinates edits to a speaker setup so that the setups the symmetry service reports as
 * synchronized with it get the matching change. Most operations ask the model service factory for
 * a service matching a setup's type, let that service edit the model, then call arrange. Where the
 * acoustics change, they also mark the setup's transfer-function matrix dirty. The class also
 * gathers a setup's filter sets and HF gains and turns them into a transfer-function matrix
 * through one of three computation backends. prepareTFMatrixInputs is meant to run before
 * computeTFMatrix, since it produces that method's argument.
 */
package com.evberen.d3.core.services.model.soundsystem.speakersetup.base;

import com.google.inject.Injector;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.legacy.LegacyFilterService;
import com.evberen.common.speaker.library.legacy.LegacyFilterSet;
import com.evberen.common.speaker.library.services.filter.FilterService;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.JOptCoreService;
import com.evberen.d3.core.optcore.JOptCoreServiceLegacy;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.RiggingService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.services.speakersetup.AbstractSetupModelService;
import com.evberen.d3.model.services.speakersetup.BehaviourHandlingModelService;
import com.evberen.d3.model.services.speakersetup.ModelServiceFactory;
import com.evberen.d3.model.services.utils.SoundSystemFactory;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for speaker setup services.
 */
public abstract class AbstractSpeakerSetupService implements OrientationService, ConfigurationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSpeakerSetupService.class);


    /**
     * Kept private, so subclasses reach the project only through getProject.
     */
    @Inject private ProjectModelService projectModelService;
    @Inject protected DeviceLibraryService libraryService;
    @Inject protected ISpeakerLibrary speakerLibrary;
    @Inject protected SoundSystemFactory soundSystemFactory;
    /**
     * These three fields are alternative transfer-function backends; computeTFMatrix picks one per
     * call from the filter-set kind and the user configuration.
     */
    @Inject protected OptCoreService optCoreService;
    @Inject protected JOptCoreService jOptCoreService;
    @Inject protected JOptCoreServiceLegacy jOptCoreServiceLegacy;
    @Inject protected BehaviourHandlingModelService behaviourHandlingModelService;
    @Inject protected RiggingService riggingService;
    @Inject protected SymmetryService symmetryService;
    @Inject protected D3UserConfig userConfig;
    @Inject protected ModelServiceFactory serviceFactory;
    /**
     * Used in prepareTFMatrixInputs to fetch the filter services on each call rather than holding
     * them as injected fields.
     */
    @Inject
    protected Injector injector;


    // *****************************************************************************************************************
    // Methods of Setup Service Interfaces
    // *****************************************************************************************************************

    @Override
    public void changeExternalFrame(SpeakerSetup setup, String frameId){
        List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
        // The source setup is appended after its partners, so it is changed last and with the same
        // frame id.
        targetSetups.add(setup);
        for (SpeakerSetup targetSetup : targetSetups){
            // Each setup gets a model service for its own type, because synchronized setups are
            // resolved one by one.
            AbstractSetupModelService modelService = serviceFactory.createSpeakerSetupService(targetSetup.getType());
            modelService.changeExternalFrame(targetSetup, frameId);
            // arrange runs right after each setup's own change, so its layout reflects the new
            // frame before the next setup is handled.
            arrange(targetSetup);
        }
    }

    @Override
    public void changeInputConfig(SpeakerSetup setup, AbstractSpeaker speaker, String inputConfigId) {
        List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
        targetSetups.add(setup);
        SpeakerSetupWrapper sourceWrapper = new SpeakerSetupWrapper(setup);
        // The speaker's position in the source setup, not the object itself, picks the matching
        // cabinet in each partner; index 2 in the source selects index 2 in every partner.
        int cabinetIndex = sourceWrapper.getConnectibleIndex(speaker);
        for (SpeakerSetup targetSetup : targetSetups){
            AbstractSetupModelService modelService = serviceFactory.createSpeakerSetupService(targetSetup.getType());
            SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSetup);
            AbstractSpeaker targetCabinet = (AbstractSpeaker) targetWrapper.getConnectible(cabinetIndex);
            modelService.changeInputConfig(targetSetup, targetCabinet, inputConfigId);
            // Marking the matrix dirty after the input change tells later consumers that this
            // setup's transfer function must be recomputed.
            targetSetup.invokeTfMatrixDirty();
            arrange(targetSetup);
        }
    }

    @Override
    public void changeInputConfigAllBoxes(SpeakerSetup setup, String inputConfigId){
        List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
        targetSetups.add(setup);
        for (SpeakerSetup targetSetup : targetSetups){
            AbstractSetupModelService modelService = serviceFactory.createSpeakerSetupService(targetSetup.getType());
            SpeakerSetupWrapper targetWrapper = new SpeakerSetupWrapper(targetSetup);
            // Every speaker in the flattened list receives the same input configuration.
            for (AbstractSpeaker speaker : targetWrapper.getSpeakerFlatList()) {
                modelService.changeInputConfig(targetSetup, speaker, inputConfigId);
            }
            // Marked dirty once per setup, after all of its speakers have changed; no arrange call
            // follows here.
            targetSetup.invokeTfMatrixDirty();
        }
    }

    @Override
    public void updateSpeakerSetupFilters(SpeakerSetup setup){
        // Only this setup is updated; synchronized partners are not visited.
        AbstractSetupModelService modelService = serviceFactory.createSpeakerSetupService(setup.getType());
        SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(setup);
        for (AbstractSpeaker speaker : setupWrapper.getSpeakerFlatList()) {
            modelService.updateSpeakerSourcesFilters(setup, speaker);
        }
    }

    @Override
    public void relocate(SpeakerSetup setup, Point newLocation) {
        AbstractSetupModelService modelService = serviceFactory.createSpeakerSetupService(setup.getType());
        // The source setup moves first and is arranged before any partner.
        modelService.relocate(setup, newLocation);
        arrange(setup);
        List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
        for (SpeakerSetup targetSetup : targetSetups){
            // The mirrored position is computed from the source setup after it has moved, and the
            // same value is applied to each partner.
            Point targetPosition = symmetryService.computeMirroredPosition(setup);
            modelService.relocate(targetSetup, targetPosition);
            arrange(targetSetup);
        }
    }

    @Override
    public void tilt(SpeakerSetup setup, double newTiltValue) {
        // Tilt is not mirrored: the source and every partner receive the identical value.
        List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
        targetSetups.add(setup);
        for (SpeakerSetup targetSetup : targetSetups){
            AbstractSetupModelService modelService = serviceFactory.createSpeakerSetupService(targetSetup.getType());
            modelService.tilt(targetSetup, newTiltValue);
            arrange(targetSetup);
        }
    }

    @Override
    public void turn(SpeakerSetup setup, double newTurnValue) {
        AbstractSetupModelService modelService = serviceFactory.createSpeakerSetupService(setup.getType());
        modelService.turn(setup, newTurnValue);
        arrange(setup);
        List<SpeakerSetup> targetSetups = symmetryService.findSynchronizedSpeakers(setup);
        for (SpeakerSetup targetSetup : targetSetups){
            // As in relocate, the mirrored turn is derived from the source setup after its own
            // turn, and each partner gets that value.
            double targetTurnValue = symmetryService.computeMirroredTurn(setup);
            modelService.turn(targetSetup, targetTurnValue);
            arrange(targetSetup);
        }
    }

    /**
     * Applies the gain to the cabinet at the same index in the source and in each synchronized
     * partner; no arrange call follows.
     */
    public void changeHFGain(SpeakerSetup setup, Cabinet cabinet, double hfGain) {
        int cabinetIndex = new SpeakerSetupWrapper(setup).getConnectibleIndex(cabinet);
        // A negative index means the cabinet was not found in this setup, so nothing changes, not
        // even in partners.
        if (cabinetIndex < 0){
            LOGGER.warn("HF gain not changed: cabinet {} is not part of setup {}", cabinet, setup);
            return;
        }
        List<SpeakerSetup> trgSetups = symmetryService.findSynchronizedSpeakers(setup);
        trgSetups.add(setup);
        for (SpeakerSetup trgSetup : trgSetups){
            SpeakerSetupWrapper setupWrp = new SpeakerSetupWrapper(trgSetup);
            // Partners with fewer cabinets are skipped; with cabinet index 3, a partner holding 3
            // connectibles (indices 0 to 2) is passed over with a warning.
            if (cabinetIndex >= setupWrp.getConnectibles().size()) {
                LOGGER.warn("HF gain not mirrored to setup {}: it has no cabinet {}", trgSetup, cabinetIndex);
                continue;
            }
            Cabinet targetCabinet = (Cabinet) setupWrp.getConnectible(cabinetIndex);
            // The matrix is marked dirty only when the gain actually differs, so setting an
            // unchanged value triggers no recomputation.
            if (targetCabinet.getHFGain() != hfGain){
                targetCabinet.setHFGain(hfGain);
                trgSetup.invokeTfMatrixDirty();
            }
        }
    }

    @Override
    public void setDefaultTilt(SpeakerSetup setup) {
        // The default aim depends on both the setup's library entry and its deployment's library
        // entry.
        double newDefaultAim = speakerLibrary.getDefaultAim(setup.getLibraryId(), setup.getDeployment().getLibraryId());
        setup.setTilt(newDefaultAim);
        arrange(setup);
    }

    /**
     * Collects the filter sets and HF gains of the setup as inputs for the transfer function computation
     * @param setup speaker setup
     * @return Pair of filter sets and hfGains
     */
    @Override
    public Pair<List<FilterSet>, List<Double>> prepareTFMatrixInputs(SpeakerSetup setup){
        FilterService filterService = injector.getInstance(FilterService.class);
        LegacyFilterService legacyFilterService = injector.getInstance(LegacyFilterService.class);

        SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(setup);
        // The wrapper supplies both lists together; the filter sets are adjusted below and this
        // same pair is returned.
        Pair<List<FilterSet>, List<Double>> filterSetsAndHfGains = setupWrapper.getFiltersetsAndHFGain();

        List<FilterSet> filterSets = filterSetsAndHfGains.getValue1();

        //-- the setup lpf freq is used as lpf freq in all filtersets that are part of it
        for (FilterSet filterSet : filterSets) {
            // Only sub-array setups impose their low-pass frequency; for other setup types the
            // filter sets stay as the wrapper built them.
            if (setup instanceof SubArraySetup) {
                double lpfFreq = ((SubArraySetup) setup).getLpfFreq();
                // Legacy filter sets go through the legacy service, all others through the general
                // filter service.
                if (filterSet instanceof LegacyFilterSet) {
                    legacyFilterService.changeLPFFreq((LegacyFilterSet) filterSet, lpfFreq);
                } else {
                    filterService.changeLPFFreq(filterSet, lpfFreq);
                }
            }
        }

        return filterSetsAndHfGains;
    }

    /**
     * Compute transfer function by empowering OptCore
     * @param filterSetsAndHfGains Pair of filter sets and hfGains, use prepareTFMatrixInputs to compute this input
     * @return Transfer function
     */
    @Override
    public ComplexMatrix computeTFMatrix(Pair<List<FilterSet>, List<Double>> filterSetsAndHfGains){
        Project project = getProject();
        // Without a project no matrix is computed and null is returned.
        if (project == null)
            return null;

        List<FilterSet> filterSets = filterSetsAndHfGains.getValue1();
        List<Double> hfGains = filterSetsAndHfGains.getValue2();

        // The library's frequency vector defines the frequency grid that every backend evaluates
        // on.
        FreqVector freqVector = libraryService.getFreqVector();
        ComplexMatrix result = null;


        // Detect legacy filter sets and use JOptCoreServiceLegacy
        boolean legacyFilterSets = filterSets.stream().allMatch(fs -> fs instanceof LegacyFilterSet);
        
        // The legacy backend is used only when every filter set is legacy; an empty list also
        // satisfies allMatch and takes this path. Otherwise the user configuration chooses between
        // the Java and the native OptCore computation.
        if (legacyFilterSets) {
            // Use JOptCoreServiceLegacy for legacy filter sets
            LOGGER.debug("Detected legacy filter sets, using JOptCoreServiceLegacy for processing");
            
            // Convert FilterSets to LegacyFilterSets and create source-to-filterSet mapping
            result = computeTransferFunctionLegacy(filterSets, hfGains, freqVector);
        } else if (userConfig.javaTfCalculation()) {
            result = jOptCoreService.computeTransferFunction(filterSets, hfGains, freqVector);
        } else {
            try {
                // If the OptCore call fails, the error is logged and null is returned instead of
                // the exception propagating.
                result = optCoreService.computeTransferFunction(filterSets, hfGains, freqVector);
            } catch (OptCoreException e) {
                LOGGER.error("Cannot compute TF matrix!", e);
            }
        }

        return result;
    }
    
    /**
     * Compute transfer function using JOptCoreServiceLegacy for legacy filter sets
     */
    private ComplexMatrix computeTransferFunctionLegacy(List<FilterSet> filterSets, List<Double> hfGains, FreqVector freqVector) {
        // Convert to LegacyFilterSet list and create mapping
        List<LegacyFilterSet> legacyFilterSets = new ArrayList<>();
        // Maps each filter set to its 1-based position in the deduplicated legacy list.
        Map<FilterSet, Integer> filterSetToIndex = new HashMap<>();
        
        for (int i = 0; i < filterSets.size(); i++) {
            FilterSet filterSet = filterSets.get(i);
            if (filterSet instanceof LegacyFilterSet) {
                LegacyFilterSet legacyFilterSet = (LegacyFilterSet) filterSet;
                // Equal filter sets are stored once; sources using [A, B, A] yield the list [A, B]
                // and the indices 1, 2, 1.
                if (!legacyFilterSets.contains(legacyFilterSet)) {
                    legacyFilterSets.add(legacyFilterSet);
                }
                // Map: source index -> filterSet index (1-based)
                filterSetToIndex.put(filterSet, legacyFilterSets.indexOf(legacyFilterSet) + 1);
            } else {
                // Any non-legacy set aborts the whole computation with an exception.
                throw new RuntimeException("Mixed legacy and modern filter sets are not supported in the same computation");
            }
        }
        
        // Create filterSetIdx array (mapping source -> filterSet)
        int[] sourceToFilterSetIndex = new int[filterSets.size()];
        for (int i = 0; i < filterSets.size(); i++) {
            // One entry per source, in source order, so this array lines up with hfGainArray,
            // which is built from the gains list in the same order.
            sourceToFilterSetIndex[i] = filterSetToIndex.get(filterSets.get(i));
        }
        
        // Convert hfGains to primitive array
        double[] hfGainArray = hfGains.stream().mapToDouble(Double::doubleValue).toArray();
        
        // Get frequency vector as primitive array
        double[] freqVectorArray = freqVector.toDoubleArray();
        
        // Use JOptCoreServiceLegacy
        return jOptCoreServiceLegacy.computeTransferFunction(legacyFilterSets, sourceToFilterSetIndex, hfGainArray, freqVectorArray);
    }

    /**
     * computeTFMatrix returns null when this yields null.
     */
    protected Project getProject(){
        return projectModelService.getProject();
    }
}
