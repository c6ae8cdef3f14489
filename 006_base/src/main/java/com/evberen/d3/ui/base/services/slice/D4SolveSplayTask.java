/*
 * Runs a D4 splay-solve off the FX thread: call() marshals the slice model into splay-solve
 * receiver points and the line array input into a D3LineArray, then sends both to the optimiser
 * core with the rolloff and speaker characterisation and keeps the response. The getters read that
 * stored response and return null until call() has set it, including when call() returns early for
 * a missing slice model or user section. Exceptions from marshalling or the core call leave call()
 * without being caught or logged here.
 */
package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.common.preset.xsd.slice.recpoints.SliceRecPoints;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.SpeakerCharacterisation;
import com.evberen.d3.core.optcore.response.wrappers.SplayResults;
import com.evberen.d3.core.optcore.response.wrappers.SplaySolveResponseWrapper;
import com.evberen.d3.core.slice.matlab.D4LineArrayInput;
import com.evberen.d3.core.slice.matlab.D4LineArrayMarshaller;
import com.evberen.d3.core.slice.matlab.D4SliceRecPointsMarshaller;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task for the D4 splay-solve optimisation.
 *
 * The task marshals the current slice model and line array, sends them
 * to the optimiser core, and stores the response wrapper (splay results + optimised
 * line array) for the caller.
 */
public class D4SolveSplayTask extends BkgTask<Void> {

    /**
     * Category key: executeTask asks any registered task with this key to cancel before a new one
     * starts.
     */
    public static final String TASK_CATEGORY = "d4-solve-splay-task";

    private static final Logger LOGGER = LoggerFactory.getLogger(D4SolveSplayTask.class);

    private final OptCoreService optCoreService;

    private final D4SliceModel sliceModel;
    private final D4LineArrayInput lineArrayInput;
    private final double rolloff;
    private final SpeakerCharacterisation characterisation;

    /** Populated after a successful run. */
    private volatile SplaySolveResponseWrapper response;

    public D4SolveSplayTask(final OptCoreService optCoreService, final D4SliceModel sliceModel,
        final D4LineArrayInput lineArrayInput, final double rolloff, final SpeakerCharacterisation characterisation) {
        super(TASK_CATEGORY);
        this.optCoreService = optCoreService;
        this.sliceModel = sliceModel;
        this.lineArrayInput = lineArrayInput;
        this.rolloff = rolloff;
        this.characterisation = characterisation;
    }

    @Override
    protected Void call() throws Exception {
        if (sliceModel == null || sliceModel.getUserSection() == null) {
            LOGGER.warn("No slice data to splay-solve against");
            return null;
        }

        final SliceRecPoints sliceRecPoints = D4SliceRecPointsMarshaller.marshalForSplaySolve(sliceModel);

        final D3LineArray inLineArray = D4LineArrayMarshaller.marshal(lineArrayInput);

        // This runs on the worker thread, and the field is volatile so that a reader on the FX
        // thread sees the response once the task has succeeded.
        response = optCoreService.sliceSplaySolve(sliceRecPoints, inLineArray, rolloff, characterisation);

        return null;
    }

    // ---- output getters ----

    public SplaySolveResponseWrapper getResponse() {
        return response;
    }

    public SplayResults getSplayResults() {
        // A skipped or failed run gives null here instead of a NullPointerException.
        return response == null ? null : response.getSplayResults();
    }

    public D3LineArray getOutLineArray() {
        return response == null ? null : response.getD3LineArray();
    }

}
