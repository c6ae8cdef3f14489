/*
 * Validates the GPU SPL computation against the legacy CPU one by running both passes on the same
 * SplData, one after the other. After the legacy pass it reads the SPL model from SPLService and
 * keeps three things: the per-receiver SPL concatenated over all batches, the complex pressure
 * concatenated over all batches, and per-face results in the ValidationResultsHolder. It then
 * clears the model, runs the GPU pass with the caller's listener, and hands the first GPU batch
 * and the captured CPU data to SplValidationLogger. The order matters because the GPU pass reads
 * and writes the same model that the CPU values were taken from.
 */
package com.evberen.d3.core.soundpressure;

import com.google.inject.Injector;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.soundpressure.compute.SplComputationException;
import com.evberen.d3.core.soundpressure.compute.TfMatrixStaleException;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.core.soundpressure.utils.SplValidationLogger;
import com.evberen.d3.core.soundpressure.utils.ValidationResultsHolder;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.model.project.spl.calc.SPLCalcFace;
import com.evberen.d3.model.project.venue.shell.SPLFace;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPL Task Call that validates GPU vs Legacy (CPU) SPL computation by running
 * both paths and comparing results.
 *
 * @see SplValidationLogger
 * @see SPLTaskCallGPU
 * @see LegacySPLTaskCall
 */
public class SPLTaskCallValidation implements SPLTaskCall {
    private static final Logger LOGGER = LoggerFactory.getLogger(SPLTaskCallValidation.class);

    /**
     * Supplies both pass implementations, so each is built with its own injected dependencies.
     */
    @Inject private Injector injector;
    @Inject private SPLService splService;
    @Inject private ValidationResultsHolder validationResultsHolder;

    /**
     * Passed unchanged to both passes. It stays null unless setDataDumpDir was called before
     * execute.
     */
    private File dataDumpDir;

    @Override
    public void setDataDumpDir(File dataDumpDir) {
        this.dataDumpDir = dataDumpDir;
    }

    /**
     * Exceptions from either pass propagate. If the legacy pass throws, the holder is not cleared
     * and the GPU pass never runs.
     */
    @Override
    public void execute(ProgressDelegate progressDelegate, SplData splData, SPLListener listener)
            throws SplComputationException, TfMatrixStaleException {

        LOGGER.info("=== SPL Validation Mode: Running Legacy (CPU) then GPU ===");

        // Run Legacy first (CPU)
        LOGGER.info("Validation: Starting Legacy (CPU) pass...");
        progressDelegate.publishMessage("Validation: Computing Legacy (CPU)...");
        // The legacy pass gets a listener that only logs, so the caller's listener sees only the
        // GPU pass's events.
        SPLTaskCall legacyCall = injector.getInstance(LegacySPLTaskCall.class);
        legacyCall.setDataDumpDir(dataDumpDir);
        legacyCall.execute(progressDelegate, splData, new SilentSPLListener());

        // Capture Legacy SPL values from model
        SPLModel splModel = splService.getSPLModel();
        // Both captures must happen before splModel.clear() below, because they read the batches
        // that clear discards.
        float[] cpuSpl = gatherSplAcrossBatches(splModel);
        ComplexMatrix cpuComplexPressureSum = gatherComplexPressureSumAcrossBatches(splModel);
        // The count is zero when no legacy batch carries an SPL array.
        LOGGER.info("Validation: Legacy pass complete. Captured {} receiver SPL values.", cpuSpl.length);

        // Store CPU results per face
        validationResultsHolder.clear();
        // Results are keyed by face id. A face that lacks either its complex pressure sum or its
        // SPL is skipped, so the holder may cover fewer faces than the model.
        for (SPLCalcFace splCalcFace : splModel.getSplCalFaces()) {
            SPLFace splFace = splCalcFace.getSplFace();
            ComplexMatrix faceComplexPressure = splModel.getFaceComplexPressureSum(splCalcFace);
            float[] faceSpl = splModel.getFaceSpl(splCalcFace);
            if (faceComplexPressure != null && faceSpl != null) {
                validationResultsHolder.store(splFace.getId(), faceComplexPressure, faceSpl);
            }
        }
        LOGGER.info("Validation: Stored CPU results for {} faces.",
                validationResultsHolder.hasResults() ? "some" : "no");

        // Clear model for GPU pass
        splModel.clear();

        // Run GPU
        LOGGER.info("Validation: Starting GPU pass...");
        progressDelegate.publishMessage("Validation: Computing GPU...");
        SPLTaskCall gpuCall = injector.getInstance(SPLTaskCallGPU.class);
        gpuCall.setDataDumpDir(dataDumpDir);
        gpuCall.execute(progressDelegate, splData, listener);

        // Compare results
        List<SPLCalcBatch> gpuBatches = splModel.getSPLCalcBatches();
        // Returning here leaves the stored CPU face results in the holder.
        if (gpuBatches.isEmpty()) {
            LOGGER.warn("Validation: No GPU batches produced \u2014 skipping comparison.");
            return;
        }

        // Only the first GPU batch is read, while the CPU side is the concatenation of every
        // legacy batch. Both lengths are logged on the next lines, so a size difference shows in
        // the log.
        SPLCalcBatch gpuBatch = gpuBatches.get(0);
        float[] gpuSpl = gpuBatch.getSpl();
        ComplexMatrix gpuComplexPressureSum = gpuBatch.getComplexPressureSum();

        // cpuSpl is never null, since the gather always returns an array. It is empty when no
        // legacy batch had SPL.
        if (gpuSpl == null || cpuSpl.length == 0) {
            LOGGER.warn("Validation: Missing SPL data \u2014 skipping comparison.");
            return;
        }

        LOGGER.info("Validation: Comparing GPU ({} receivers) vs CPU ({} receivers)...",
                    gpuSpl.length, cpuSpl.length);
        SplValidationLogger.compareAndLog(gpuSpl, cpuSpl, gpuComplexPressureSum, cpuComplexPressureSum);

        progressDelegate.publishMessage("Validation: GPU vs CPU comparison complete.");
    }

