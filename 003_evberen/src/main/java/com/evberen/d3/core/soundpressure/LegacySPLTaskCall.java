package com.evberen.d3.core.soundpressure;

import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.utils.concurrent.NumberingThreadFactory;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.ComplexSpacialArray;
import com.evberen.common.utils.taskprogress.ProgressDelegate;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.JOptCoreService;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.optcore.utils.MatlabApiUtils;
import com.evberen.d3.core.soundpressure.compute.SplComputationException;
import com.evberen.d3.core.soundpressure.compute.TfMatrixStaleException;
import com.evberen.d3.core.soundpressure.datastores.SpeakerData;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.core.soundpressure.shadow.AcousticShadowCalculator;
import com.evberen.d3.core.soundpressure.utils.SplDebugService;
import com.evberen.d3.core.soundpressure.utils.SplMathUtils;
import com.evberen.d3.core.utils.MatlabContext;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.mathworks.toolbox.javabuilder.MWCellArray;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import javax.inject.Inject;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.linear.RealMatrix;
import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.scalar.ComplexNumber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legacy (CPU) SPL computation. Computes the receiver points if needed and then processes
 * the receiver point batches on a {@link ThreadPoolExecutor}, with the complex pressure
 * stage bounded by a {@link Semaphore}.
 */
public class LegacySPLTaskCall implements SPLTaskCall {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacySPLTaskCall.class);
    private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");

    @Inject
    private OptCoreService optCoreService;
    @Inject
    private JOptCoreService jOptCoreService;
    @Inject
    private SPLService splService;
    @Inject
    private CacheService cacheService;
    @Inject
    private D3UserConfig userConfig;
    @Inject
    private AcousticShadowCalculator shadowCalculator;

    @Inject
    private SplDebugService splDebugService;

    /**
     * Shared by every batch task; at most two of them hold complex pressure buffers at once, which
     * bounds peak memory no matter how large the pool is.
     */
    private Semaphore mutex2Threads = new Semaphore(2);

    /**
     * @param dataDumpDir directory Matlab data will dumped to. If null it will not be used.
     */
    @Override
    public void setDataDumpDir(File dataDumpDir) {
        splDebugService.setDataDumpDir(dataDumpDir);
    }

    /**
     * Executes the SPL computation.
     * 
     * @param progressDelegate delegate used to publish messages about current task progress
     * @param splData object containing data used to calculate SPL
     * @param listener listener notified about computed batches and cancellation
     * @throws SplComputationException
     * @throws TfMatrixStaleException 
     */
    @Override
    public void execute(ProgressDelegate progressDelegate, SplData splData, SPLListener listener)
            throws SplComputationException, TfMatrixStaleException {

        ThreadPoolExecutor executor = null;

        progressDelegate.publishMessage("Computing Legacy (CPU) SPL...");

        splService.prepareSPLModelForCalculation();
        splService.clearStaleSplModelFaces(splData);
        SPLModel splModel = splService.getSPLModel();

        // Receiver points and batches are only built when the model is empty; a failure there is
        // passed to the caller, so the run is not treated as successful.
        if (splModel.isEmpty()) {
            try {
                computeReceiverPoints(splData);
            } catch (Exception e) {
                throw new IllegalStateException("Error computing receiver points", e);
            }
        }
        if(checkCancel(progressDelegate, listener)) {
            return;
        }

        // The Matlab context owns the balloon arrays converted below, so they stay valid only
        // while this block runs, which covers the wait for every batch task.
        try (MatlabContext mc = new MatlabContext()) {
            // Convert the balloon data to mat format.
            Map<Long, MWCellArray> balloonArrays = optCoreService.convertBalloonData(splData.getSpeakersData(), mc);
            if(checkCancel(progressDelegate, listener)) {
                return;
            }

            // With one worker, batches run one after another and the two-permit semaphore is never
            // contended; raising this count is what lets two tasks overlap in the pressure stage.
            int threadsCount = 1;
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadsCount, new NumberingThreadFactory("SPL worker-"));

            // Input EQ is built once per speaker before any batch is submitted, because every
            // batch task reads it through speakerData in the input EQ step.
            for(SpeakerData speakerData : splData.getSpeakersData()) {
                ComplexMatrix inputEqMatrix = computeInputEq(splData, speakerData);
                speakerData.setInputEqMatrix(inputEqMatrix);
            }
            if(checkCancel(progressDelegate, listener)) {
                return;
            }

            // Acoustic-shadow batched visibility: build the occluder set once
            // per dispatch and reuse across every receiver batch. Skipped
            // entirely when the user's Acoustic-Shadows flag is off — the
            // visibility map then stays empty and the per-batch math defaults
            // to "all ones".
            boolean shadowsEnabled = userConfig.computeAcousticShadows();
            Set<Long> splFaceIds = shadowsEnabled
                    ? shadowCalculator.buildSplFaceIdSet(splData) : Set.of();
            List<AcousticShadowCalculator.OccluderMesh> occluderMeshes = shadowsEnabled
                    ? shadowCalculator.extractOccluders(splData.getVenueFacesMeshes(), splFaceIds)
                    : List.of();
            if (shadowsEnabled) {
                AcousticShadowCalculator.logOccluderSet(occluderMeshes,
                        splData.getVenueFacesMeshes().size(), splFaceIds.size());
            }
            // Stays null because SPL receivers carry no face IDs; the shadow calculator gets null
            // together with the batch's global start index.
            long[] globalReceiverFaceIds = null; // SPL does not emit per-receiver face IDs
            // Null when shadows are off, which is what later skips the blocker histogram; shared
            // and concurrent because every batch task adds to it.
            ConcurrentHashMap<Long, LongAdder> blockerCounts =
                    shadowsEnabled ? new ConcurrentHashMap<>() : null;

            // Batches share 80% of the progress bar, e.g. 40 batches advance it by 0.02 each. An
            // empty batch list gives an infinite step and a zero latch, so no wait happens.
            float progressStep = 0.8f / splModel.getSPLCalcBatches().size();
            CountDownLatch remainingBatchesLatch = new CountDownLatch(splModel.getSPLCalcBatches().size());

            // Worked out in submit order so each task knows its offset into the global receiver
            // list; for batch sizes 100 and 50 the starts are 0 and 100.
            int batchAccum = 0; // global index of the first rec point of the next batch
            for(final SPLCalcBatch batch : splModel.getSPLCalcBatches()) {
                // Copied into an effectively final local because the lambda cannot capture the
                // changing batchAccum.
                final int batchGlobalStart = batchAccum;
                batchAccum += batch.getReceiverPointCount();
                executor.submit(() -> {
                    try {
                        if (progressDelegate.isCancelRequest()) {
                            return;
                        }
                        double[][] batchReceiverPoints = batch.getReceiverPointsAsDoubleArray();
                        // Re-running a batch must not accumulate stale visibility entries.
                        // Always clear the per-setup visibility map for this batch, then
                        // recompute only if the shadow path is enabled.
                        batch.getRecPointsVisibilityPerSetup().clear();

                        // Per-batch visibility matrix: one float array per speaker setup.
                        // Empty occluder set / disabled flag = no work, map stays empty.
                        if (shadowsEnabled && !occluderMeshes.isEmpty()) {
                            for (SpeakerData speakerData : splData.getSpeakersData()) {
                                shadowCalculator.computeVisibility(
                                        batch, speakerData,
                                        batchReceiverPoints, occluderMeshes,
                                        globalReceiverFaceIds, batchGlobalStart,
                                        splData.getFreqVector(), blockerCounts);
                            }
                        }

                        // Complex pressure and filtered complex pressure are computed per speaker,
                        // and the complex pressure is released right after, to limit memory use.
                        mutex2Threads.acquire(); // At most two threads in this stage at a time
                        try{
                            for(SpeakerData speakerData : splData.getSpeakersData()) {
                                // A batch that already has the input-EQ result for this speaker is
                                // skipped, so rerunning a partly done batch does not repeat the
                                // Matlab call.
                                if(batch.hasFilteredComplexPressureWithInputEq(speakerData.getId())) {
                                    continue; // SPL was already calculated for this batch and this speaker
                                }
                                if(progressDelegate.isCancelRequest()) {
                                    return;
                                }
                                computeComplexPressure(speakerData, balloonArrays, batch, batchReceiverPoints, splData.getEnvironment());
                                if(progressDelegate.isCancelRequest()) {
                                    return;
                                }
                                computeFilteredComplexPressure(speakerData, batch);
                                // Released right after filtering so only the smaller filtered
                                // array is held while this thread still owns a permit.
                                batch.clearComplexPressure(speakerData.getId());
                            }
                        } finally {
                            // Released in finally so a cancel return or a stale TF exception
                            // inside the loop cannot leak a permit and stall later batches.
                            mutex2Threads.release();
                        }
                        if(progressDelegate.isCancelRequest()) {
                            return;
                        }
                        // Freed up some memory, so this may no longer be part of 'mutex' code.
                        for(SpeakerData speakerData : splData.getSpeakersData()) {
                            // This work runs outside the semaphore because the large complex
                            // pressure has already been freed.
                            if(!batch.hasFilteredComplexPressureWithInputEq(speakerData.getId())) {
                                computeFilteredComplexPressureWithInputEq(speakerData, batch);
                            }
                            // Cleared even when the input-EQ result was already there, so no
                            // filtered arrays stay alive once the batch is summed.
                            batch.clearFilteredComplexPressure(speakerData.getId());
                        }

                        computeComplexPressureSum(batch, splData);
                        if(progressDelegate.isCancelRequest()) {
                            return;
                        }
                        computeTotalSpl(batch, splData);
    
                        batch.setState(SPLCalcBatch.State.COMPUTED);
                        if(progressDelegate.isCancelRequest()) {
                            return;
                        }
                        listener.handleSPLBatchStateChanged(batch);
    
                        // Progress moves only for batches that reach COMPUTED; cancelled or failed
                        // batches leave the bar short of 0.8.
                        progressDelegate.incrementProgress(progressStep);
                    } catch (TfMatrixStaleException e) {
                        // TF matrix was stale (source count mismatch from mid-flight speaker change).
                        LOGGER.warn("[SPL] {}", e.getMessage());
                    } catch (InterruptedException e) {
                        LOGGER.debug("Thread {} interrupted.", Thread.currentThread().getName());
                    } catch (Exception e) {
                        LOGGER.error("Error computing SPL(Legacy) Rec Point Batch.", e);
                    } finally {
                        // Counted down on every path, including early returns, so the wait loop
                        // below always finishes.
                        remainingBatchesLatch.countDown();
                    }
                });
            }
            // Wait for all batches, checking for cancellation every second
            while (remainingBatchesLatch.getCount() > 0) {
                // Timed wait so cancellation is noticed within about a second even while a batch
                // is still running.
                remainingBatchesLatch.await(1, TimeUnit.SECONDS);
                if(checkCancel(progressDelegate, listener)) {
                    // After a cancel, running tasks still finish their current step; they see the
                    // cancel flag at their next check and return.
                    shutdownAndAwaitTermination(executor);
                    break;
                }
            }
            // A second shutdown after the cancel branch has no further effect; on the normal path
            // it is the only shutdown.
            shutdownAndAwaitTermination(executor);
            System.gc();

            if (blockerCounts != null) {
                AcousticShadowCalculator.logBlockerHistogram(blockerCounts);
            }

            progressDelegate.publishMessage("Computing Legacy (CPU) SPL completed.");

        } catch (Exception e) {
            LOGGER.error("SPL computing (Legacy) failed", e);
            // The executor is null only if the failure happened before the pool was created.
            if (executor != null)
                executor.shutdownNow();
            progressDelegate.publishMessage("Legacy (CPU) SPL computing failed");
        }
    }

    /**
     * Shuts down the provided thread pool in accordance with the instructions provided in {@link ExecutorService}
     *
     * @param pool thread pool for which the shutdown hook is invoked.
     */
    void shutdownAndAwaitTermination(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(60, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    private void computeReceiverPoints(SplData splData) throws Exception {
        try {
            List<SPLFace> splFaces = splData.getSplFaces();

            // Calculate receiver points (OptCore Matlab routine)
            boolean directionalMesh = !userConfig.allowFastUpdates();
            optCoreService.computeReceiverPoints(splFaces, splData.getSpeakerSetupsPositions(),
                    splData.getSpeakerSetupsOrientations(), directionalMesh);

            // Batch size scales inversely with the number of sources and frequencies
            int totalSources = splData.getSpeakersData().stream().mapToInt(SpeakerData::getNumSources).sum();
            int totalFreq = splData.getFreqVector().length();

            double coeff = 3.3;
            // Targets about 3.3e7 source-frequency-receiver cells per batch; 30 sources and 100
            // frequencies give 11000 receivers. No sources or no frequencies divides by zero and
            // throws ArithmeticException.
            int recPointsPerBatch = (int) (1e7 * coeff / (totalSources * totalFreq));
            // A floor of 20 keeps very large setups from producing tiny batches.
            recPointsPerBatch = Math.max(recPointsPerBatch, 20);

            LOGGER.debug("Batch size (rec points per batch): {}", recPointsPerBatch);
            splService.createFixedSizeBatches(splFaces, recPointsPerBatch);
        } catch (Exception e) {
            LOGGER.error("Error computing receiver points", e);
            throw e;
        }
    }
    
    private ComplexMatrix computeInputEq(SplData splData, SpeakerData speakerData) {

        long startTime = System.currentTimeMillis();

        int numSources = speakerData.getNumSources();
        FreqVector freqVector = splData.getFreqVector();
        int numFreqs = freqVector.length();

        ComplexMatrix result = new ComplexMatrix(numFreqs, numSources);

        double inputDelay = speakerData.getInputDelay();
        int invertedPolarity = speakerData.isInputInverted() ? -1 : +1;

        for (int frq = 0; frq < numFreqs; frq++) {

            double freq = freqVector.getValue(frq);
            // j·2πf; multiplying by -delay in seconds and taking exp gives the phase term
            // e^(-j2πfτ) of a pure delay.
            Complex tfDelayBase = new Complex(0, 2 * Math.PI * freq);

            for (int src = 0; src < numSources; src++) {

                double delay = inputDelay + speakerData.getSourceDelays()[src];
                // Delays are in ms; e.g. 1 ms at 1 kHz turns the phase by -2π, a full cycle.
                Complex tfDelay = tfDelayBase.multiply(-delay / 1000).exp(); // in s

                // Gains are in dB, so they add up
                double totalSourceGain = speakerData.getInputGain() + speakerData.getSourceGains()[src]
                    + speakerData.getPowerAmpGains()[src] + speakerData.getPreAmpGains()[src];
                double convGain = SplMathUtils.convertPressureLevel2Factor( totalSourceGain )
                        * 0.27385159010600707; 	// Magic number
                // Polarity inversion is applied as a factor of -1 on both parts, a 180° shift.
                Complex tfTotal = tfDelay.multiply(convGain).multiply(invertedPolarity);

                // Store transfer function into result as split real and imaginary values
                result.getReal()[frq][src] = (float) tfTotal.getReal();
                result.getImag()[frq][src] = (float) tfTotal.getImaginary();

            }
        }

        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[CPU-SPL] Input EQ across {} frequencies and {} sources computed in {} ms",
                numFreqs, numSources, endTime - startTime);

        return result;
    }

    /**
     * Computes the complex pressure of a speaker for the rec points of a {@link SPLCalcBatch},
     * loading it from the cache if available, and stores it in the batch.
     *
     * @param speakerData speaker data
     * @param balloonArrays balloon data in mat format, per speaker id
     * @param batch the batch to calculate on
     * @param batchReceiverPoints coordinates of the batch's receiver points
     * @param environment environment values
     * @throws Exception
     * @see SpeakerData
     * @see SPLCalcBatch
     */
    private void computeComplexPressure(SpeakerData speakerData, Map<Long, MWCellArray> balloonArrays, 
            SPLCalcBatch batch, double[][] batchReceiverPoints, 
            double[] environment) throws Exception {
        
        // Cache entries are keyed by speaker id and batch id only, so they do not depend on where
        // the receivers are.
        if(cacheService.isComplexPressureCached(speakerData.getId(), batch.getId())) {
            cacheService.loadComplexPressure(speakerData, batch);
        } else {
            try(MatlabContext mc = new MatlabContext()) {
                
                long startTime = System.currentTimeMillis();
                
                MWCellArray mwBalloonArray = balloonArrays.get(speakerData.getId());
                int balloonIndexes[] = speakerData.getBalloonIndexes();
                List<RealMatrix> sourcePositions = speakerData.getSourcePositionList();
                
                MWNumericArray mwComplexPressure = mc.add( optCoreService.computeComplexPressure(
                        sourcePositions, batchReceiverPoints, mwBalloonArray, balloonIndexes, environment));
                
                ComplexSpacialArray complexPressure = MatlabApiUtils.extractComplexMatrices(mwComplexPressure);
                batch.setComplexPressure(speakerData.getId(), complexPressure);
                // Stored only after the batch has been updated; if extraction fails, nothing is
                // cached.
                cacheService.storeComplexPressure(speakerData, batch, complexPressure);
                
                splDebugService.dumpCmplxPressure(speakerData.getId(), batch.getId(), mwComplexPressure);

                long endTime = System.currentTimeMillis();
                PROFILE_LOGGER.debug("[CPU-SPL] Complex Pressure computed in {} ms", endTime - startTime);

            } catch(Exception e) {
                LOGGER.warn("Error computing complex pressure for batch id {}!", batch.getId(), e);
                throw e;
            }
        }
    }
    
    /** 
     * Applies the speaker's transfer function to the batch's complex pressure and stores
     * the filtered complex pressure in the batch.
     * 
     * @param speakerData speaker data
     * @param batch the batch {@link SPLCalcBatch} to calculate on
     * @throws TfMatrixStaleException if the transfer function source count does not match
     */
    private void computeFilteredComplexPressure(SpeakerData speakerData, SPLCalcBatch batch) throws Exception {
        
        long startTime = System.currentTimeMillis();
        
        ComplexSpacialArray complexPressure = batch.getComplexPressure(speakerData.getId());
        ComplexMatrix tfMatrix = speakerData.getTFMatrix();

        // Guard: verify the transfer functions match the complex pressure source count.
        // If they don't match, speakers were added/removed while SPL was running.
        // Throw TfMatrixStaleException so the catch block discards this batch.
        int tfSources = (tfMatrix != null && tfMatrix.getReal() != null)
                ? tfMatrix.getReal().length : 0;
        int pressureSources = complexPressure.getDimensionZ();
        if (tfSources != pressureSources) {
            throw new TfMatrixStaleException(String.format(
                    "Legacy: TF matrix source count (%d) does not match complex pressure source count (%d) "
                    + "for speaker %d — deferring SPL calculation",
                    tfSources, pressureSources, speakerData.getId()));
        }
        
        ComplexSpacialArray filteredComplexPressure = jOptCoreService.applyTransferFunction(complexPressure, tfMatrix);
        
        batch.setFilteredComplexPressure(speakerData.getId(), filteredComplexPressure);
        
        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[CPU-SPL] Filtered Complex Pressure computed in {} ms", endTime - startTime);
    }
    
    private void computeFilteredComplexPressureWithInputEq(SpeakerData speakerData, SPLCalcBatch batch) throws Exception {
        
        long startTime = System.currentTimeMillis();
        
        ComplexSpacialArray filteredComplexPressure = batch.getFilteredComplexPressure(speakerData.getId());
        int[] dimensions = filteredComplexPressure.getDimensions(); // {recPoints, numFrq, numSources (balloons)}
        // Only the first two dimensions are indexed (receiver, frequency); the source axis is
        // summed out below.
        ComplexMatrix result = new ComplexMatrix(dimensions);
        ComplexMatrix inputEq = speakerData.getInputEqMatrix();
        
        for(int x=0; x < filteredComplexPressure.getDimensionX(); x++) {
            for(int y=0; y < filteredComplexPressure.getDimensionY(); y++) {
                double sumReal = 0.0;
                double sumImag = 0.0;
                for(int z=0; z < filteredComplexPressure.getDimensionZ(); z++) {
                    // complex number multiplication
                    double real = filteredComplexPressure.getRealValue(x,y,z)*inputEq.getReal()[y][z] - filteredComplexPressure.getImagValue(x,y,z)*inputEq.getImag()[y][z];
                    double imag = filteredComplexPressure.getRealValue(x,y,z)*inputEq.getImag()[y][z] + filteredComplexPressure.getImagValue(x,y,z)*inputEq.getReal()[y][z];
                    
                    sumReal += real;
                    sumImag += imag;
                }
                // += on a freshly allocated matrix, which is assumed to start at zero, so this is
                // one write per cell.
                result.getReal()[x][y] += sumReal;
                result.getImag()[x][y] += sumImag;
            }
        }
        
        batch.setFilteredComplexPressureWithInputEq(speakerData.getId(), result);
        
        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[CPU-SPL] Filtered Complex Pressure with Input EQ computed in {} ms", endTime - startTime);
    }
    
    private void computeComplexPressureSum(SPLCalcBatch batch, SplData splData) {
        
    	long startTime = System.currentTimeMillis();
        
        int numRec = batch.getReceiverPointCount();
        int numFreq = splData.getFreqVector().length();
        ComplexMatrix result = new ComplexMatrix(numRec, numFreq);
        
        // Running sum over speakers of filtered |p|^2 per (rec, freq) — fed to
        // SystemSummation.blend to compose the system-level complex pressure.
        double[][] powerSum = new double[numRec][numFreq];
        // Compute SUM over all speakers
        for(SpeakerData speakerData : splData.getSpeakersData()) {
            ComplexMatrix speakerPressureWithInputEq = batch.getFilteredComplexPressureWithInputEq(speakerData.getId());
            // Null when shadows are off, the occluder set was empty, or this speaker has no entry;
            // the speaker is then fully visible.
            float[][] recPointsVisibility = batch.getRecPointsVisibilityPerSetup().get(speakerData.getId());
            for(int i=0; i < numRec; i++) {
                for(int j=0; j < numFreq; j++) {
                    float real = speakerPressureWithInputEq.getReal()[i][j];
                    float imag = speakerPressureWithInputEq.getImag()[i][j];

                    // Scale by the (rec point, frequency) visibility factor if shadows were computed
                    if(recPointsVisibility != null) {
                        real *= recPointsVisibility[i][j];
                        imag *= recPointsVisibility[i][j];
                    }
                    
                    result.getReal()[i][j] += real;
                    result.getImag()[i][j] += imag;
                    // Power is accumulated after scaling by visibility, so shadowed speakers add
                    // less to both the coherent and the incoherent sum.
                    powerSum[i][j] += (double) real * real + (double) imag * imag;
                }
            }
        }

        // Phase-aware system-level summation: blend complex Σc (coherent) with
        // Σ|c|² (incoherent) by a crossover weight w(f).
        FreqVector freqVector = splData.getFreqVector();
        double complexStopFreq = splData.getComplexStopFreq();
        // Reused as the out-parameter of every blend call to avoid allocating per cell.
        double[] blended = new double[2];
        for (int j = 0; j < numFreq; j++) {
            double complexWeight = SystemSummation.complexWeight(freqVector.getValue(j),
                    complexStopFreq);
            for (int i = 0; i < numRec; i++) {
                SystemSummation.blend(result.getReal()[i][j], result.getImag()[i][j],
                        powerSum[i][j], complexWeight, blended);
                result.getReal()[i][j] = (float) blended[0];
                result.getImag()[i][j] = (float) blended[1];
            }
        }

        // Finally apply the weighting vector (per frequency bin)
        MatrixStore<ComplexNumber> weightVec = splData.getWeightingVec();
        double[] weightVecMagn = new double[numFreq];
        for(int i=0; i < numFreq; i++) {
            // Only the modulus is applied, so the weighting changes level but never the phase of
            // the summed pressure.
            weightVecMagn[i] = weightVec.get(i).getModulus();
        }
        for(int i=0; i < numRec; i++) {
            for(int j=0; j < numFreq; j++) {
                result.getReal()[i][j] *= weightVecMagn[j];
                result.getImag()[i][j] *= weightVecMagn[j];
            }
        }

        batch.setComplexPressureSum(result);
        splDebugService.dumpCmplxPressureSum(batch.getId(), result);

        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[CPU-SPL] Complex Pressure Sum computed in {} ms", endTime - startTime);
    }
    
    /**
     * Computes the total (combined) pressure from the batch's complex pressure sum
     * and sets the resulting SPL on <code>batch</code>.
     * @param batch The batch to calculate on
     * @throws InterruptedException
     */
    private void computeTotalSpl(SPLCalcBatch batch, SplData splData) throws InterruptedException, OptCoreException {

        long startTime = System.currentTimeMillis();
        ComplexMatrix cmplxPressureSum = batch.getComplexPressureSum();
        
        String spectrumType = splData.getSpectrumType();
        FreqVector freqVector = splData.getFreqVector();
        int frqStartIndex = splData.getFrqStartIndex();
        int frqStopIndex = splData.getFrqStopIndex();
        
        try(MatlabContext mc = new MatlabContext()) {
            MWNumericArray totalPressureArray = mc.add(optCoreService.computeTotalPressure(
                    cmplxPressureSum.getReal(), cmplxPressureSum.getImag(), spectrumType, freqVector, frqStartIndex, frqStopIndex));
            
            splDebugService.dumpTotalPressure(batch.getId(), totalPressureArray);
            
            float[] totalPressure = totalPressureArray.getFloatData();
            // The factor-to-level conversion is the inverse of the one used for input gain in
            // computeInputEq.
            float[] totalSpl = SplMathUtils.convertFactor2PressureLevel(totalPressure);
            batch.setSpl(totalSpl);
            
        } catch (OptCoreException e) {
            String message = String.format("Computing total pressure for Receiver Point Group %s failed!!!", batch);
            LOGGER.warn(message, e);
            throw e;
        }

        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[CPU-SPL] Total SPL computed in {} ms", endTime - startTime);
    }
    
    /**
     * Notifies the listener if cancel was requested.
     * @param progressDelegate
     * @param listener
     * @return <code>true</code> if cancel requested
     */
    private boolean checkCancel(ProgressDelegate progressDelegate, SPLListener listener) {
        // Notifies the listener on every true result, so each caller that returns on true has
        // already reported the cancel.
        if(progressDelegate.isCancelRequest()) {
            LOGGER.info("Cancel requested.");
            listener.handleSPLCancelled();
            return true;
        }
        return false;
    }

}
