/*
 * Reads and edits the current project's coverage: audience heights for venue faces and layers, and
 * which zone each face or layer belongs to. Each call fetches the project from the model service
 * again instead of keeping a reference, so the service always works on whichever project is
 * current. Height and face-zone edits go to the Coverage object and then ask the SPL service to
 * invalidate receiver points. Faces arrive as Face and are cast to Composite before reaching
 * Coverage, so callers must pass faces that are composites.
 */
package com.evberen.d3.core.services.model;

import static com.evberen.d3.model.project.coverage.Coverage.Zone.AUDIENCE;
import static com.evberen.d3.model.project.coverage.Coverage.Zone.AVOID;
import static com.evberen.d3.model.project.coverage.Coverage.Zone.HARD_AVOID;

import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.AudienceHeightSettings;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.Coverage.Zone;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.services.ProjectModelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class CoverageService {

    /**
     * Source of the current project; it is read on every call and never stored in this class.
     */
    @Inject
    private ProjectModelService managerService;

    /**
     * Told to invalidate receiver points after coverage edits.
     */
    @Inject
    private SPLService splService;

    public AudienceHeightSettings getAudienceHeightSettings() {
        return getCoverage().getAudienceHeightSettings();
    }

    public Coverage getCoverage() {
        return getProject().getCoverage();
    }

    public Double getAudienceHeight(final Face face) {
        final Coverage coverage = getCoverage();
        // The raw cast throws ClassCastException if the face is not a Composite.
        return coverage.getAudienceHeight((Composite) face);
    }

    public void setAudienceHeight(final Face face, final double height) {
        final Coverage coverage = getCoverage();
        coverage.setAudienceHeight((Composite) face, height);
        // Receiver points are invalidated only after the new height is stored in the coverage.
        invalidateReceiverPoints((Composite) face);
    }

    public void setAudienceHeight(final Layer layer, final double height) {
        final Coverage coverage = getCoverage();
        // Applies the height to each composite of the layer and invalidates once per composite.
        // The layer itself is not recorded in any zone here.
        layer.getComposites().forEach(comp -> {
            coverage.setAudienceHeight(comp, height);
            invalidateReceiverPoints(comp);
        });
    }

    public void setAllAudienceHeight(final double height) {
        final Coverage coverage = getCoverage();
        // Only faces currently in the AUDIENCE zone get the height; faces in other zones keep
        // theirs.
        List<Composite<?>> audienceFaces = coverage.getFacesInZone(Zone.AUDIENCE);
        for (Composite<?> composite : audienceFaces) {
            coverage.setAudienceHeight(composite, height);
            invalidateReceiverPoints(composite);
        }
    }

    // ##################################################################
    //
    // ...::: VENUE FACE/LAYER ZONING:::...
    //
    // ##################################################################
    public Zone getFaceZone(final Face face) {
        // A null face belongs to no zone.
        if (face == null) return null;
        // Scans zones in enum declaration order and returns the first zone whose face list holds
        // an equal composite, or null if none does.
        for (final Zone zone : Zone.values()) {
            final List<Composite<?>> facesInZone = getCoverage().getFacesInZone(zone);
            for (final Composite<?> composite : facesInZone) {
                if (composite.equals(face)) return zone;
            }
        }
        return null;
    }

    /**
     * A null layer never equals a listed layer, so it falls through to null.
     */
    public Zone getLayerZone(final Layer layer) {
        for (final Zone zone : Zone.values()) {
            final List<Layer> layersInZone = getCoverage().getLayersInZone(zone);
            for (final Layer l : layersInZone) {
                if (l.equals(layer)) return zone;
            }
        }
        return null;
    }

    public List<Layer> getZoneLayers(final Zone zone) {
        // Read-only view; changes must go through addLayerToZone or removeLayerFromZones.
        return Collections.unmodifiableList(getCoverage().getLayersInZone(zone));
    }

    public void addLayerToZone(final Zone zone, final Layer layer) {
        // Clears the layer from every zone before extending the target zone. That step also
        // invalidates receiver points for each of the layer's composites.
        removeLayerFromZones(layer);
        getCoverage().extendZone(zone, layer);
    }

    public void removeLayerFromZones(final Layer layer) {
        // shrinkZone is called for every zone, including zones the layer is not in.
        getZones().forEach(zone -> getCoverage().shrinkZone(zone, layer));
        layer.getComposites().forEach(comp -> invalidateReceiverPoints(comp));
    }

    public void addAudienceFace(final Face face) {
        addFaceIntoZone(Zone.AUDIENCE, face);
    }

    public boolean isAudienceEmpty() {
        final List<Composite<?>> facesInZone = getCoverage().getFacesInZone(AUDIENCE);
        return facesInZone.isEmpty();
    }

    public boolean isAudienceFace(final Face face) {
        return getCoverage().isFaceInZone((Composite) face, AUDIENCE);
    }

    public void addHardAvoidFace(final Face face) {
        addFaceIntoZone(Zone.HARD_AVOID, face);
    }

    public boolean isHardAvoidEmpty() {
        final List<Composite<?>> facesInZone = getCoverage().getFacesInZone(HARD_AVOID);
        return facesInZone.isEmpty();
    }

    public void addAvoidFace(final Face face) {
        addFaceIntoZone(Zone.AVOID, face);
    }

    public boolean isAvoidEmpty() {
        final List<Composite<?>> facesInZone = getCoverage().getFacesInZone(AVOID);
        return facesInZone.isEmpty();
    }

    public void clearZone(final Face face) {
        final Zone faceZone = getFaceZone(face);
        // A face in no zone is left alone and nothing is invalidated.
        if (faceZone != null) {
            getCoverage().shrinkZone(faceZone, (Composite) face);
            invalidateReceiverPoints((Composite) face);
        }
    }

    public void clearAllZones() {
        final Coverage coverage = getCoverage();
        coverage.clear();
        // One invalidation covers the whole cleared coverage.
        invalidateReceiverPoints();
    }

    /**
     * Only forgets the layer-to-zone mapping; no receiver-point invalidation follows.
     */
    public void clearLayer2ZoneMapping() {
        final Coverage coverage = getCoverage();
        coverage.forgetLayer2ZoneMapping();
    }

    public boolean areAllZonesEmpty() {
        boolean result = true;
        for (Zone zone : Zone.values()) {
            final List<Composite<?>> facesInZone = getCoverage().getFacesInZone(zone);
            // The &= keeps checking the remaining zones after a non-empty one is found. The result
            // is true only when no zone has faces; layer lists are not checked.
            result &= facesInZone.isEmpty();
        }
        return result;
    }

    public List<Zone> getZones() {
        // Fixed-size list backed by a fresh copy of the enum values.
        return Arrays.asList(Zone.values());
    }

    public List<Face> getAllFacesInZone(final Zone zone) {
        final List<Composite<?>> compositeList = getCoverage().getFacesInZone(zone);
        final List<Face> result = new ArrayList<>();
        for (Composite<?> composite : compositeList) {
            // Each composite is cast to Face; a stored composite that is not a Face throws
            // ClassCastException.
            result.add((Face) composite);
        }

        return result;
    }

    /**
     * Visibility is checked at call time on the list built by getAllFacesInZone.
     */
    public List<Face> getAllVisibleFacesInZone(final Zone zone) {
        return getAllFacesInZone(zone)
                .stream()
                .filter(face -> face.isVisible())
                .collect(Collectors.toList());
    }

    private void addFaceIntoZone(final Zone zone, final Face face) {
        final Coverage coverage = getCoverage();
        // If the face is already in the requested zone, nothing is shrunk, extended or
        // invalidated.
        final Zone faceZone = getFaceZone(face);
        // first remove if previously set
        if (faceZone != zone) {
            // Removing from the old zone first keeps the face from being listed in two zones,
            // where getFaceZone could report the old one as the first match.
            if (faceZone != null) {
                coverage.shrinkZone(faceZone, (Composite) face);
                invalidateReceiverPoints((Composite) face);
            }

            // now add where specified
            coverage.extendZone(zone, (Composite) face);
            // A move invalidates twice, once after the removal and once after the addition.
            invalidateReceiverPoints((Composite) face);
        }
    }

    private void invalidateReceiverPoints(final Composite<?> composite) {
        // Delegates to the SPL service's invalidation, which takes no composite.
        splService.invalidateReceiverPoints();
    }

    private void invalidateReceiverPoints() {
        splService.invalidateReceiverPoints();
    }

    // ...:::PROJECT LEVEL HELPERS:::...
    private Project getProject() {
        return managerService.getProject();
    }

}
