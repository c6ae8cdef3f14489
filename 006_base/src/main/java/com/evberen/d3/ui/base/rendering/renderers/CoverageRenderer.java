/*
 * Shows a project's coverage in the 3D scene in two ways. Faces in the audience zone get extra
 * mesh copies raised by the audience height, placed in the COVERAGE FX group and cached by face
 * id. Faces in other zones are recoloured in place through VenueRenderHelper. setRootObject must
 * run before activation because it stores the coverage and venue shell that the listeners and
 * onActivationChanged use. It also registers the coverage listener and a render-mode handler on
 * the venue shell group, and clear unregisters them.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.common.javafx.utils.GeometryMath;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.AbstractCoverageChangedListener;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedEventArgs;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedListener;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.events.RenderModeEvent;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractModelRenderer;
import com.evberen.d3.ui.base.rendering.utils.VenueRenderHelper;
import com.evberen.d3.ui.base.services.CoverageUIService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Translate;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderizza la {@linkplain Coverage copertura} di un progetto.
 *
 */
public class CoverageRenderer extends AbstractModelRenderer {
    /**
     * Distance moved along a face normal. Audience copies use it to sit just off the venue face.
     * For other zones it is the offset each side of the face, and it is also passed as the colour
     * offset.
     */
    public static final double AUXILIARY_FACE_OFFSET = 0.01;
    /**
     * Zones drawn as separate auxiliary meshes rather than by recolouring venue faces. Membership
     * decides which branch the coverage listener and refresh take.
     */
    private static final List<Coverage.Zone> AUX_FACE_ZONES = Arrays.asList(Coverage.Zone.AUDIENCE);
    private static final Logger LOGGER = LoggerFactory.getLogger(CoverageRenderer.class);
    @Inject
    private CoverageService coverageService;
    @Inject
    private CoverageUIService coverageUiService;
    @Inject
    private VenueRenderHelper venueRenderHelper;
    /**
     * Set by setRootObject and set back to null by clear.
     */
    private Coverage coverage;
    private VenueShell venueShell;
    /**
     * Reacts only when the entity is a Composite. Extending an auxiliary zone builds meshes, and
     * extending any other zone recolours the venue when the renderer is active. Shrinking removes
     * meshes or restores the base colour.
     */
    private CoverageChangedListener coverageListener = new AbstractCoverageChangedListener() {
        @Override
        public void handleCoverageExtended(Coverage.Zone zone, AbstractEntity ae) {
            if (ae instanceof Composite) {
                if (AUX_FACE_ZONES.contains(zone)) {
                    addAuxiliaryFaces((Composite) ae, zone);
                } else {
                    // The whole venue is recoloured rather than only ae, because getAllFacesInZone
                    // already includes the new entity.
                    if (isActivated()) {
                        applyZoneColorToVenueFaces();
                    }
                }
            }
        }

        @Override
        public void handleCoverageShrunk(Coverage.Zone zone, AbstractEntity ae) {
            if (ae instanceof Composite) {
                if (AUX_FACE_ZONES.contains(zone)) {
                    removeAuxiliaryFaces((Composite) ae);
                } else {
                    // The colour is restored only when the entity is a Face. This runs whether or
                    // not the renderer is active.
                    applyDefaultColorToVenueFace(ae);
                }
            }
        }

        // The audience height is baked into a Translate when the mesh is built, so a height change
        // rebuilds the meshes by removing and then re-adding them.
        @Override
        public void handleAudienceHeightChanged(Composite composite, double oldHeight, double newHeight) {
            removeAuxiliaryFaces(composite);
            addAuxiliaryFaces(composite, Coverage.Zone.AUDIENCE);
        }
    };
    /**
     * Keeps a cached auxiliary group's visibility equal to activation AND the face's own
     * visibility. Change types other than VISIBILITY, and sources other than Face, are ignored.
     */
    private SubtreeChangedListener modelChangedListener = args -> {
        AbstractVenueEntity source = args.getSource();
        if (args.getChangeType().equals(SubtreeChangedEventArgs.ChangeType.VISIBILITY)) {
            if (source instanceof Face) {
                Node node = getCache().findCached(source.getId());
                if (node != null) {
                    node.setVisible(isActivated() && ((Face) source).isVisible());
                }
            }
        }
    };
    /**
     * When a venue face object changes render mode, the coverage colour of that one face is
     * applied again. Nothing happens while the renderer is inactive.
     */
    private EventHandler<RenderModeEvent> renderModeListener = event -> {
        if (!isActivated()) {
            return;
        }
        if (event.getTarget() instanceof FaceObject) {
            handlePhysObjectRenderModeChanged((FaceObject) event.getTarget());
        }
    };

