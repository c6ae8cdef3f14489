package com.evberen.d3.core.services.model.venue;

import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.microphones.Microphone;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.model.services.ProjectModelService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VenueService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VenueService.class);

    @Inject
    private ProjectModelService projectModelService;
    @Inject
    private SPLService splService;
    @Inject
    private CoverageService coverageService;

    public Group getRootGroup() {
        return getProject().getVenueShell().getRoot();
    }

    /**
     * Attaches the face to the root group with no layer, coverage or microphone state.
     */
    public void addFace(Face face) {
        addFace(face, getRootGroup());
    }

    public void addFace(Face face, Group group) {
        group.addChild(face);
        // Receiver points depend on the shell's faces and are rebuilt after a change.
        splService.invalidateReceiverPoints();
    }

    public void addFace(Face face, FaceMembership membership) {
        addFace(face, getRootGroup(), membership);
    }

    /** What {@link #removeFace} stripped from a face, for {@link #addFace(Face, Group, FaceMembership)} to restore. */
    public record FaceMembership(Layer layer, Coverage.Zone zone, Double audienceHeight, List<Microphone> microphones) {
    }

    /**
     * Re-attach a face that was previously removed, along with what
     * {@link #removeFace(Face)} stripped from it: layer membership, coverage zone,
     * audience height and microphones.
     *
     * @param face the face to re-attach
     * @param group parent group to attach it to
     * @param membership {@link #removeFace}'s return value
     */
    public void addFace(Face face, Group group, FaceMembership membership) {
        // The face is attached before its state is restored; a null membership leaves it attached
        // with nothing else restored.
        addFace(face, group);
        if (membership == null) {
            return;
        }

        Layer layer = membership.layer();
        // A layer disposed since the removal is skipped, so the face returns without a layer.
        if (layer != null && !layer.isDisposed()) {
            assignLayer((Composite<?>) face, layer);
        }

        Coverage.Zone zone = membership.zone();
        // An existing zone is kept, so restoring never moves a face that was already placed in a
        // coverage zone.
        if (zone != null && coverageService.getFaceZone(face) == null) {
            switch (zone) {
                case AUDIENCE -> coverageService.addAudienceFace(face);
                case AVOID -> coverageService.addAvoidFace(face);
                case HARD_AVOID -> coverageService.addHardAvoidFace(face);
            }
        }

        // Audience height is restored only when the face ended up in the audience zone, either
        // restored above or already there.
        if (membership.audienceHeight() != null && coverageService.getFaceZone(face) == Coverage.Zone.AUDIENCE) {
            coverageService.setAudienceHeight(face, membership.audienceHeight());
        }

        // restore the face's microphones
        getProject().getVenue().addMicrophones(membership.microphones());
    }

    /**
     * Detaches a face from the shell and from its layer and removes its microphones.
     * The stripped state is returned so {@link #addFace(Face, Group, FaceMembership)} can put it back.
     */
    public FaceMembership removeFace(Face face) {
        // microphones linked to the face, collected before anything is removed
        List<Microphone> microphones = getProject().getMicrophones().values().stream().filter(mic -> mic.getVenueFace() == face).collect(Collectors.toList());
        // All state is captured before anything is stripped; later steps would clear the layer
        // this record needs.
        FaceMembership membership = new FaceMembership(getLayer((Composite<?>) face), coverageService.getFaceZone(face), getProject().getCoverage().getAudienceHeight((Composite<?>) face), microphones);
        // remove them from the venue
        getProject().getVenue().removeMicrophones(microphones);
        assignLayer((Composite<?>) face, null);

        // remove face from the shell
        AbstractVenueEntity parent = face.getParent();
        // A face whose parent is not a Group stays attached to it, though its layer and
        // microphones are still removed.
        if (parent instanceof Group) {
            Group group = (Group) parent;
            group.removeChild(face);
        }
        // Receiver points depend on the shell's faces and are rebuilt after a change.
        splService.invalidateReceiverPoints();
        return membership;
    }

    /**
     * @return {@code true} if the venue shell contains at least one face matching {@code origin}.
     */
    public boolean containsAny(FaceCreationOrigin origin) {
        GroupWrapper wrapper = new GroupWrapper(getRootGroup());
        List<Face> faceByOrigin = wrapper.findFaceByOrigin(origin);
        return !faceByOrigin.isEmpty();
    }

    /**
     * Empties the venue shell: its microphones, coverage, layers and faces.
     */
    public void removeVenueShell() {
        splService.invalidateReceiverPoints();
        getProject().getVenue().removeMicrophones(getProject().getMicrophones().values());

        Coverage coverage = getProject().getCoverage();
        coverage.clear();

        VenueShell venueShell = getProject().getVenueShell();
        venueShell.removeAllLayers();

        Group root = venueShell.getRoot();
        root.removeAllChildren();
    }

    // LAYERS

    /**
     * Adds a layer to the venue shell.
     */
    public void addLayer(Layer layer) {
        getProject().getVenueShell().addLayer(layer);
    }

    /**
     * Removes a layer from the coverage and the venue shell, disposing it.
     */
    public void removeLayer(Layer layer) {
        // Coverage drops the layer before it is disposed and removed from the shell.
        getProject().getCoverage().removeLayer(layer);
        // its faces leave the layer, which shows them again if the layer was hidden
        List.copyOf(layer.getComposites()).forEach(layer::removeComposite);
        layer.dispose();

        getProject().getVenueShell().removeLayer(layer);
    }

    public ObservableList<Layer> getLayers() {
        return getProject().getVenueShell().getLayers();
    }

    /** Looks up a layer by name. */
    public Layer getLayer(String layerName) {
        return getProject().getVenueShell().getLayer(layerName);
    }

    /**
     * Leaves the composite in at most the given layer; a null layer removes it from all layers,
     * and a null composite does nothing.
     */
    public void assignLayer(Composite<?> composite, Layer layer) {
        if (composite == null) {
            return;
        }
        List<Layer> layers = getProject().getVenueShell().getLayers();
        for (Layer l : layers) {
            // The target layer is not emptied, so assigning a composite to its current layer does
            // not add it a second time there unless addComposite allows duplicates.
            if (l != layer) {
                // an item might be assigned to multiple layers, possibly more than once
                while (l.removeComposite(composite)) {
                }
            }
        }
        if (layer != null) {
            layer.addComposite(composite);
        }
    }

    /**
     * Resolves the layer owning a composite.
     * <br>
     * If the composite belongs to more than one layer, the first match is used and a warning is logged.
     *
     * @return the owning layer, or {@code null} when none does
     */
    public Layer getLayer(Composite<?> composite) {
        List<Layer> layers = getProject().getVenueShell().getLayers();
        Layer found = null;
        for (Layer l : layers) {
            if (l.getComposites().contains(composite)) {
                if (found == null) {
                    found = l;
                } else {
                    LOGGER.warn("Composite {} belongs to more than one layer ('{}' and '{}'); using '{}'. " + "This should not happen — see display3/plans/venue-layer-colours/.", composite.getId(), found.getName(), l.getName(), found.getName());
                }
            }
        }
        return found;
    }

    /**
     * Returns the faces in the same layer as the given face, or an empty list when it has no layer.
     */
    public List<Face> getSameLayerFaces(Face face) {
        Layer layer = getLayer((Composite<?>) face);
        if (layer != null) {
            return layer.getComposites().stream().filter(composite -> composite instanceof Face).map(composite -> (Face) composite).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Toggles all venue faces visibility.
     */
    public void makeAllFacesVisible(boolean visibility) {
        Group root = getProject().getVenueShell().getRoot();
        root.visitChildren(child -> {
            if (child instanceof Face face) {
                face.setVisible(visibility);
            }
        });
    }

    /**
     * Toggles all venue vertices visibility.
     */
    public void makeAllVerticesVisible(boolean visibility) {
        Group root = getProject().getVenueShell().getRoot();
        root.visitChildren(child -> {
            if (child instanceof Vertex vertex) {
                vertex.setVisible(visibility);
            }
        });
    }

    private Project getProject() {
        return projectModelService.getProject();
    }
}
