/*
 * Builds one SPLFaceMeshObject for each SPL face as its SPL becomes ready, caches it by face id
 * and places it in the SPL scene group; optional receiver-point sphere groups go under the
 * COVERAGE group. While the renderer is activated, the venue face under each mesh is added to
 * UIModel's hidden faces unless it is an audience face, and visibility changes of venue faces are
 * copied onto their meshes. Coverage shrinking removes a face's mesh. setRootObject must run
 * first, since it creates the maps and lists that the other methods use.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.google.inject.Inject;
import com.evberen.common.javafx.utils.GeometryMath;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.AbstractCoverageChangedListener;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.project.spl.events.SPLChangedListener;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedEventArgs;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedListener;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.scene.groups.SPLFaceMeshObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractRenderer;
import com.evberen.d3.ui.base.services.SPLColorService;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.utils.Fx3DFactoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.Sphere;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a mesh for each SPL face once its SPL is ready, under {@link Object3DGroup#SPL}.
 * The meshes follow the visibility of their venue faces through {@link #modelChangedListener}.
 */
public class SPLRenderer extends AbstractRenderer {

    public static final String SPL_RENDERER = "spl-renderer";

    public static final double AUXILIARY_FACE_OFFSET = 0.0;

    private static final Logger LOGGER = LoggerFactory.getLogger(SPLRenderer.class);

    @Inject
    private Fx3DFactoryService fx3DFactoryService;
    @Inject
    private CoverageService coverageService;
    @Inject
    private UIModel uiModel;
    @Inject
    private SelectionUIService selectionService;
    @Inject
    private SPLColorService splColorService;


    private SPLModel splModel;
    private Coverage coverage;
    private VenueShell venueShell;
    /**
     * Keys are SPL face ids, but the coverage listener and removeSplFace look them up with venue
     * face ids, so the code depends on an SPL face sharing its venue face's id.
     */
    private Map<Long, SPLFace> splFaces;
    /**
     * Face id to the group of receiver-point spheres shown for that face under the COVERAGE scene
     * group.
     */
    private Map<Long, Group> receiverPointsMap;
    private List<Face> renderedFaces;

    private SPLChangedListener changedListener;
    private CoverageChangedListener coverageListener;
    private SubtreeChangedListener modelChangedListener;


    public SPLRenderer() {
        super(SPL_RENDERER);
        // Changes to the maximum SPL are ignored; a mesh is built or replaced only when a single
        // face reports that its SPL is ready.
        this.changedListener = new SPLChangedListener() {
            @Override
            public void handleMaxSplChanged(double maxSpl) {
            }


            @Override
            public void handleFaceSplReady(SPLFace splFace) {
                renderSplFace(splFace);
            }
        };
        // When a face with a mesh drops out of coverage, its mesh, its entry in the hidden faces
        // and its receiver points are all removed.
        this.coverageListener = new AbstractCoverageChangedListener() {
            @Override
            public void handleCoverageShrunk(Coverage.Zone zone, AbstractEntity entity) {
                if (entity instanceof Face) {
                    Face face = (Face) entity;
                    if (splFaces.containsKey(face.getId())) {
                        removeSplFace(face);
                    }
                }
            }
        };
        // A mesh is visible only while the renderer is activated and its venue face is visible;
        // events of any other change type, or from sources that are not faces, are ignored.
        this.modelChangedListener = args -> {
            AbstractVenueEntity source = args.getSource();
            if (args.getChangeType().equals(SubtreeChangedEventArgs.ChangeType.VISIBILITY)
                    && source instanceof Face) {
                Long venueFaceId = source.getId();
                Node node = getCache().findCached(venueFaceId);
                if (node != null) {
                    node.setVisible(isActivated()
                            && ((Face) source).isVisible());
                }
            }
        };
    }


    @Override
    public void setRootObject(Project project) {
        this.splModel = project.getSPLModel();
        this.coverage = project.getCoverage();
        this.venueShell = project.getVenueShell();
        // Each project gets fresh collections, and the listeners are added here and taken off
        // again in clear.
        this.splFaces = new HashMap<>();
        this.renderedFaces = new ArrayList<>();
        this.receiverPointsMap = new HashMap<>();
        splModel.addListener(changedListener);
        coverage.addListener(coverageListener);
    }


