/*
 * Coordinates the in-memory SPL model, the per-setup cache validators and the on-disk float-array
 * cache, so that receiver points and complex pressure are dropped together when they go stale.
 * validateCache asks the validator which caches are stale and clears the matching layers, widest
 * first: invalid receiver points wipe everything, and otherwise each speaker setup is checked on
 * its own. Complex pressure is written to disk as two float arrays per setup and batch, real and
 * imaginary, under ids from createSpeakerBatchComplexIds, and is read back into the batch by
 * loadComplexPressure. A project-closing listener clears model data, files and validators.
 */
package com.evberen.d3.core.soundpressure;

import com.google.inject.Singleton;
import com.evberen.common.core.services.model.project.events.ProjectClosingListener;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.events.EventsService;
import com.evberen.common.utils.math.ComplexSpacialArray;
import com.evberen.d3.core.soundpressure.datastores.SpeakerData;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.model.services.ProjectModelService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A facade service for caching features.
 */
@Singleton
class CacheService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheService.class);
    private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");
    
    @Inject private FileCacheHelper fileCacheService;
    @Inject private CacheValidator cacheValidator;
    @Inject private ProjectModelService projectModelService;
    
    /**
     * The listener is registered once, here, and touches the injected fields only when the event
     * fires, not while this constructor runs.
     */
    @Inject
    public CacheService(EventsService eventsService) {
        eventsService.registerEventHandler(new ProjectClosingListener() {
            @Override
            public void handleProjectClosingEvent() {
                clearReceiverPoints();
                clearComplexPressure();
                cacheValidator.clear();
            }
        });
    }
    
    private SPLModel getSPLModel() {
        return projectModelService.getProject().getSPLModel();
    }
    
    boolean areReceiverPointsValid() {
        return cacheValidator.areReceiverPointsValid();
    }
    
    boolean areReceiverPointsValidForSetup(SpeakerSetup setup) {
        return cacheValidator.areReceiverPointsValidForSetup(setup);
    }
    
    /**
     * When receiver points are invalid, all three layers are cleared for every setup at once; only
     * when they are valid is each setup's complex pressure judged separately.
     */
    void validateCache() {
        CacheValidationResult validationResult = cacheValidator.validateCache();
        if (!validationResult.isRecPointsValid()) {
            clearReceiverPoints();
            clearComplexPressure();
            clearFilteredComplexPressureWithInputEq();
        } else {
            List<SpeakerSetup> speakerSetups = projectModelService.getProject().getSoundSystem().getSpeakerSetups();
            for (SpeakerSetup setup : speakerSetups) {
                // Stale complex pressure also clears that setup's filtered data with input EQ,
                // while stale filtered data alone is cleared without touching the raw complex
                // pressure.
                if (!validationResult.isComplexPressureValid(setup)) {
                    clearComplexPressure(setup);
                    clearFilteredComplexPressureWithInputEq(setup);
                } else {
                    if (!validationResult.isFilteredComplexPressureWithInputEqValid(setup)) {
                        clearFilteredComplexPressureWithInputEq(setup);
                    }
                }
            }
        }
    }
    
    /**
     * Validators are reset rather than removed, so validateCache still finds them and does not
     * treat the setups as new.
     */
    void clearReceiverPoints() {
        SPLModel splModel = getSPLModel();
        splModel.clear();
        cacheValidator.resetRecPointValidators();
    }
    
    @Deprecated
    void clearComplexPressure(SpeakerSetup setup) {
        // A null batch makes the file pattern match this setup's files in every batch.
        clearComplexPressureFiles(setup.getId(), null);
        for (SPLCalcBatch batch : getSPLModel().getSPLCalcBatches()) {
            batch.clearComplexPressure(setup.getId());
        }
        cacheValidator.resetComplexPressureValidator(setup);
    }
    
    @Deprecated
    void clearComplexPressure() {
        // Deletes every plain file in the cache directory, not only the complex-pressure entries
        // of one setup.
        fileCacheService.deleteAll();
        for (SPLCalcBatch batch : getSPLModel().getSPLCalcBatches()) {
            batch.clearComplexPressure();
        }
        cacheValidator.resetComplexPressureValidators();
    }
    
    @Deprecated
    void clearFilteredComplexPressureWithInputEq(SpeakerSetup setup) {
        for (SPLCalcBatch batch : getSPLModel().getSPLCalcBatches()) {
            batch.clearFilteredComplexPressureWithInput(setup.getId());
        }
        cacheValidator.resetFilteredComplexPressureWithInputEqValidators(setup);
    }
    
    @Deprecated
    void clearFilteredComplexPressureWithInputEq() {
        for (SPLCalcBatch batch : getSPLModel().getSPLCalcBatches()) {
            batch.clearFilteredComplexPressureWithInputEq();
        }
        cacheValidator.resetFilteredComplexPressureWithInputEqValidators();
    }
    
    void clearComplexPressureFiles(long speakerSetupId, SPLCalcBatch batch) {
        // The ids are copied first because delete removes entries from the live lookup set while
        // this loop is running.
        List<String> cachedIds = new ArrayList<>(fileCacheService.getAllIds());
        if (cachedIds.isEmpty()) {
            return;
        }
        
        // Cache ids have the form "<setupId>-<batchId>-(real|imag)"
        Pattern p;
        if (batch == null) {
            // Example: setup 7 gives the pattern 7\-(.+)\-(real|imag), which matches "7-3-real"
            // but not "17-3-real", because matches() requires the whole id to fit.
            p = Pattern.compile(speakerSetupId + "\\-(.+)\\-(real|imag)", Pattern.CASE_INSENSITIVE);
        } else {
            // With batch 3 the pattern becomes 7\-3\-(real|imag), so only that one pair of files
            // is hit; CASE_INSENSITIVE only affects the letters of real and imag.
            p = Pattern.compile(speakerSetupId + "\\-" + batch.getId() + "\\-(real|imag)", Pattern.CASE_INSENSITIVE);
        }
        
        for (String id : cachedIds) {
            Matcher m = p.matcher(id);
            if (m.matches()) {
                fileCacheService.delete(FileCacheHelper.CacheNames.COMPLEX_PRESSURE, id);
            }
        }
    }
    
    /**
     * Only the real-part id is checked, and only against the set of ids stored by this session's
     * FileCacheHelper.
     */
    boolean isComplexPressureCached(long speakerSetupId, int batchId) {
        Pair<String, String> ids = createSpeakerBatchComplexIds(speakerSetupId, batchId);
        return fileCacheService.contains(FileCacheHelper.CacheNames.COMPLEX_PRESSURE, ids.getValue1());
    }
    
    void storeComplexPressure(SpeakerData speakerData, SPLCalcBatch batch, ComplexSpacialArray complexPressure) {
        long speakerSetupId = speakerData.getId();
        int batchId = batch.getId();
        
        Pair<String, String> ids = createSpeakerBatchComplexIds(speakerSetupId, batchId);
        String idRealComp = ids.getValue1();
        String idImagComp = ids.getValue2();
        
        // Each store is skipped silently when free disk space is below the configured reserve, and
        // a failed write deletes its id again, so either array may be absent afterwards.
        fileCacheService.store(FileCacheHelper.CacheNames.COMPLEX_PRESSURE, idRealComp, complexPressure.getRealArray());
        fileCacheService.store(FileCacheHelper.CacheNames.COMPLEX_PRESSURE, idImagComp, complexPressure.getImagArray());
    }
    
    void loadComplexPressure(SpeakerData speakerData, SPLCalcBatch batch) {
        long startTime = System.currentTimeMillis();

        long speakerSetupId = speakerData.getId();
        int batchId = batch.getId();
        
        // Dimensions come from the speaker's TF matrix: its rows count the sources and the length
        // of its first row counts the frequencies, so the matrix needs at least one row.
        int numRecPoints = batch.getReceiverPointCount();
        int numSources = speakerData.getTFMatrix().getReal().length;
        int numFreqs = speakerData.getTFMatrix().getReal()[0].length;
        
        Pair<String, String> ids = createSpeakerBatchComplexIds(speakerSetupId, batchId);
        String idRealComp = ids.getValue1();
        String idImagComp = ids.getValue2();
        
        float[] realComp = fileCacheService.load(FileCacheHelper.CacheNames.COMPLEX_PRESSURE, idRealComp);
        float[] imagComp = fileCacheService.load(FileCacheHelper.CacheNames.COMPLEX_PRESSURE, idImagComp);
        
        // Checked only when assertions are enabled; for example 1000 receiver points, 31
        // frequencies and 2 sources need 62000 floats per component.
        assert realComp.length == numRecPoints * numFreqs * numSources;
        
        ComplexSpacialArray cmplxPressure = new ComplexSpacialArray(realComp, imagComp, numRecPoints, numFreqs, numSources);
        batch.setComplexPressure(speakerSetupId, cmplxPressure);

        long endTime = System.currentTimeMillis();
        // The logged time covers both file reads and building the array, at debug level on the
        // profiling logger.
        PROFILE_LOGGER.debug("[CPU-SPL] Complex Pressure loaded from cache in {} ms", (endTime - startTime));
    }
    
    /**
     * Example: setup 12 and batch 4 give "12-4-real" and "12-4-imag", the same form that
     * clearComplexPressureFiles matches against.
     */
    private Pair<String, String> createSpeakerBatchComplexIds(long speakerSetupId, int batchId) {
        String base = String.format("%s-%s", speakerSetupId, batchId);
        String idReal = base + "-real";
        String idImag = base + "-imag";
        return new Pair<>(idReal, idImag);
    }
}
