package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.common.preset.xsd.slice.pointdata.PointData;
import com.evberen.common.preset.xsd.slice.recpoints.SliceRecPoints;
import com.evberen.common.preset.xsd.slice.results.SliceResults;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.optcore.JOptCoreService;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.response.wrappers.SliceGetPointsResponseWrapper;
import com.evberen.d3.core.optcore.response.wrappers.SliceSolveResponseWrapper;
import com.evberen.d3.core.slice.matlab.D4LineArrayInput;
import com.evberen.d3.core.slice.matlab.D4LineArrayMarshaller;
import com.evberen.d3.core.slice.matlab.D4SliceRecPointsMarshaller;
import com.evberen.d3.core.slice.matlab.PointDataAdapter;
import com.evberen.d3.core.slice.matlab.SliceResultsAdapter;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.sun.javafx.application.PlatformImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-pipeline background task combining:
 * <ol>
 * <li>Marshal SliceRecPoints from 2D model → optimiser core (pre-solve)</li>
 * <li>Parse returned PointData → enrich model with D4ReceiverPoints</li>
 * <li>Marshal D3LineArray → solve-slice optimisation</li>
 * <li>Compute TFMatrix from optimised FilterContainer</li>
 * <li>Parse SliceResults → enrich model with slice measurements</li>
 * <li>Apply results on FX thread (blocking)</li>
 * </ol>
 *
 * <p>Errors are logged and rethrown.
 *
 * <p>After a successful run the optimised {@link D3LineArray} and export artefacts
 * are available via getters.
 */
public class D4SolveSliceTask extends BkgTask<Void> {

    /**
     * Shares no category with the get-points task, so the two can run at the same time.
     */
    public static final String TASK_CATEGORY = "d4-solve-slice-task";

    private static final Logger LOGGER = LoggerFactory.getLogger(D4SolveSliceTask.class);

    private final OptCoreService optCoreService;
    private final JOptCoreService jOptCoreService;
    private final DeviceLibraryService deviceLibraryService;
    private final TFMatrixService tfMatrixService;

    private final D4SliceModel sliceModel;
    private final SpeakerSetup speakerSetup;
    private final D4LineArrayInput lineArrayInput;

    /* ---- output after run ---- */
    private volatile D3LineArray outLineArray;
    private volatile String ampStackExportFilePath;
    private volatile String d3OptimExportXml;

    public D4SolveSliceTask(final OptCoreService optCoreService, final JOptCoreService jOptCoreService,
        final DeviceLibraryService deviceLibraryService, final TFMatrixService tfMatrixService,
        final D4SliceModel sliceModel, final SpeakerSetup speakerSetup, final D4LineArrayInput lineArrayInput) {
        super(TASK_CATEGORY);
        this.optCoreService = optCoreService;
        this.jOptCoreService = jOptCoreService;
        this.deviceLibraryService = deviceLibraryService;
        this.tfMatrixService = tfMatrixService;
        this.sliceModel = sliceModel;
        this.speakerSetup = speakerSetup;
        this.lineArrayInput = lineArrayInput;
    }

