/*
 * Builds a copy of a quad face beside its source. duplicate copies the shape parameters,
 * computePosition sets the copy's insert point, four vertices are then created and placed by
 * QuadFaceService, and the copy is added to the source's parent group through VenueService.
 */
package com.evberen.d3.core.services.model.venue;

import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.evberen.d3.model.services.venue.QuadFaceService;
import com.evberen.d3.model.utils.GeoMath;

import javax.inject.Inject;

public class DuplicationService {

    @Inject
    private VenueShellFactory factory;
    @Inject
    private VenueService venueService;
    @Inject
    private QuadFaceService quadFaceService;

    /**
     * The source must have a Group as its parent and at least two vertices, because
     * computePosition reads its first two children.
     */
    public QuadFace duplicate(QuadFace sourceFace) {
        // basic
        QuadFace targetFace = factory.createQuadFace();
        targetFace.setOriginPoint(sourceFace.getOriginPoint());
        targetFace.setLength(sourceFace.getLength());
        targetFace.setInclination(sourceFace.getInclination());
        targetFace.setRotate(sourceFace.getRotate());
        targetFace.setRotateType(sourceFace.getRotateType());
        targetFace.setFrontWidth(sourceFace.getFrontWidth());
        targetFace.setBackWidth(sourceFace.getBackWidth());

        // position
        computePosition(sourceFace, targetFace);

        // vertices
        for (int i = 0; i < 4; i++) {
            // Vertices start at the origin; updateFaceVertices gives them real coordinates, so it
            // must run after the insert point is set.
            Vertex vertex = factory.createVertex(0, 0, 0);
            targetFace.addChild(vertex);
        }

        // vertices coordinates
        quadFaceService.updateFaceVertices(targetFace);

        // attach
        Group parentGroup = (Group) sourceFace.getParent();
        venueService.addFace(targetFace, parentGroup);
        return targetFace;
    }

    private void computePosition(QuadFace sourceFace, QuadFace targetFace) {
        Point originPosition = quadFaceService.getOriginPosition(sourceFace);
        Vertex vertex1 = sourceFace.getChildren().get(0);
        Vertex vertex2 = sourceFace.getChildren().get(1);

        // Uses the rotate type already copied onto the target. For any other type the insert point
        // is left as the factory created it.
        if (targetFace.getRotateType() == QuadFace.Rotate.LOCAL) {
            // Shifts the copy by the source's first edge: origin (2,0,1) with vertices (0,0,0) and
            // (3,0,0) gives insert (5,0,1).
            Point widthVector = GeoMath.subtract(new Point(vertex2.getX(), vertex2.getY(), vertex2.getZ()), new Point(vertex1.getX(), vertex1.getY(), vertex1.getZ()));
            Point originVector = GeoMath.subtract(originPosition, new Point(0, 0, 0));
            Point newPosition = GeoMath.add(originVector, widthVector);

            targetFace.setInsertX(newPosition.getX());
            targetFace.setInsertY(newPosition.getY());
            targetFace.setInsertZ(newPosition.getZ());
        }

        if (targetFace.getRotateType() == QuadFace.Rotate.WORLD) {
            targetFace.setInsertX(sourceFace.getInsertX());
            // Moves the copy along Y by the front width: insert Y 4 with front width 2 gives 6.
            targetFace.setInsertY(sourceFace.getInsertY() + sourceFace.getFrontWidth());
            targetFace.setInsertZ(sourceFace.getInsertZ());
        }
    }
}
