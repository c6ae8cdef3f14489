/*
 * Moves one user-section vertex to new x/z coordinates and resyncs geometry through the cascade.
 * As a mergeable command, consecutive moves of the same vertex on the same model can combine.
 * mergeValues takes only the later target coordinates, and the previous coordinates stay those
 * captured by the first execute. Example: dragging a vertex A to B to C merges into one command
 * whose undo returns it to A.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

public class SliceUserSectionVertexMoveCommand extends MergeableSliceCommand {

    private final D4SliceModel sliceModel;
    private final int vertexIndex;

    /**
     * newX and newZ are not final because mergeValues overwrites them.
     */
    private double newX;
    private double newZ;
    private double previousX;
    private double previousZ;

    public SliceUserSectionVertexMoveCommand(D4SliceModel sliceModel,
                                              int vertexIndex, double newX, double newZ) {
        this.sliceModel = sliceModel;
        this.vertexIndex = vertexIndex;
        this.newX = newX;
        this.newZ = newZ;
    }

    @Override
    public void execute() {
        SliceGuards.requireUserSection(sliceModel);
        SliceGuards.requireValidVertexIndex(vertexIndex, sliceModel.getUserSection());

        UserSectionVertex vertex = sliceModel.getUserSection().getVertex(vertexIndex);
        previousX = vertex.getX();
        previousZ = vertex.getZ();

        vertex.setX(newX);
        vertex.setZ(newZ);

        SliceCascades.applySyncGeometryCascade(sliceModel);
    }

    @Override
    public void undo() {
        // undo runs no guards. It relies on the vertex index still being valid.
        UserSectionVertex vertex = sliceModel.getUserSection().getVertex(vertexIndex);
        vertex.setX(previousX);
        vertex.setZ(previousZ);

        SliceCascades.applySyncGeometryCascade(sliceModel);
    }

    @Override
    protected boolean isSameTarget(MergeableSliceCommand other) {
        // Matches the model by identity and the vertex by index only. Moves of other vertices
        // never merge.
        SliceUserSectionVertexMoveCommand cmd = (SliceUserSectionVertexMoveCommand) other;
        return cmd.sliceModel == this.sliceModel && cmd.vertexIndex == this.vertexIndex;
    }

    @Override
    protected void mergeValues(MergeableSliceCommand other) {
        SliceUserSectionVertexMoveCommand cmd = (SliceUserSectionVertexMoveCommand) other;
        // previousX and previousZ are deliberately left untouched so undo still reaches the
        // original position.
        this.newX = cmd.newX;
        this.newZ = cmd.newZ;
    }

    @Override
    public String toString() {
        return "Move Vertex";
    }
}