    @Override
    protected Void call() throws Exception {
        // Returns early without setting outputs, so the getters stay null.
        if (sliceModel == null || sliceModel.getUserSection() == null) {
            LOGGER.warn("No slice data to compute upon");
            return null;
        }

        try {
            // Step 1: Marshal and call get-points pre-solve
            final SliceRecPoints inRecPoints = D4SliceRecPointsMarshaller.marshal(sliceModel);
            final SliceGetPointsResponseWrapper getPointsResponse = optCoreService.processSlicePoints(inRecPoints);

            final PointData pointData = getPointsResponse.getPointData();
            final List<D4ReceiverPoint> receiverPoints = PointDataAdapter.parseReceiverPoints(pointData);
            // Receiver points must be on the model before marshalForSolve reads it in the next
            // step, hence the blocking FX call.
            PlatformImpl.runAndWait(() -> sliceModel.setReceiverPoints(receiverPoints));

            // Step 2: Marshal D3LineArray and calculate solve-slice
            final D3LineArray inLineArray = D4LineArrayMarshaller.marshal(lineArrayInput);
            final SliceRecPoints solveRecPoints = D4SliceRecPointsMarshaller.marshalForSolve(sliceModel);

            final SliceSolveResponseWrapper solveResponse =
                optCoreService.sliceSolveFiltElem(solveRecPoints, inLineArray);

            // Calculate optimized TF matrix
            final ComplexMatrix optimTfMatrix = computeTfMatrix(solveResponse);

            // Apply on FX Thread in a blocking fashion
            final ComplexMatrix tfMatrixResult = optimTfMatrix;
            PlatformImpl.runAndWait(() -> {
                // All model and output updates happen in one blocking FX call, so callers see the
                // outputs only after the results are applied.
                tfMatrixService.applySolveResult(speakerSetup, tfMatrixResult,
                    solveResponse.getFilterContainerXml(), solveResponse.getSourceToFilterSetMap(),
                    solveResponse.getElemGroupMap(), solveResponse.getEqImpulseResponse());

                // Store line array and export artefacts for the caller
                D3LineArray outLineArray = solveResponse.getD3LineArray();
                this.outLineArray = outLineArray;
                this.ampStackExportFilePath = solveResponse.getAmpStackExportFilePath();
                this.d3OptimExportXml = solveResponse.getD3OptimExportXml();

                // Apply pre-parsed SliceResults directly
                final FreqVector freqVector = deviceLibraryService.getFreqVector();
                final Acoustic2DModel acoustic = sliceModel.getAcoustic2D();

                final SliceResults sliceResults = solveResponse.getSliceResults();
                SliceResultsAdapter.applyResults(acoustic, sliceResults, freqVector.toDoubleArray());
            });
            return null;
        } catch (Exception e) {
            LOGGER.error("Error in D4 solve-slice task", e);
            // Rethrown so the task ends FAILED and the tasks manager removes it from the
            // background list.
            throw e;
        }
    }

    /* ------------------------------------------------------------------ */

    /**
     * Returns the optimised line array after a successful run, or {@code null}.
     */
    public D3LineArray getOutLineArray() {
        return outLineArray;
    }

    /**
     * Returns the path to the amp stack export file after a successful run, or {@code null}.
     */
    public String getAmpStackExportFilePath() {
        return ampStackExportFilePath;
    }

    /**
     * Returns the optimisation export XML after a successful run, or {@code null}.
     */
    public String getD3OptimExportXml() {
        return d3OptimExportXml;
    }

    /**
     * Computes the TFMatrix from the filter container.
     *
     * <p>
     * Returns {@code null} on failure or missing input — the caller applies the other pre-parsed artefacts
     * (FC, mapping, elem groups, IR) regardless, so that the optimised filters are not lost.
     *
     * @param solveResponse the full solve-slice response wrapper
     * @return the computed TF matrix, or {@code null} if it could not be computed
     */
    private ComplexMatrix computeTfMatrix(final SliceSolveResponseWrapper solveResponse) {
        final FilterContainer fc = solveResponse.getFilterContainer();
        final String fcXml = solveResponse.getFilterContainerXml();
        final String[] srcFiltMapping = solveResponse.getSourceToFilterSetMap();

        // An empty source-to-filter mapping is treated like missing input and yields null rather
        // than calling the core.
        if (fc == null || fcXml == null || srcFiltMapping == null || srcFiltMapping.length == 0) {
            return null;
        }

        try {
            final FreqVector freqVector = deviceLibraryService.getFreqVector();
            return jOptCoreService.computeTFMatrixFromFilterContainerAuto(fc, fcXml, srcFiltMapping,
                freqVector.toDoubleArray());
        } catch (Exception e) {
            LOGGER.error("Failed to compute optimized TFMatrix", e);
            return null;
        }
    }

}
