/*
 * Runs one SPL computation pass over the project's SPLModel using the injected single compute
 * strategy. It first resets the results of the previous run through SPLService. It then clears the
 * model if its face inventory no longer matches the faces in SplData, and rebuilds receiver points
 * and batches only when the model is empty. Each batch is computed in model order, marked COMPUTED
 * and passed to the listener. Cancellation is checked only before the batch loop, and receiver
 * point meshes are dumped per face at the end.
 */
package com.evberen.d3.core.soundpressure;

import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.soundpressure.compute.SplComputationException;
import com.evberen.d3.core.soundpressure.compute.TfMatrixStaleException;
import com.evberen.d3.core.soundpressure.compute.strategies.SingleComputeStrategy;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.core.soundpressure.utils.SplDebugService;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.model.project.venue.shell.SPLFace;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPLTaskCallGPU implements SPLTaskCall {

    private static final Logger LOGGER = LoggerFactory.getLogger(SPLTaskCallGPU.class);

    @Inject private OptCoreService optCoreService;
    @Inject private SPLService splService;
    @Inject private D3UserConfig userConfig;
    @Inject private SingleComputeStrategy computeStrategy;
    @Inject private SplDebugService splDebugService;

    @Override
    public void setDataDumpDir(File dataDumpDir) {
        splDebugService.setDataDumpDir(dataDumpDir);
        computeStrategy.setDataDumpDir(dataDumpDir);
    }

    @Override
    public void execute(ProgressDelegate progressDelegate, SplData splData, SPLListener listener) throws SplComputationException, TfMatrixStaleException {

        progressDelegate.publishMessage("Computing Fast (GPU) SPL...");
        // Passed to the compute strategy with every batch; it is separate from the fixed 1/25
        // increment added here after each batch.
        float progressStep = 0.04f;

        // Must come before the batch loop: it returns existing batches to INITIAL and clears
        // per-face SPL and max SPL, so no earlier result survives into this run.
        splService.prepareSPLModelForCalculation();

        // Wipe the model if its face inventory doesn't match the faces to compute, so receiver points are rebuilt
        splService.clearStaleSplModelFaces(splData);

        SPLModel splModel = splService.getSPLModel();

        // Cancel exits through the listener without throwing; at this point no batch has been
        // computed.
        if (progressDelegate.isCancelRequest()) {
            LOGGER.info("Cancel requested.");
            listener.handleSPLCancelled();
            return;
        }

        progressDelegate.incrementProgress(0.12f);

        // Receiver points and batches are rebuilt only when the model holds none, so an unchanged
        // face inventory reuses the existing ones.
        if (splModel.isEmpty()) {

            try {
                computeReceiverPoints(splData);
            } catch (Exception exception) {
                LOGGER.error("Error computing receiver points", exception);
                // On failure the error is passed to the caller, so the run is not treated as
                // successful.
                throw new IllegalStateException("Error computing receiver points", exception);
            }

        }

        if (progressDelegate.isCancelRequest()) {
            LOGGER.info("Cancel requested.");
            listener.handleSPLCancelled();
            return;
        }

        progressDelegate.incrementProgress(0.12f);

        // There is no cancel check inside this loop. A batch is marked COMPUTED only after compute
        // returns, so an exception leaves that batch and all later ones unmarked.
        for (SPLCalcBatch batch : splModel.getSPLCalcBatches()) {

            computeStrategy.compute(splData, batch, progressDelegate, progressStep);
            batch.setState(SPLCalcBatch.State.COMPUTED);
            listener.handleSPLBatchStateChanged(batch);

            // Progress grows by a fixed 0.04 per batch whatever the batch count; for example, 10
            // batches add 0.40 on top of the 0.24 added before the loop.
            progressDelegate.incrementProgress(1/25.f);
        }

        /*
        Debug procedure to dump data to disk for analysis purposes
        * */
        for (SPLFace splFace : splData.getSplFaces()) {
            splDebugService.dumpVenueFaceMeshes(splFace.getVenueFace(), splModel.getReceiverPoints(splFace.getVenueFace()));
        }

        progressDelegate.incrementProgress(0.12f);

        progressDelegate.publishMessage("Computing Fast (GPU) SPL completed.");
    }

    private void computeReceiverPoints(SplData splData) throws Exception {
        List<SPLFace> splFaces = splData.getSplFaces();
        // The directional mesh is used only when fast updates are not allowed.
        boolean directionalMesh = !userConfig.allowFastUpdates();
        int numReceiverPoints = optCoreService.computeReceiverPoints(splFaces, splData.getSpeakerSetupsPositions(), splData.getSpeakerSetupsOrientations(), directionalMesh);
        LOGGER.debug("Batch size (rec points per batch): {}", numReceiverPoints);
        // The count returned by the optimizer core becomes the batch size; if it equals the total
        // over splFaces, createFixedSizeBatches puts every point into a single batch.
        splService.createFixedSizeBatches(splFaces, numReceiverPoints);
    }
}