    @Override
    protected void onActivationChanged(boolean activated) {
        // Activation hides the non-audience faces, shows the receiver points and starts following
        // face visibility; deactivation undoes these steps, with the visibility listener removed
        // first.
        if (activated) {
            hideNonAudienceVenueFaces();
            receiverPointsMap.values().forEach(gr -> gr.setVisible(true));
            venueShell.getRoot().addSubtreeChangedListener(modelChangedListener);
        } else {
            venueShell.getRoot().removeSubtreeChangedListener(modelChangedListener);
            unhideVenueFaces();
            receiverPointsMap.values().forEach(gr -> gr.setVisible(false));
        }
    }


    /**
     * Overridden in SPL so that visibility of meshes depends on visibility of the underlying venue
     */
    @Override
    protected boolean isCacheNodeVisible(Node object) {
        // The base result decides first; only a visible node is checked against its face. For
        // example, base true with a hidden face gives false, and when no face is found the base
        // result stands.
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
    public void clear() {
        // clear also drops the model references, while refresh keeps them and keeps the listeners,
        // so after refresh meshes come back only as faces report that their SPL is ready again.
        splModel.removeListener(changedListener);
        if (coverage != null) {
            coverage.removeListener(coverageListener);
        }
        this.splModel = null;
        this.coverage = null;
        sceneManagerUIService.clearFxGroup(Object3DGroup.SPL);
        getCache().clearCache();
        splFaces.clear();
        renderedFaces.clear();
        hideReceiverPoints();
    }


    @Override
    public void refresh() {
        sceneManagerUIService.clearFxGroup(Object3DGroup.SPL);
        getCache().clearCache();
        // The faces under the dropped meshes are removed from the hidden set before splFaces is
        // emptied, because afterwards they could no longer be found.
        splFaces.values().forEach(splFace -> unhideVenueFace(splFace.getVenueFace()));
        splFaces.clear();
        renderedFaces.clear();
        hideReceiverPoints();
    }


    private void renderSplFace(SPLFace splFace) {
        SPLFaceMeshObject faceMesh = new SPLFaceMeshObject(splFace, userConfig.splLineMode(), fx3DFactoryService, splColorService);
        // Visibility is set before the mesh is cached: it needs both the venue face to be visible
        // and the renderer to be activated.
        faceMesh.setVisible(splFace.getVenueFace().isVisible() && isActivated());
        // A face that already has a mesh has its old mesh, its hidden-face entry and its receiver
        // points removed first, so the face is never drawn twice.
        if (splFaces.containsKey(splFace.getId())) {
            removeSplFace(splFace.getVenueFace());
        }
        if (userConfig.showReceiverPoints()) {
            // The visibility map is passed as null, so every sphere here gets the unscaled radius
            // of 0.17.
            showReceiverPoints(splFace.getId(), splFace.getReceiverPoints().stream().map(rp -> rp.getCoords()).toArray(double[][]::new), null);
        }

        this.splFaces.put(splFace.getId(), splFace);
        getCache().startCaching(splFace.getId(), faceMesh);
        getSplObjectsGroup().getChildren().add(faceMesh);
        // This runs after caching and adds the face to the hidden set only when the renderer is
        // activated and the face is not an audience face.
        hideNonAudienceVenueFace(splFace.getVenueFace());
        // Every cached face is re-textured, not only the new one.
        updateSplTextures();
    }


    /**
     * Explicit call to updateTextures of each {@link SPLFaceMeshObject}
     */
    public void updateSplTextures() {
        // Faces with no SPL array yet, or with no cached mesh, are skipped.
        for (SPLFace splFace : splFaces.values()) {
            float[] spl = splFace.getSpl();
            if (spl != null) {
                SPLFaceMeshObject splFaceMeshObj = (SPLFaceMeshObject) getCache().findCached(splFace.getId());
                if (splFaceMeshObj != null) {
                    splFaceMeshObj.updateTexture();
                }
            }
        }
    }


    /**
     * Computes the vector along the face normal, scaled by the offset.
     */
    private Point3D computeTranslateVector(Face face, double offset) {
        FaceWrapper wrapper = new FaceWrapper(face);
        Point3D normalVector = GeometryMath.computeNormalVector(wrapper.toDoubleArray());
        return normalVector.multiply(offset);
    }


    private void removeSplFace(Face face) {
        // stopCaching hands back the cached node, which is then taken out of the SPL scene group.
        Group auxiliaryGroup = (Group) getCache().stopCaching(face.getId());
        this.splFaces.remove(face.getId());
        getSplObjectsGroup().getChildren().remove(auxiliaryGroup);
        unhideVenueFace(face);
        hideReceiverPoints(face.getId());
    }


    /**
     * Adds to the FX tree a sphere for each receiver point. The radius of the sphere is scaled by the mean
     * visibility of the point for the selected speaker setup, if known.
     */
    private void showReceiverPoints(long faceId, double[][] receiverPoints, Map<Long, float[][]> recPointsVisibilityPerSetup) {
        // When there is no visibility map or no selected speaker setup, this stays null and every
        // scale stays 1.0.
        float[][] recPointVisibility = null;
        if (recPointsVisibilityPerSetup != null) {
            SpeakerSetup selectedSetup = selectionService.getSelectedModelObject(SpeakerSetup.class);
            if (selectedSetup != null) {
                recPointVisibility = recPointsVisibilityPerSetup.get(selectedSetup.getId());
            }
        }
        Group receiverPointsGroup = new Group();
        this.receiverPointsMap.put(faceId, receiverPointsGroup);
        for (int i = 0; i < receiverPoints.length; i++) {
            Sphere pointMesh = fx3DFactoryService.createPoint();
            double scale = 1.0;
            if (recPointVisibility != null) {
                float[] perFreq = recPointVisibility[i];
                float sum = 0;
                for (float v : perFreq) {
                    sum += v;
                }
                // The scale is the mean over frequencies: [0.5, 1.0, 0.0] sums to 1.5, divided by
                // 3 gives 0.5, so the radius is 0.17 × 0.5 = 0.085.
                scale = sum / perFreq.length;
            }
            pointMesh.setRadius(0.17 * scale);
            pointMesh.setTranslateX(receiverPoints[i][0]);
            pointMesh.setTranslateY(receiverPoints[i][1]);
            pointMesh.setTranslateZ(receiverPoints[i][2]);
            receiverPointsGroup.getChildren().add(pointMesh);
        }
        // These groups live under COVERAGE, not SPL, so clearing the SPL group leaves them in
        // place; only hideReceiverPoints removes them.
        Group extraObjectsGroup = sceneManagerUIService.findFxGroup(Object3DGroup.COVERAGE);
        extraObjectsGroup.getChildren().add(receiverPointsGroup);
    }


    private void hideReceiverPoints(long faceId) {
        // A face with no receiver points gives null here and nothing is removed.
        Group recPointGroup = this.receiverPointsMap.remove(faceId);
        if (recPointGroup != null) {
            Group extraObjectsGroup = sceneManagerUIService.findFxGroup(Object3DGroup.COVERAGE);
            extraObjectsGroup.getChildren().remove(recPointGroup);
        }
    }


    /**
     * Every group is detached from the scene before the map is emptied.
     */
    private void hideReceiverPoints() {
        Group extraObjectsGroup = sceneManagerUIService.findFxGroup(Object3DGroup.COVERAGE);
        for (Map.Entry<Long, Group> entry : this.receiverPointsMap.entrySet()) {
            extraObjectsGroup.getChildren().remove(entry.getValue());
        }
        this.receiverPointsMap.clear();
    }


    @Override
    protected ObjectsLookupCache getCache() {
        return lookupCachesUIService.findCache(Object3DGroup.SPL);
    }


    private Group getSplObjectsGroup() {
        return sceneManagerUIService.findFxGroup(Object3DGroup.SPL);
    }


    private void hideNonAudienceVenueFaces() {
        // The hidden set is emptied first, then filled again with the non-audience venue face of
        // every cached mesh.
        unhideVenueFaces();
        for (Node node : getCache().getAllObjects()) {
            Long splFaceId = getCache().findFaceId(node);
            // The cached SPL face id is used directly as the venue face id to look up.
            long venueFaceId = splFaceId;
            GroupWrapper wrapper = new GroupWrapper(venueShell.getRoot());
            Face venueFace = wrapper.findFaceById(venueFaceId);
            hideNonAudienceVenueFace(venueFace);
        }
    }


    /**
     * Saves in the list of hidden venue faces the input parameter if it is not audience
     */
    private void hideNonAudienceVenueFace(Face face) {
        // A null face, for example when findFaceById finds nothing, is ignored.
        if (face == null) {
            return;
        }
        // Audience faces are never hidden, and nothing is hidden while the renderer is inactive.
        if (isActivated() && !coverageService.isAudienceFace(face)) {
            uiModel.getHiddenVenueFaces().add(face);
        }
    }


    private void unhideVenueFaces() {
        uiModel.getHiddenVenueFaces().clear();
    }


    private void unhideVenueFace(Face venueFace) {
        uiModel.getHiddenVenueFaces().remove(venueFace);
    }

}