    /**
     * Concatenate SPL arrays from all batches into a single flat array.
     */
    private float[] gatherSplAcrossBatches(SPLModel model) {
        // Runs in two passes: the first sizes the result and the second copies into it. For
        // batches with SPL lengths 3, null and 5, the result holds 8 values, and the third batch
        // is copied at offset 3. Null batches add nothing and shift nothing.
        List<SPLCalcBatch> batches = model.getSPLCalcBatches();
        int totalReceivers = 0;
        for (SPLCalcBatch batch : batches) {
            float[] batchSpl = batch.getSpl();
            if (batchSpl != null) {
                totalReceivers += batchSpl.length;
            }
        }

        float[] result = new float[totalReceivers];
        int offset = 0;
        for (SPLCalcBatch batch : batches) {
            float[] batchSpl = batch.getSpl();
            if (batchSpl != null) {
                System.arraycopy(batchSpl, 0, result, offset, batchSpl.length);
                offset += batchSpl.length;
            }
        }
        return result;
    }

    /**
     * Gather complex pressure sums from all batches into a single ComplexMatrix.
     */
    private ComplexMatrix gatherComplexPressureSumAcrossBatches(SPLModel model) {
        List<SPLCalcBatch> batches = model.getSPLCalcBatches();
        int totalReceivers = 0;
        // The frequency count is taken from the first row of the first non-empty batch. Every
        // copied row must have at least that many columns, and each batch with a real part must
        // also have an imaginary part of the same shape.
        int numFreqs = 0;

        for (SPLCalcBatch batch : batches) {
            ComplexMatrix cm = batch.getComplexPressureSum();
            if (cm != null && cm.getReal() != null) {
                totalReceivers += cm.getReal().length;
                if (numFreqs == 0 && cm.getReal().length > 0) {
                    numFreqs = cm.getReal()[0].length;
                }
            }
        }

        // Returns an empty 0x0 matrix instead of null when no batch holds data, so callers always
        // get a matrix.
        if (totalReceivers == 0 || numFreqs == 0) {
            return new ComplexMatrix(0, 0);
        }

        ComplexMatrix result = new ComplexMatrix(totalReceivers, numFreqs);
        int row = 0;
        for (SPLCalcBatch batch : batches) {
            ComplexMatrix cm = batch.getComplexPressureSum();
            if (cm != null && cm.getReal() != null) {
                for (int i = 0; i < cm.getReal().length; i++) {
                    // The row counter runs over all batches in list order, so receiver rows line
                    // up with the SPL order built by gatherSplAcrossBatches.
                    System.arraycopy(cm.getReal()[i], 0, result.getReal()[row], 0, numFreqs);
                    System.arraycopy(cm.getImag()[i], 0, result.getImag()[row], 0, numFreqs);
                    row++;
                }
            }
        }

        return result;
    }

    /**
     * Listener for the Legacy pass that only logs events at debug level.
     */
    private static class SilentSPLListener implements SPLListener {
        private static final Logger LOGGER = LoggerFactory.getLogger(SilentSPLListener.class);
        @Override public void handleSPLStarted() { LOGGER.debug("Validation (Legacy): SPL started"); }
        @Override public void handleSPLFinished() { LOGGER.debug("Validation (Legacy): SPL finished"); }
        @Override public void handleSPLCancelled() { LOGGER.debug("Validation (Legacy): SPL cancelled"); }
        @Override public void handleSPLBatchStateChanged(SPLCalcBatch splCalcBatch) {
            LOGGER.debug("Validation (Legacy): Batch {} computed", splCalcBatch.getId());
        }
    }
}