    /**
     * Costruttore.
     */
    public CoverageRenderer() {
        super("coverage-renderer");

    }

    @Override
    protected void onActivationChanged(boolean activated) {
        // refresh runs before the subtree listener is added. On deactivation every base venue
        // colour is restored.
        if (activated) {
            refresh();
            venueShell.getRoot().addSubtreeChangedListener(modelChangedListener);
        } else {
            venueShell.getRoot().removeSubtreeChangedListener(modelChangedListener);
            venueRenderHelper.restoreBaseVenueFaceColors();
        }
    }

    @Override
    protected boolean isCacheNodeVisible(Node object) {
        // A cached node stays visible only if the base class agrees and, when a matching Face
        // exists in the venue tree, that face is visible too.
        boolean visible = super.isCacheNodeVisible(object);
        if (visible) {
            Face face = findFace(venueShell.getRoot(), object);
            if (face != null) {
                visible = face.isVisible();
            }
        }
        return visible;
    }

    @Override
    public void setRootObject(Project project) {
        this.coverage = project.getCoverage();
        this.venueShell = project.getVenueShell();

        Group fxVenueGroup = sceneManagerUIService.findFxGroup(Object3DGroup.VENUE_SHELL);
        fxVenueGroup.addEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, renderModeListener);

        coverage.addListener(coverageListener);
    }

    @Override
    public void clear() {
        // The listener is removed before coverage is set to null. Then the COVERAGE group and
        // cache are emptied, so no auxiliary node remains.
        coverage.removeListener(coverageListener);
        coverage = null;
        Group fxVenueGroup = sceneManagerUIService.findFxGroup(Object3DGroup.VENUE_SHELL);
        fxVenueGroup.removeEventHandler(RenderModeEvent.RENDER_MODE_CHANGED, renderModeListener);
        sceneManagerUIService.clearFxGroup(Object3DGroup.COVERAGE);
        getCache().clearCache();
    }

    @Override
    public void refresh() {
        // Clearing the group and cache first lets refresh rebuild from scratch without a second
        // auxiliary group for the same face id.
        sceneManagerUIService.clearFxGroup(Object3DGroup.COVERAGE);
        getCache().clearCache();
        for (Coverage.Zone zone : coverageService.getZones()) {
            List<Face> faces = coverageService.getAllFacesInZone(zone);
            for (Face face : faces) {
                if (face == null) {
                    LOGGER.error("Null face found in coverage zone {}, skipping", zone);
                } else {
                    if (AUX_FACE_ZONES.contains(zone)) {
                        // The face is cast to Composite so it can go through the same Group/Face
                        // dispatch that listener events use.
                        addAuxiliaryFaces((Composite) face, zone);
                    }
                }
            }
        }
        if (isActivated()) {
            applyZoneColorToVenueFaces();
        }
    }

    /**
     * A face with no zone, or in AUDIENCE, gets its base colour back. Any other zone is overlaid
     * with that zone's colour at offset 0.
     */
    private void handlePhysObjectRenderModeChanged(FaceObject faceObject) {
        Face face = faceObject.getModelObject();
        Coverage.Zone zone = coverageService.getFaceZone(face);
        if (zone != null && zone != Coverage.Zone.AUDIENCE) {
            PhongMaterial material = MaterialFactory.createPhongMaterial(getZoneColor(zone));
            venueRenderHelper.overlayVenueFaceColor(face, material);
        } else {
            venueRenderHelper.restoreBaseVenueFaceColor(face);
        }
    }

    /**
     * @param pe - il gruppo o la faccia da rappresentare.
     * @param z  - {@link Coverage.Zone Zone} di appartenenza.
     */
    private void addAuxiliaryFaces(Composite pe, Coverage.Zone z) {
        // Widening to Object lets the instanceof and cast against the shell Group type compile
        // regardless of its static relation to Composite. The name is fully qualified to tell it
        // apart from the JavaFX Group.
        if ((Object) pe instanceof com.evberen.d3.model.project.venue.shell.Group) {
            addGroup((com.evberen.d3.model.project.venue.shell.Group) (Object) pe, z);
        } else {
            addFace((Face) pe, z);
        }
    }

    /**
     * Walks the tree depth first. Each child that is not a shell Group is cast to Face, so any
     * other child type throws ClassCastException.
     */
    private void addGroup(com.evberen.d3.model.project.venue.shell.Group g, Coverage.Zone z) {
        for (AbstractVenueEntity ae : g.getChildren()) {
            if (ae instanceof com.evberen.d3.model.project.venue.shell.Group) {
                addGroup((com.evberen.d3.model.project.venue.shell.Group) ae, z);
            } else {
                addFace((Face) ae, z);
            }
        }
    }

    private void addFace(Face face, Coverage.Zone z) {

        Group auxiliaryGroup = new Group(); // gruppo di appoggio
        // Visibility is fixed at build time and afterwards only updated by the subtree listener.
        auxiliaryGroup.setVisible(activated && face.isVisible());
        // For example, an AUDIENCE face with audience height 1.2 gets offset 1.2, while any other
        // zone gets 0.01. The offset is also passed when the zone colour is requested.
        double offset = getAuxiliaryOffset(face, z);
        javafx.scene.paint.Color color = coverageUiService.getZoneColor(z, offset);
        if (color == null) {
            LOGGER.error("No color for zone type {} has been found!!! Face skipped!", z);
        } else {
            TriangleMesh auxiliaryMesh = modelFactoryService.createMesh(face);
            // Returning here leaves no cache entry and no node, so a later removeFace finds
            // nothing for this id.
            if (auxiliaryMesh == null) {
                LOGGER.warn("Error creating face id {}, skipping", face.getId());
                return; // <--- BAIL OUT!
            }
            MeshView auxiliaryFaceA = createAuxiliaryMesh(color, auxiliaryMesh);
            auxiliaryGroup.getChildren().add(auxiliaryFaceA);

            // Both copies share one TriangleMesh. With offset 0.01, copy A moves +0.01 and copy B
            // moves -0.01 along the normal, so they sit 0.02 apart around the venue face.
            if (z != Coverage.Zone.AUDIENCE) {
                Translate translateA = computeTranslate(face, offset);
                auxiliaryFaceA.getTransforms().add(translateA);
                Translate translateB = computeTranslate(face, -offset);
                MeshView auxiliaryFaceB = createAuxiliaryMesh(color, auxiliaryMesh);
                auxiliaryFaceB.getTransforms().add(translateB);
                auxiliaryGroup.getChildren().add(auxiliaryFaceB);
            } else { // zona = AUDIENCE
                // fa l'overlay
                // devo traslare la faccia lungo la normale per evitare lo z-fighting
                Translate translateA = computeTranslate(face, AUXILIARY_FACE_OFFSET);
                // Both transforms are translations, so their order does not change the result.
                // With height 1.2 and a normal of (0,0,1), the copy ends up 1.21 above the face in
                // Z.
                auxiliaryFaceA.getTransforms().addAll(new Translate(0, 0, offset), translateA);
            }
            // Caching by face id is how removeFace and the visibility listener find this group
            // later.
            getCache().startCaching(face.getId(), auxiliaryGroup);
            // nel gruppo dedicato alla coverage
            getCoverageObjectsGroup().getChildren().add(auxiliaryGroup);
        }
    }

    /**
     * Mirrors addAuxiliaryFaces and walks the same tree, so every face that was added is removed.
     */
    private void removeAuxiliaryFaces(Composite pe) {
        if ((Object) pe instanceof com.evberen.d3.model.project.venue.shell.Group) {
            removeGroup((com.evberen.d3.model.project.venue.shell.Group) (Object) pe);
        } else {
            removeFace((Face) pe);
        }
    }

    private void removeGroup(com.evberen.d3.model.project.venue.shell.Group g) {
        for (AbstractVenueEntity ae : g.getChildren()) {
            if (ae instanceof com.evberen.d3.model.project.venue.shell.Group) {
                removeGroup((com.evberen.d3.model.project.venue.shell.Group) ae);
            } else {
                removeFace((Face) ae);
            }
        }
    }

    private void removeFace(Face face) {
        // gruppo di appoggio
        Group auxiliaryGroup = (Group) getCache().findCached(face.getId());
        getCache().stopCaching(face.getId());
        //nel gruppo dedicato alla coverage
        getCoverageObjectsGroup().getChildren().remove(auxiliaryGroup);
    }

    private void applyZoneColorToVenueFaces() {
        // Iterates every Zone constant, not only those from coverageService.getZones. Each zone
        // gets one material shared by all of its faces.
        List<Coverage.Zone> zones = new ArrayList<>(Arrays.asList(Coverage.Zone.values()));

        for (Coverage.Zone zone : zones) {
            PhongMaterial material = MaterialFactory.createPhongMaterial(getZoneColor(zone));
            List<Face> faces = coverageService.getAllFacesInZone(zone);
            for (Face face : faces) {
                if (zone.equals(Coverage.Zone.AUDIENCE)) {
                    // Audience faces keep their base colour because their coverage is shown by the
                    // raised auxiliary copies.
                    venueRenderHelper.restoreBaseVenueFaceColor(face);
                } else {
                    venueRenderHelper.overlayVenueFaceColor(face, material);
                }
            }
        }
    }

    private void applyDefaultColorToVenueFace(AbstractEntity entity) {
        if (entity instanceof Face) {
            venueRenderHelper.restoreBaseVenueFaceColor((Face) entity);
        }
    }

    private MeshView createAuxiliaryMesh(javafx.scene.paint.Color color, TriangleMesh auxiliaryMesh) {
        // Mouse transparency lets picks reach the venue face underneath, and the copies take no
        // keyboard focus.
        MeshView auxiliaryFace = fx3DFactoryService.createMeshView(auxiliaryMesh, color, true);
        auxiliaryFace.setMouseTransparent(true);
        auxiliaryFace.setFocusTraversable(false);
        return auxiliaryFace;
    }

    private Translate computeTranslate(Face face, double offset) {
        FaceWrapper wrapper = new FaceWrapper(face);
        // The normal is computed from the face vertices and scaled by the signed offset. For
        // example, a normal of (0,0,1) with offset -0.01 gives Translate(0,0,-0.01).
        Point3D normalVector = GeometryMath.computeNormalVector(wrapper.toDoubleArray());

        Point3D movedVectorA = normalVector.multiply(offset);

        return new Translate(movedVectorA.getX(),
                movedVectorA.getY(),
                movedVectorA.getZ());
    }

    /**
     * Restituisce il colore assegnato alla zona.
     *
     * @param zone - la zona.
     * @return - il colore JavaFX.
     */
    private javafx.scene.paint.Color getZoneColor(Coverage.Zone zone) {
        // Venue face overlays always request the colour at offset 0, whereas auxiliary meshes pass
        // their own offset.
        return coverageUiService.getZoneColor(zone, 0.0);
    }

    @Override
    protected ObjectsLookupCache getCache() {
        // The cache is looked up by the COVERAGE group key on each call instead of being stored in
        // a field.
        return lookupCachesUIService.findCache(Object3DGroup.COVERAGE);
    }

    private Group getCoverageObjectsGroup() {
        return sceneManagerUIService.findFxGroup(Object3DGroup.COVERAGE);
    }

    /**
     * AUDIENCE returns that composite's audience height from the coverage. Every other zone
     * returns the fixed 0.01.
     */
    private double getAuxiliaryOffset(Composite composite, Coverage.Zone zone) {
        if (zone == Coverage.Zone.AUDIENCE) {
            return coverage.getAudienceHeight(composite);
        } else {
            return AUXILIARY_FACE_OFFSET;
        }
    }
}
