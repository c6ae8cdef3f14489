package com.evberen.d3.core.soundpressure;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.spl.ReceiverPoint;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.project.spl.SplStatistics;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;
import com.evberen.d3.model.project.spl.calc.SPLCalcFace;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.evberen.d3.model.services.ProjectModelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPLService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SPLService.class);
    private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");

    @Inject private ProjectModelService projectModelService;
    @Inject private CacheService cacheService;

    public static double getTotalSpeakerSetupTilt(SpeakerSetup speakerSetup) {
        SpeakerSetupWrapper speakerSetupWrapper = new SpeakerSetupWrapper(speakerSetup);
        // The setup tilt is reduced by half the sum of all element angles, e.g. tilt 10 with
        // angles summing to 6 gives 7.
        return speakerSetup.getTilt() - Arrays.stream(speakerSetupWrapper.getAllAngles()).sum() / 2;
    }

    public SPLModel getSPLModel() {
        return projectModelService.getProject().getSPLModel();
    }

    public ComplexMatrix getFaceComplexPressureSum(Face venueFace) {
        for (SPLCalcFace splCalcFace : getSPLModel().getSplCalFaces()) {
            // Ids are compared with ==, so getId must return a primitive here; a boxed Long would
            // compare references.
            if (splCalcFace.getSplFace().getId() == venueFace.getId()) {
                return splCalcFace.getSplFace().getComplexPressureSum();
            }
        }
        // Returns null when the face has no SPLCalcFace in the current model, e.g. after the
        // batches were cleared.
        return null;
    }

    public float[] getFaceSPL(Face venueFace) {
        for (SPLCalcFace splCalcFace : getSPLModel().getSplCalFaces()) {
            if (splCalcFace.getSplFace().getId() == venueFace.getId()) {
                return splCalcFace.getSplFace().getSpl();
            }
        }
        return null;
    }

    public boolean areReceiverPointsValid() {
        return cacheService.areReceiverPointsValid();
    }

    public boolean areReceiverPointsValidForSetup(SpeakerSetup speakerSetup) {
        return cacheService.areReceiverPointsValidForSetup(speakerSetup);
    }

    public void invalidateReceiverPoints() {
        cacheService.clearReceiverPoints();
        // Receiver points and complex pressure are cleared together, because pressure values are
        // computed per receiver point and would no longer line up.
        cacheService.clearComplexPressure();
    }

    public void invalidateSpeakerData() {
        /*
        * This method only clears the complex pressure cache so it will be recomputed on the next SPL Task Call.
        * */
        cacheService.clearComplexPressure();
    }

    /**
     * The SPL Model maintains an inventory of SPL Calcs relative to {@link SPLFace}.
     * Since any subset of venue faces may be selected upon initiating an SPL task call,
     * each call requires verifying that this inventory matches the faces data passed to the compute strategy.
     *
     * If the inventory doesn't match, batches can't be defined over receiver points and thus the model is cleared
     * so the inventory is re-created later.
     */
    public void clearStaleSplModelFaces(SplData splData) {

        SPLModel splModel = getSPLModel();
        // An empty model has no inventory to compare; the caller rebuilds it from the data anyway.
        if (splModel.isEmpty()) {
            return;
        }

        Set<Long> dataIds = splData.getSplFaces()
                .stream()
                .map(SPLFace::getId)
                .collect(Collectors.toCollection(HashSet::new));

        Set<Long> modelIds = splModel.getSplCalFaces()
                .stream()
                .map(f -> f.getSplFace().getId())
                .collect(Collectors.toCollection(HashSet::new));

        // Set comparison ignores order and duplicates, so a reordered face list alone does not
        // clear the model.
        if (!dataIds.equals(modelIds)) {
            /*
            * Data inventory is not up-to-date with model inventory:
            *
            *   1)  Clear model for all involved faces
            *   2)  Batches and batch to faces relations are re-computed afterwards
            *
            * */
            LOGGER.info("[SPL] Face inventory changed (model={}, data={}) " +
                    "— clearing SPLModel batches/faces so receiver points are rebuilt", modelIds, dataIds);
            splModel.clearBatches();
        }
    }

    public void prepareSPLModelForCalculation() {

        long totalStartTime = System.currentTimeMillis();
        long startTime = System.currentTimeMillis();

        // Cache validation runs first so that the batch and face clearing below works on the
        // validated model.
        cacheService.validateCache();

        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[SPL] Cache validated in {} ms", (endTime - startTime));


        SPLModel splModel = getSPLModel();
        startTime = System.currentTimeMillis();

        // Clear not-cacheable data from all batches: SPL, ComplexPressure and ComplexPressureFiltered
        for (SPLCalcBatch batch : splModel.getSPLCalcBatches()) {
            // Resetting to INITIAL matters because getComputedUnrenderedFaces treats a face as
            // finished once all of its batches are COMPUTED.
            batch.setState(SPLCalcBatch.State.INITIAL);
            batch.clearComplexPressureSum();
            batch.clearSpl();
            batch.clearFilteredComplexPressure();
        }

        endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[SPL] Uncached data across {} batches cleared in {} ms",
                splModel.getSPLCalcBatches().size(), (endTime - startTime));


        startTime = System.currentTimeMillis();
        // Clear latest results for all faces
        for (SPLCalcFace splCalcFace : splModel.getSplCalFaces()) {
            // Clearing face SPL makes hasSpl false, so every face is picked up again as unrendered
            // once its batches are computed.
            splCalcFace.getSplFace().clearSpl();
            splCalcFace.getSplFace().clearComplexPressureSum();
        }

        endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[SPL] Last results across {} faces cleared in {} ms",
                splModel.getSplCalFaces().size(), (endTime - startTime));


        // Reset max SPL
        splModel.setMaxSpl(0.0d);

        long totalEndTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[SPL] SPLModel prepared for calculation in {} ms", (totalEndTime - totalStartTime));
    }

    /**
     * Creates an SPLCalcFace for each given face and splits all their receiver points into SPLCalcBatches
     * of batchSize receiver points each.
     */
    public void createFixedSizeBatches(List<SPLFace> splFaces, int batchSize) {
        long startTime = System.currentTimeMillis();
        SPLModel splModel = getSPLModel();

        SPLCalcBatch currentBatch = null;
        int rpIndex = 0;
        for (SPLFace splFace : splFaces) {
            // The face records the running index as its start and, after its points are added, the
            // end, so its batches can later be found by index range.
            SPLCalcFace splCalcFace = new SPLCalcFace(splFace, rpIndex);
            splModel.addSplCalcFace(splCalcFace);
            List<ReceiverPoint> receiverPoints = splFace.getReceiverPoints();
            for (ReceiverPoint rp : receiverPoints) {
                // If batch is full, create a new one
                if (rpIndex % batchSize == 0 ) {
                    // Add current batch to model if it exists
                    if (currentBatch != null) {
                        splModel.addSplCalcBatch(currentBatch);
                    }
                    currentBatch = new SPLCalcBatch();
                }
                currentBatch.addReceiverPoint(rp);
                rpIndex++;
            }
            splCalcFace.setRecPointEndIndex(rpIndex);
        }
        // Make sure to add remaining batch if it's not empty
        if (currentBatch != null && currentBatch.getReceiverPoints().size() > 0) {
            splModel.addSplCalcBatch(currentBatch);
        }
        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[SPL] {} fixed size batches across {} faces created in {} ms",
                batchSize, splFaces.size(), (endTime - startTime));
        LOGGER.debug("Num SPL Batches: " + splModel.getSPLCalcBatches().size());
    }

    /**
     * This makes one batch per face, holding all of that face's receiver points, and adds the
     * batch even when the face has no points.
     */
    public void createPerFaceRPBatches(List<SPLFace> splFaces) {
        SPLModel splModel = getSPLModel();

        int rpIndex = 0;
        for (SPLFace splFace : splFaces) {
            SPLCalcFace splCalcFace = new SPLCalcFace(splFace, rpIndex);
            splModel.addSplCalcFace(splCalcFace);
            SPLCalcBatch batch = new SPLCalcBatch();
            splModel.addSplCalcBatch(batch);
            List<ReceiverPoint> receiverPoints = splFace.getReceiverPoints();
            batch.addReceiverPoints(receiverPoints);
            rpIndex += receiverPoints.size();
            splCalcFace.setRecPointEndIndex(rpIndex);
        }
    }

    /**
     * Gets a list of faces for which:
     *      1) All relative batches have been computed.
     *      2) It does not have spl cached.
     *
     * This makes it possible, when processing a batch, to know if the most recent operation completes
     * any given face among all relative batches. When it is completed, it will be rendered.
     *
     * @return list of newly computed faces to be rendered
     */
    private List<SPLCalcFace> getComputedUnrenderedFaces() {
        SPLModel splModel = getSPLModel();
        List<SPLCalcFace> unrenderedFaces = new ArrayList<SPLCalcFace>();
        for (SPLCalcFace splCalcFace : splModel.getSplCalFaces()) {
            // Faces that already have SPL were handled by an earlier batch and are skipped, so
            // each face is handed out for rendering only once.
            if (!splCalcFace.getSplFace().hasSpl()) {
                List<SPLCalcBatch> batches = splModel.getBatches(splCalcFace.getRecPointStartIndex(), splCalcFace.getRecPointEndIndex());
                boolean faceBatchesComputed = batches.stream()
                        .allMatch(batch -> batch.getState() == SPLCalcBatch.State.COMPUTED);
                if (faceBatchesComputed) {
                    unrenderedFaces.add(splCalcFace);
                }
            }
        }
        return unrenderedFaces;
    }

    /**
     * Upon processing a spl batch, this method will gather all latest computed faces and will set them with:
     *      1) the total spl of all receiver points
     *      2) the total complex pressure matrix
     */
    public void processComputedBatch(SPLCalcBatch batch) {

        long totalStartTime = System.currentTimeMillis();
        long startTime = System.currentTimeMillis();

        SPLModel splModel = getSPLModel();
        // This scans every face rather than only the faces of this batch, so one call can complete
        // faces that span several batches.
        List<SPLCalcFace> newlyCompletedFaces = getComputedUnrenderedFaces();

        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[SPL] Acquired computed yet unrendered faces for batch {} in {} ms", batch.getId(), (endTime - startTime));

        // Double.MIN_VALUE is the smallest positive double, not the most negative one. Only a
        // positive SPL value can raise the model's max.
        double maxSpl = Double.MIN_VALUE;

        // Set spl to newly completed faces *in this thread* in order to mitigate UI freeze hazards.
        for (SPLCalcFace splCalcFace : newlyCompletedFaces) {
            // Set spl to the SPLFace instance so events can be fired directly on that instance
            SPLFace splFace = splCalcFace.getSplFace();
            float[] spl = splModel.getFaceSpl(splCalcFace);
            splFace.setSpl(spl);
            ComplexMatrix complexPressureSum = splModel.getFaceComplexPressureSum(splCalcFace);
            splFace.setComplexPressureSum(complexPressureSum);
            for (float f : spl) {
                if (f > maxSpl) {
                    maxSpl = f;
                }
            }
        }

        // getMaxSpl is compared on the FX thread, after any earlier max update that is still
        // queued there.
        final double maxSplToSet = maxSpl;
        Platform.runLater(() -> {
            if (maxSplToSet > splModel.getMaxSpl()) {
                splModel.setMaxSpl(maxSplToSet);
            }
        });

        // Schedule to render the recently computed faces back in the fx thread
        Platform.runLater(() -> {
            long renderStartTime = System.currentTimeMillis();
            for (SPLCalcFace splCalcFace :newlyCompletedFaces) {
                splModel.invokeFaceSplReady(splCalcFace.getSplFace());
            }
            long renderEndTime = System.currentTimeMillis();
            PROFILE_LOGGER.debug("[SPL] Rendering {} faces for Batch #{} completed in {} ms",
                    newlyCompletedFaces.size(), batch.getId(), (renderEndTime - renderStartTime));
        });

        long totalEndTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[SPL] Processing Computed Batch #{} completed in {} ms", batch.getId(), (totalEndTime - totalStartTime));

    }

    /**
     * @param faces list of venue faces
     * @param fromSpl lower bound of the spl range
     * @param toSpl upper bound of the spl range
     * @param step interval width
     * @return Spl statistical data
     */
    public SplStatistics calcSplStatistics(List<Face> faces, double fromSpl, double toSpl, double step) {


        SPLModel splModel = getSPLModel();

        // Returns null, not empty statistics, when there are no faces, no model, or no in-range
        // values.
        if (faces == null || faces.isEmpty()) {
            return null;
        }
        if (splModel.isEmpty()) {
            return null;
        }

        Set<Long> selectedFaceIds = faces.stream()
                .map(AbstractEntity::getId)
                .collect(Collectors.toCollection(HashSet::new));

        // Calculate number of intervals
        // Example:
        // fromSpl = 80, toSpl = 125, step = 5
        // First Interval = |----|----|----|----|----|----|----|----|----|
        //                  80   85   90   95   100  105  110  115  120  125
        //                  A    B    C    D    E    F    G    H    I    J
        //
        // if spl = 80.1, we have index = 0 = A
        // if spl = 82.4, we have index = 0 = A
        // if spl = 83, we have index = 0 = A
        // if spl = 84, we have index = 0 = A
        // if spl = 85.3, we have index = 1 = B
        // if spl = 89.9, we have index = 1 = B

        int numIntervals = (int) ((toSpl - fromSpl + step) / step);

        // Abs distribution
        int[] absDistrib = new int[numIntervals];

        int totalRecPoints = 0;
        int numRecPointsInRange = 0;
        // Customized (excluded spl's outside range), these will be the value of max/min amplitudes
        float min = Float.MAX_VALUE;
        // Float.MIN_VALUE is the smallest positive float. It works as a starting max only because
        // every value seen here passed the range check.
        float max = Float.MIN_VALUE;
        // Total sum of spl values
        double sum = 0;
        List<Float> splList = new LinkedList<>();

        // Iterate over all receiver points and collect data
        for (SPLCalcFace splCalcFace : splModel.getSplCalFaces()) {
            if (!splCalcFace.getSplFace().hasSpl()) {
                continue;  // skip faces with no computed SPL
            }
            if (!selectedFaceIds.contains(splCalcFace.getSplFace().getId())) {
                continue;  // skip faces not included in the given set
            }
            float[] splArray = splCalcFace.getSplFace().getSpl();
            for (float recSpl : splArray) {
                // Infinite values are left out of both the total and the in-range counts. NaN
                // fails both range comparisons, so it is counted as in range.
                if (Float.isInfinite(recSpl)) {
                    continue;  // exclude infinite values
                }
                // From this point on, we know that we have a receiver point to calculate
                totalRecPoints++;
                if (recSpl < fromSpl || recSpl > toSpl) {
                    // exclude from statistics
                    continue;
                }

                // At this point, we expect a minimum of one receiver point in range
                splList.add(recSpl);
                // Collect receiver point that's in computed range calculating absolute distribution
                numRecPointsInRange++;
                // Calculate spl data
                sum += recSpl;
                // Find min/max values
                if (recSpl < min) {
                    min = recSpl;
                }
                if (recSpl > max) {
                    max = recSpl;
                }
                // Calculate receiver index for current spl value to calculate distribution
                int interv = (int) ((recSpl - fromSpl) / step);
                absDistrib[interv]++;
            }
        }

        // Calculate
        if (splList.isEmpty()) {
            return null;
        }


        float[] splLevels = new float[numIntervals];
        for(int i=0; i<splLevels.length; i++) {
            // Each level is the midpoint of its bin, e.g. 82.5, 87.5 and so on.
            splLevels[i] = (float) (fromSpl+(step/2)+(i*step));
        }

        // Calculate relative distribution
        float[] relDistrib = new float[numIntervals];
        for (int i=0; i<relDistrib.length; i++) {
            // The fractions add up to 1, because every in-range value falls into exactly one bin.
            relDistrib[i] = (float) absDistrib[i] / numRecPointsInRange;
        }

        // Get average SPL value
        float average = (float) (sum / numRecPointsInRange);
        // Get percentage of included receivers
        float includedReceivers = (float) numRecPointsInRange / totalRecPoints;

        // Calculate standard deviation and (in same loop) collect POW2-COMPARED list
        double squareDifSum = 0;
        List<Double> squareDifList = new LinkedList<>();
        for (Float spl : splList) {
            double squareDif = Math.pow((spl - average), 2);
            squareDifSum += squareDif;
            // Collect POW2-COMPARED list
            squareDifList.add(squareDif);
        }
        double variance = squareDifSum / numRecPointsInRange;
        double standardDeviation = Math.sqrt(variance);

        // Calculate 90% confidence interval distribution
        Collections.sort(squareDifList);
        // This uses the sorted squared deviation at the 90% position. With 10 values, index 9 is
        // the largest. The index stays below the list size because the list is not empty.
        int index90 = (int) (squareDifList.size() * 0.90);
        double variance90Level = Math.sqrt(squareDifList.get(index90));

        SplStatistics result = new SplStatistics();
        result.setMinSpl(min);
        result.setMaxSpl(max);
        result.setAverage(average);
        result.setStandardDeviation((float)standardDeviation);
        result.setVariance90Level((float)variance90Level);
        result.setIncludedReceivers(includedReceivers);
        result.setSplLevels(splLevels);
        result.setDistribution(relDistrib);
        return result;
    }

    public void printSPLModelState(String tag) {
        SPLModel splModel = getSPLModel();
        StringBuilder sb = new StringBuilder();
        sb.append("SPLModel: " + tag).append("\n");
        sb.append("Max SPL: " + splModel.getMaxSpl()).append("\n");
        sb.append("SPLCalcBatches: " + splModel.getSPLCalcBatches().size()).append("\n");
        for (SPLCalcBatch batch : splModel.getSPLCalcBatches()) {
            sb.append("----------------------------------------\n");
            sb.append("SPLCalcBatch: ").append(batch.getId()).append("\n");
            sb.append("State: ").append(batch.getState()).append("\n");
            sb.append("Num Receiver Points: ").append(batch.getReceiverPointCount()).append("\n");
            sb.append("ComplexPressureSum: ").append(batch.hasComplexPressureSum()).append("\n");
            sb.append("Total SPL: ").append(batch.hasSpl()).append("\n");
            sb.append("\n");
        }
        System.out.println(sb.toString());
    }
}
