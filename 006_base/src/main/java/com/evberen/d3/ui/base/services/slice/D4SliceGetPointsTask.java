package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.preset.xsd.slice.pointdata.PointData;
import com.evberen.common.preset.xsd.slice.recpoints.SliceRecPoints;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.response.wrappers.SliceGetPointsResponseWrapper;
import com.evberen.d3.core.slice.matlab.D4SliceRecPointsMarshaller;
import com.evberen.d3.core.slice.matlab.PointDataAdapter;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.sun.javafx.application.PlatformImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task for fetching D4 slice receiver points from the optimiser core.
 *
 * The core returns a {@code PointData} which is parsed into
 * {@link D4ReceiverPoint} objects.
 */
public class D4SliceGetPointsTask extends BkgTask<Void> {

    /**
     * Category key used by the tasks manager, so a new get-points task cancels a running one.
     */
    public static final String TASK_CATEGORY = "d4-slice-get-points";

    private static final Logger LOGGER = LoggerFactory.getLogger(D4SliceGetPointsTask.class);

    private final OptCoreService optCoreService;
    private final D4SliceModel sliceModel;

    public D4SliceGetPointsTask(final OptCoreService optCoreService, final D4SliceModel sliceModel) {
        super(TASK_CATEGORY);
        this.optCoreService = optCoreService;
        this.sliceModel = sliceModel;
    }

    @Override
    protected Void call() {
        // Without a user section there is nothing to marshal, so the task ends successfully with
        // no change.
        if (sliceModel == null || sliceModel.getUserSection() == null) {
            LOGGER.warn("No slice data for get-points");
            return null;
        }

        try {
            // Marshal the slice model
            final SliceRecPoints inRecPoints = D4SliceRecPointsMarshaller.marshal(sliceModel);

            // Call the optimiser core
            final SliceGetPointsResponseWrapper response = optCoreService.processSlicePoints(inRecPoints);
            final PointData pointData = response.getPointData();

            // Parse receiver points from PointData
            final List<D4ReceiverPoint> receiverPoints = PointDataAdapter.parseReceiverPoints(pointData);

            // Store on model on FX Thread in a blocking fashion
            PlatformImpl.runAndWait(() -> {
                sliceModel.setReceiverPoints(receiverPoints);
                sliceModel.getAcoustic2D().markDirty();
            });
        } catch (Exception e) {
            // Errors are logged only, so the task still ends in SUCCEEDED state after a failure.
            LOGGER.error("Error in D4 get-points task", e);
        }

        return null;
    }

}
