/*
 * Debug action that replaces the faces of each coverage zone with merged faces computed by the opt
 * core service. performAction first merges every non-empty zone, then clears all zones. Next it
 * removes the original faces of the merged zones from their layers and the venue. Last, it adds
 * the merged faces to the venue, to their zone and to a new "Merged Faces" layer. Merging comes
 * first because it must read the zone lists before clearAllZones empties them.
 */
package com.evberen.d3.ui.base.actions.debug;

import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeFacesAction extends AbstractD3Action {
    private static final Logger LOGGER = LoggerFactory.getLogger(MergeFacesAction.class);
    @Inject
    private VenueService venueService;
    @Inject
    private OptCoreService optCoreService;
    @Inject
    private CoverageService coverageService;
    @Inject
    private VenueShellFactory venueShellFactory;
    /**
     * Tolerance passed unchanged to the opt core merge. It stays 1.0 unless setConnectionThreshold
     * is called before performAction.
     */
    private double connectionThreshold = 1.0;

    public MergeFacesAction() {
        super("mergeFacesAction");
    }

    @Override
    public void configure() {
        super.configure();
    }

    public void setConnectionThreshold(double connectionThreshold) {
        this.connectionThreshold = connectionThreshold;
    }

    @Override
    public void performAction() {
        // Results are gathered per zone first, so the venue is only changed after every zone has
        // been tried.
        Map<Coverage.Zone, List<Face>> mergedFaceMap = new HashMap<>();
        List<Face> facesToRemove = new ArrayList<>();

        for (Coverage.Zone zone : Coverage.Zone.values()) {
            List<Face> zoneFaces = coverageService.getAllFacesInZone(zone);
            if (!zoneFaces.isEmpty()) {
                try {
                    List<Face> mergedFaces = mergeFaces(zoneFaces, connectionThreshold);
                    // Merged faces are marked NATIVE, whatever origin the faces they replace had.
                    mergedFaces.forEach(face -> face.setCreationOrigin(FaceCreationOrigin.NATIVE));
                    mergedFaceMap.put(zone, mergedFaces);
                    // Only a merged zone's faces are removed; a failed zone keeps its faces.
                    facesToRemove.addAll(zoneFaces);
                } catch (OptCoreException e) {
                    LOGGER.warn("Error merging faces in zone {}: {}", zone, e.getMessage());
                }
            }
        }

        // Clear audience, avoid, and hard avoid zones
        coverageService.clearAllZones();

        // Remove all faces merged from venue
        for (Face face : facesToRemove) {
            // A face may belong to no layer, so the lookup can return null; the face is still
            // removed from the venue.
            Layer layer = venueService.getLayer((Composite) face);
            if (layer != null) {
                layer.removeComposite((Composite) face);
            }
            venueService.removeFace(face);
        }

        // Create a new layer for the merged faces and add each merged face to zones and layer
        Layer layer = venueShellFactory.createLayer("Merged Faces");
        // The layer is created and added even when no zone merged, in which case it stays empty.
        venueService.addLayer(layer);

        for (Map.Entry<Coverage.Zone, List<Face>> entry : mergedFaceMap.entrySet()) {
            Coverage.Zone zone = entry.getKey();
            List<Face> zoneFaces = entry.getValue();
            for (Face face : zoneFaces) {
                venueService.addFace(face);
                // Each face returns to the zone it was merged from. A zone outside these three
                // cases gets no zone entry, but its faces still join the venue and layer.
                switch (zone) {
                    case AUDIENCE:
                        coverageService.addAudienceFace(face);
                        break;
                    case AVOID:
                        coverageService.addAvoidFace(face);
                        break;
                    case HARD_AVOID:
                        coverageService.addHardAvoidFace(face);
                        break;
                }
                layer.addComposite((Composite) face);
            }
        }
    }

    /**
     * Turns each vertex array from the opt core service into a new Face through the shell factory.
     * An OptCoreException propagates, so the caller skips that zone and keeps its original faces.
     */
    private List<Face> mergeFaces(List<Face> faces, double connectionThreshold) throws OptCoreException {
        List<Face> result = new ArrayList<>();
        List<double[][]> newFaces = optCoreService.mergeFaces(faces, connectionThreshold);
        for (double[][] newFaceVertices : newFaces) {
            Face face = venueShellFactory.createFace(newFaceVertices);
            result.add(face);
        }
        return result;
    }
}
