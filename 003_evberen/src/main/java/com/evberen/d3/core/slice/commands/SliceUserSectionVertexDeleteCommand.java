package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;

/**
 * Removes one vertex and the segment that starts at it; at least three vertices must remain before
 * deletion so a closed shape survives.
 */
public class SliceUserSectionVertexDeleteCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private final int vertexIndex;

    private UserSection previousUserSection;

    public SliceUserSectionVertexDeleteCommand(D4SliceModel sliceModel, int vertexIndex) {
        this.sliceModel = sliceModel;
        this.vertexIndex = vertexIndex;
    }

    @Override
    public void execute() {
        SliceGuards.requireUserSection(sliceModel);
        SliceGuards.requireValidVertexIndex(vertexIndex, sliceModel.getUserSection());
        SliceGuards.requireMinimumVertexCount(sliceModel.getUserSection(), 3);

        // A full copy is kept, so undo restores the whole section rather than reinserting the
        // vertex and segment.
        previousUserSection = new UserSection(sliceModel.getUserSection());

        UserSection us = sliceModel.getUserSection();
        int n = us.getVertexCount();

        // Segment i connects vertex i to vertex (i+1)%N.
        // When deleting vertex V, segment (V-1+N)%N ends at V and segment V%N starts at V.
        // The segment starting at V is removed; the one ending at V then spans to the next vertex.
        int earlierSegIdx = (vertexIndex - 1 + n) % n;
        // For vertex 0 of 4, the segment removed is 0 and segment 3 then runs from vertex 3 back
        // to the old vertex 1.
        int laterSegIdx = vertexIndex % us.getSegmentCount();

        // Remove the segment that STARTS at the deleted vertex
        us.removeSegment(laterSegIdx);

        // Remove the vertex
        us.removeVertex(vertexIndex);
        // Renumbering keeps the 1-based numbers contiguous after removal.
        us.renumberVertices();

        SliceCascades.applySyncGeometryCascade(sliceModel);
    }

    @Override
    public void undo() {
        sliceModel.setUserSection(previousUserSection);
        SliceCascades.applySyncGeometryCascade(sliceModel);
    }

    @Override
    public String toString() {
        return "Delete Vertex";
    }
}
