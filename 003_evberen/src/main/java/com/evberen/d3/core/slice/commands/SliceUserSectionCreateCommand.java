/*
 * Replaces the slice model's user section with a new one built from an optional initial vertex
 * followed by the drawn points. Each vertex gets one default segment, and a snapped reference
 * position is placed from the new section. The geometry cascade then runs. execute first records
 * the prior section, reference position and both coverage extent positions. undo writes those four
 * values back and reruns the same cascade, so it relies on execute having run first.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.domain.ReferencePositionSnapping;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

import java.util.List;

public class SliceUserSectionCreateCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private final List<Position2D> userDrawnVertices;
    /**
     * These four fields are filled only by execute. A null here means the model had no such value,
     * and undo writes that null back.
     */
    private UserSection previousUserSection;
    private ReferencePosition previousReferencePosition;
    private Position2D previousStartExtent;
    private Position2D previousStopExtent;

    public SliceUserSectionCreateCommand(D4SliceModel sliceModel,
                                          List<Position2D> userDrawnVertices) {
        this.sliceModel = sliceModel;
        this.userDrawnVertices = userDrawnVertices;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);

        // A new UserSection is built from the current one rather than keeping the live reference,
        // because execute installs a different section object straight after.
        previousUserSection = sliceModel.getUserSection() != null
                ? new UserSection(sliceModel.getUserSection()) : null;
        previousReferencePosition = sliceModel.getReferencePosition() != null
                ? new ReferencePosition(sliceModel.getReferencePosition()) : null;
        // The extent positions are stored as the model returns them, not rebuilt.
        previousStartExtent = sliceModel.getStartCoverageExtentPosition();
        previousStopExtent = sliceModel.getStopCoverageExtentPosition();

        UserSection us = new UserSection();
        // Vertex numbers are 1-based and consecutive. With an initial vertex and three drawn
        // points they run 1 to 4. Without an initial vertex the drawn points start at 1.
        int vertexNumber = 1;

        // Vertex 1 = initial user vertex, if the model has one
        Position2D initialVertex = sliceModel.getInitialUserVertex();
        if (initialVertex != null) {
            us.addVertex(new UserSectionVertex(initialVertex.getX(), initialVertex.getZ(), vertexNumber++));
        }

        // Add drawn vertices
        for (Position2D v : userDrawnVertices) {
            us.addVertex(new UserSectionVertex(v.getX(), v.getZ(), vertexNumber++));
        }

        // Create default Don't-Care/Standing segments, one per vertex
        for (int i = 0; i < us.getVertexCount(); i++) {
            us.addSegment(new UserSectionSegment(
                    CoverageType.DONT_CARE, ListeningHeight.standing()));
        }

        // The section is installed before the cascade so the cascade sees the new geometry.
        sliceModel.setUserSection(us);

        // Snap initial reference position
        Position2D defaultPos = ReferencePositionSnapping.calculateDefaultPosition(us);
        // When no default position can be derived, the reference position is left as it was.
        if (defaultPos != null) {
            sliceModel.setReferencePosition(
                    ReferencePositionSnapping.snap(
                            defaultPos.getX(), defaultPos.getZ(), us));
        }

        SliceCascades.applySyncGeometryCascade(sliceModel);
    }

    @Override
    public void undo() {
        // undo restores all four captured values before the cascade runs, so the cascade
        // recomputes from the old geometry.
        sliceModel.setUserSection(previousUserSection);
        sliceModel.setReferencePosition(previousReferencePosition);
        sliceModel.setStartCoverageExtentPosition(previousStartExtent);
        sliceModel.setStopCoverageExtentPosition(previousStopExtent);
        SliceCascades.applySyncGeometryCascade(sliceModel);
    }

    @Override
    public String toString() {
        return "Create User Section";
    }
}
