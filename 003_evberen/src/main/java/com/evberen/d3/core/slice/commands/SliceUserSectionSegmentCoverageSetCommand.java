/*
 * Sets both the base coverage and the current coverage type of one user-section segment, then runs
 * the coverage cascade. The tracking state of the extent positions is read once, before the
 * segment changes. Both execute and undo pass that same flag, so the cascade treats the extents
 * the same way in each direction.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.domain.CoverageExtentResolution;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;

public class SliceUserSectionSegmentCoverageSetCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private final int segmentIndex;
    private final CoverageType newCoverage;
    private CoverageType previousBaseCoverage;
    /**
     * Computed in execute and reused unchanged by undo.
     */
    private boolean wasTracking;

    public SliceUserSectionSegmentCoverageSetCommand(D4SliceModel sliceModel,
                                                      int segmentIndex,
                                                      CoverageType newCoverage) {
        this.sliceModel = sliceModel;
        this.segmentIndex = segmentIndex;
        this.newCoverage = newCoverage;
    }

    @Override
    public void execute() {
        SliceGuards.requireUserSection(sliceModel);
        SliceGuards.requireValidSegmentIndex(segmentIndex, sliceModel.getUserSection());
        SliceGuards.requireValidCoverageType(newCoverage);

        // Read before the segment is edited, so the flag reflects the model state prior to this
        // command.
        wasTracking = CoverageExtentResolution.areExtentPositionsTracking(sliceModel);

        UserSectionSegment seg = sliceModel.getUserSection().getSegment(segmentIndex);
        // Only the base coverage is saved. undo sets both fields to it, so a segment whose
        // coverage type differed from its base before execute ends with the two equal after undo.
        previousBaseCoverage = seg.getBaseCoverage();
        seg.setBaseCoverage(newCoverage);
        seg.setCoverageType(newCoverage);

        SliceCascades.applySyncCoverageCascade(sliceModel, wasTracking);
    }

    @Override
    public void undo() {
        // undo runs no guards. It relies on the user section and segment index still being valid.
        UserSectionSegment seg = sliceModel.getUserSection().getSegment(segmentIndex);
        seg.setBaseCoverage(previousBaseCoverage);
        seg.setCoverageType(previousBaseCoverage);

        SliceCascades.applySyncCoverageCascade(sliceModel, wasTracking);
    }

    @Override
    public String toString() {
        return "Set Segment Coverage";
    }
}
