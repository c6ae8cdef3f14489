/*
 * Splits one user-section segment by inserting a new vertex right after that segment's start
 * vertex. A new segment is added at the following index with the original segment's properties.
 * Example: segmentIndex 2 inserts the vertex at index 3 and the new segment at index 3, and later
 * vertices shift up before renumbering. undo removes the segment and vertex at the same indices,
 * so it assumes no other edit changed the section in between.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

public class SliceUserSectionVertexAddCommand extends D3Command {

    private final D4SliceModel sliceModel;
    private final int segmentIndex;
    private final double x;
    private final double z;

    /**
     * Set by execute and read by undo. It is always segmentIndex + 1.
     */
    private int insertedVertexIndex;

    public SliceUserSectionVertexAddCommand(D4SliceModel sliceModel,
                                             int segmentIndex, double x, double z) {
        this.sliceModel = sliceModel;
        this.segmentIndex = segmentIndex;
        this.x = x;
        this.z = z;
    }

    @Override
    public void execute() {
        SliceGuards.requireUserSection(sliceModel);
        SliceGuards.requireValidSegmentIndex(segmentIndex, sliceModel.getUserSection());

        UserSection us = sliceModel.getUserSection();
        UserSectionSegment originalSeg = us.getSegment(segmentIndex);

        // Insert new vertex after the start vertex of the selected segment
        insertedVertexIndex = segmentIndex + 1;
        // The vertex number is its index + 1, matching the 1-based numbering. Renumbering below
        // makes the whole list consistent anyway.
        UserSectionVertex newVertex = new UserSectionVertex(x, z, insertedVertexIndex + 1);
        us.insertVertex(insertedVertexIndex, newVertex);

        // Create new segment with same properties as original
        UserSectionSegment newSeg = new UserSectionSegment(
                originalSeg.getBaseCoverage(), originalSeg.getListeningHeight());
        newSeg.setCoverageType(originalSeg.getCoverageType());
        newSeg.setDrivenByCoverageExtent(originalSeg.isDrivenByCoverageExtent());
        us.insertSegment(segmentIndex + 1, newSeg);

        // Vertices after the insertion point shifted by one, so their numbers must be reassigned.
        us.renumberVertices();
        SliceCascades.applySyncGeometryCascade(sliceModel);
    }

    @Override
    public void undo() {
        UserSection us = sliceModel.getUserSection();
        // The segment is removed at the index where it was inserted, then the vertex, reversing
        // execute.
        us.removeSegment(segmentIndex + 1);
        us.removeVertex(insertedVertexIndex);
        us.renumberVertices();
        SliceCascades.applySyncGeometryCascade(sliceModel);
    }

    @Override
    public String toString() {
        return "Add Vertex";
    }
}
