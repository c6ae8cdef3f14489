/*
 * Debug action that splits large venue faces into smaller ones. performAction walks every face
 * under the root group and estimates each face's area from its vertex bounds. It asks the opt core
 * service to split any face above MAX_FACE_AREA. A successful split removes the original from its
 * zone, its layer and the venue. addNewFaces then puts the replacements in the same zone and
 * layer, with the same creation origin.
 */
package com.evberen.d3.ui.base.actions.debug;

import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.base.Bounds;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.model.utils.GeoMath;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitFacesAction extends AbstractD3Action {
    private static final Logger LOGGER = LoggerFactory.getLogger(SplitFacesAction.class);
    /**
     * Threshold compared against the bounding width times height, in the units of the face
     * vertices.
     */
    private static final int MAX_FACE_AREA = 3500;
    @Inject
    private VenueService venueService;
    @Inject
    private OptCoreService optCoreService;
    @Inject
    private CoverageService coverageService;

    public SplitFacesAction() {
        super("mergeFacesAction");
    }

    @Override
    public void configure() {
        super.configure();
    }

    @Override
    public void performAction() {
        GroupWrapper wrapper = new GroupWrapper(venueService.getRootGroup());
        List<Face> venueFaces = wrapper.getAllFaces();

        for (Face face : venueFaces) {
            if (getEstimatedArea(face) > MAX_FACE_AREA) {
                List<Face> newFaces = splitFace(face);
                // A null list means the split failed and was logged, so the original face is left
                // as it was.
                if (newFaces != null) {
                    Layer layer = venueService.getLayer((Composite) face);
                    // The zone and layer are read before the face is removed, because the
                    // replacements need them afterward.
                    Coverage.Zone zone = coverageService.getFaceZone(face);

                    if (zone != null) {
                        coverageService.clearZone(face);
                    }
                    if (layer != null) {
                        layer.removeComposite((Composite) face);
                    }
                    venueService.removeFace(face);

                    // Replacement faces inherit the original face's origin, zone and layer
                    addNewFaces(newFaces, face.getCreationOrigin(), zone, layer);
                }
            }
        }

        for (Coverage.Zone zone : Coverage.Zone.values()) {
            List<Face> zoneFaces = coverageService.getAllFacesInZone(zone);
            if (!zoneFaces.isEmpty()) {
            }
        }
    }

    /**
     * A null zone or layer means the original had none, so the new faces get none either. Every
     * new face is added to the venue.
     */
    private void addNewFaces(List<Face> faces, FaceCreationOrigin origin, Coverage.Zone zone, Layer layer) {
        for (Face newFace : faces) {
            newFace.setCreationOrigin(origin);
            if (zone != null) {
                switch (zone) {
                    case AUDIENCE:
                        coverageService.addAudienceFace(newFace);
                        break;
                    case AVOID:
                        coverageService.addAvoidFace(newFace);
                        break;
                    case HARD_AVOID:
                        coverageService.addHardAvoidFace(newFace);
                        break;
                }
            }
            if (layer != null) {
                layer.addComposite((Composite) newFace);
            }
            venueService.addFace(newFace);
        }
    }

    /**
     * Estimates the area as the width times the height of the vertex bounds. For example, bounds
     * of 100 by 50 give 5000, which exceeds 3500, so the face is split even if the face itself
     * covers less. A non-finite product returns -1, which never exceeds the threshold.
     */
    private double getEstimatedArea(Face face) {
        double[][] vertices = new FaceWrapper(face).toDoubleMatrix();
        Bounds bounds = GeoMath.calcVerticesBounds(vertices);
        double estArea = bounds.getWidth() * bounds.getHeight();
        if (Double.isFinite(estArea)) {
            return estArea;
        }

        return -1;
    }

    /**
     * Returns the faces produced by the opt core service. If the service throws any exception, the
     * error is logged and null is returned.
     */
    public List<Face> splitFace(Face face) {
        try {
            List<Face> newFaces = optCoreService.splitFace(face);
            LOGGER.debug("Face " + face.getId() + " was split into " + newFaces.size() + " faces.");
            return newFaces;
        } catch (Exception e) {
            LOGGER.error("Error splitting face {}: {}", face.getId(), e.getMessage());
        }

        return null;
    }
}
