/*
 * Draws, for each speaker setup, a section plane and a fan of cabinet rays into the SECTION_PLANES
 * group, and updates them when the selection, the user view map, the view mode or the sound system
 * changes. For every cabinet, updateCabinetRayLines casts a ray from its reference point along its
 * local X axis. The ray is cut at the nearest blocking venue face or at the venue's bounding box,
 * and drawn as a 3D cylinder, or as a 2D overlay line in slice view. updateSectionPlane then sizes
 * a quad around the setup from those ray ends and hands its four corners to the UI model. The two
 * steps share the per-setup ray lists and the venue bounds fields, so rays must be rebuilt before
 * the plane. The selected setup and its symmetry partners get the plane and all rays, and other
 * enabled setups show only their two end rays. setRootObject must run before anything else,
 * because it builds the maps and looks up the group that every other method uses.
 */
package com.evberen.d3.ui.base.rendering.renderers;

import com.evberen.common.javafx.components.fxviewer.AttachedPoint2D;
import com.evberen.common.javafx.components.fxviewer.FXViewer;
import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.common.javafx.utils.Fx3DUtils;
import com.evberen.d3.core.raycasting.Intersection;
import com.evberen.d3.core.raycasting.Ray;
import com.evberen.d3.core.raycasting.RayCastingService;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.base.Point3d;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.PhysicalEntity;
import com.evberen.d3.model.project.soundsystem.deployment.Orientation;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;
import com.evberen.d3.ui.base.components.d3viewer.services.D3ViewerService;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.model.scene.extra.SectionPlaneObject;
import com.evberen.d3.ui.base.model.scene.groups.FaceObject;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;
import com.evberen.d3.ui.base.rendering.renderers.base.AbstractRenderer;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.utils.ModelFactoryUIService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.MapChangeListener;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Line;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes tree-structure events to track added and removed setups, and property events from setups,
 * the sound system and symmetry groups. Until setRootObject has run, soundSystem, rootGroup and
 * the four maps are null, so activation, listener and event callbacks all depend on that call.
 */
public class SectionPlaneRenderer extends AbstractRenderer implements TreeStructureChangedListener, PropertyChangedListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SectionPlaneRenderer.class);

    /**
     * Distances in model units. The front, side, top and bottom values are minimum margins of the
     * plane around the setup, so hits that lie farther out widen it. The back margin depends on
     * the setup type through getSectionPlaneBackDistance.
     */
    private static final double SECTION_PLANE_MIN_FRONT_DISTANCE = 4.0;
    private static final double SECTION_PLANE_BACK_DISTANCE_LA = 5.0;
    private static final double SECTION_PLANE_BACK_DISTANCE_CL = 5.0;
    private static final double SECTION_PLANE_BACK_DISTANCE_LS = 2.0;
    private static final double SECTION_PLANE_MIN_SIDE_DISTANCE = 4.0;
    private static final double SECTION_PLANE_MIN_TOP_DISTANCE = 2.0;
    private static final double SECTION_PLANE_MIN_BOTTOM_DISTANCE = 4.0;
    /**
     * Used as the length of every ray when no ray got a hit from the venue faces or the venue
     * bounds. Rays that miss while others hit take the average hit distance instead.
     */
    private static final double DEFAULT_CABINET_RAY_LENGTH = 20.0;

    /**
     * Black for the rays of selected setups, light gray for the two end rays of unselected setups
     * and for inner rays drawn in slice view.
     */
    private static final PhongMaterial SELECTED_RAY_MATERIAL = MaterialFactory.createPhongMaterial(Color.BLACK);
    private static final PhongMaterial UNSELECTED_RAY_MATERIAL = MaterialFactory.createPhongMaterial(Color.LIGHTGRAY);
    private static final PhongMaterial SLICE_RAY_MATERIAL = MaterialFactory.createPhongMaterial(Color.LIGHTGRAY);

    /**
     * Alpha of 0.02 leaves the plane nearly invisible, so the slice view content behind it stays
     * readable.
     */
    private static final Color SLICE_SECTION_PLANE_COLOUR = Color.rgb(0, 0, 0, 0.02);
    private static final PhongMaterial SLICE_SECTION_PLANE_MATERIAL =
            MaterialFactory.createPhongMaterial(SLICE_SECTION_PLANE_COLOUR);

    // In slice view the cabinet ray lines are drawn as 2D overlay lines in the viewer.
    // Lines at the two ray bounds are heavier and darker than the inner rays.
    private static final Color SLICE_RAY_LINE_COLOUR_BOUNDS = Color.BLACK;
    private static final Color SLICE_RAY_LINE_COLOUR_MIDDLE = Color.DARKGRAY;
    private static final double SLICE_RAY_LINE_WIDTH_BOUNDS = 2.0;
    private static final double SLICE_RAY_LINE_WIDTH_MIDDLE = 1.2;

    @Inject
    private SelectionUIService selectionService;
    @Inject
    private ModelFactoryUIService uiModelFactory;
    @Inject
    private DeviceLibraryService libraryService;
    @Inject
    private UIModel uiModel;
    @Inject
    private SymmetryService symmetryService;
    @Inject
    private SceneManagerUIService sceneManagerUIService;
    @Inject
    private D3ViewerService viewerService;

    /**
     * Lists are kept per setup and are index-aligned. Cylinder i and 2D line i draw ray i, and
     * points entry i holds the start and end attached points that drive line i.
     */
    private SoundSystem soundSystem;
    private Group rootGroup;
    private Map<SpeakerSetup, List<Ray>> setupToCabinetRays;
    private Map<SpeakerSetup, List<Cylinder>> setupToCabinetRayLines;
    private Map<SpeakerSetup, List<Line>> setupToCabinetRayLines2D;
    private Map<SpeakerSetup, List<AttachedPoint2D[]>> setupToCabinetRayPoints2D;

    // Caches the section plane colour from createSectionPlane and is used whenever
    // the 3D view is active. The slice view uses SLICE_SECTION_PLANE_COLOUR instead.
    // Determined from the actual material the factory sets.
    private Color defaultSectionPlaneColour;
    /**
     * Built once from the diffuse colour of the first factory-made plane, then shared by every
     * plane while the 3D view is active. It stays null until such a plane has been created.
     */
    private PhongMaterial defaultSectionPlaneMaterial;


    /**
     * The string passed up is this renderer's name for the base class.
     */
    public SectionPlaneRenderer() {
        super("section-plane-renderer");
    }

    /**
     * On deactivation the nodes are only hidden, not removed, so a later activation can show them
     * again through updateVisibility without rebuilding any geometry.
     */
    @Override
    protected void onActivationChanged(boolean activated) {
        if (activated) {
            updateVisibility();
        } else {
            // Hide anything this renderer put into the scene while it was active.
            soundSystem.getSpeakerSetups().forEach(setup -> {
                hideSectionPlane(setup);
                hideCabinetRayLines(setup);
                hideCabinetRayLines2D(setup);
            });
        }
    }

    /**
     * Rebuilds rays and planes only for the newly selected setup and its symmetry partners, then
     * re-evaluates visibility for every setup, since the previous selection must fall back to the
     * two-ray display. It does nothing while the renderer is inactive.
     */
    private ChangeListener<Object> selectionChangedListener = new ChangeListener<Object>() {
        @Override
        public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
            if (SectionPlaneRenderer.this.isActivated()) {
                recalculateSelected();
                updateVisibility();
            }
        }
    };

    /**
     * Other groups' entries in the user view map are ignored. Only a change to the SECTION_PLANES
     * flag alters what isGroupVisible and areCabinetRayLinesVisible return.
     */
    private MapChangeListener<Object3DGroup, Boolean> userViewChanged = new MapChangeListener<Object3DGroup, Boolean>() {

        @Override
        public void onChanged(MapChangeListener.Change<? extends Object3DGroup, ? extends Boolean> change) {
            if (change.getKey() == Object3DGroup.SECTION_PLANES && SectionPlaneRenderer.this.isActivated()) {
                updateVisibility();
            }
        }
    };


    /**
     * The plane is recomputed even when the renderer is inactive, because its height margin
     * depends on the mode (see getSectionPlaneMinTopDistance). Only the visibility update is gated
     * on activation.
     */
    private ChangeListener<? super ViewMode> sliceViewListener = new ChangeListener<ViewMode>() {
        @Override
        public void changed(ObservableValue<? extends ViewMode> observable, ViewMode oldValue, ViewMode newValue) {
            // Slice view toggle changes mode.
            // 1) if the section plane for the selected setup has not been created yet, create it now
            // 2) re-render it so its plane profile is calculated for the new mode
            // 3) then update visibility, the ray lines and the plane colour follow from there
            SpeakerSetup setup = selectionService.getSelectedModelObject(SpeakerSetup.class);
            if (setup != null) {
                if (getCache().findCached(setup.getId()) == null) {
                    addSectionPlane(setup);
                }
                updateSectionPlane(setup);
            }
            if (SectionPlaneRenderer.this.isActivated()) {
                updateVisibility();
            }
        }
    };

    /**
     * Axis-aligned box of the venue triangles sampled by computeIntersections. Each call resets it
     * to +MAX/-MAX, so with no triangles the max stays below the min. updateSectionPlane reads
     * bMinZ afterwards and may lower it in place, and the lowered value lasts until the next
     * computeIntersections.
     */
    private double bMinX, bMaxX, bMinY, bMaxY, bMinZ, bMaxZ;
    // Top level used to trim the rays to the venue: the venue's max Z, raised to at least
    // the minimum top distance above the highest ray origin.
    private double topLevelZ;
    /**
     * Tolerance for treating a direction component as parallel to a plane, and for treating an
     * origin as lying on a level.
     */
    private static final double LEVEL_EPSILON = 1.0E-6;

    /**
     * Each project gets fresh, empty per-setup maps, and the group is looked up again. Listeners
     * are removed before being added, so a repeated call does not leave the JavaFX listeners
     * registered twice.
     */
    @Override
    public void setRootObject(Project project) {
        soundSystem = project.getSoundSystem();
        rootGroup = sceneManagerUIService.findFxGroup(Object3DGroup.SECTION_PLANES);
        setupToCabinetRays = new HashMap<>();
        setupToCabinetRayLines = new HashMap<>();
        setupToCabinetRayLines2D = new HashMap<>();
        setupToCabinetRayPoints2D = new HashMap<>();

        uiModel.selectionProperty().removeListener(selectionChangedListener);
        uiModel.selectionProperty().addListener(selectionChangedListener);
        uiModel.getUserViewMap().removeListener(userViewChanged);
        uiModel.getUserViewMap().addListener(userViewChanged);
        uiModel.viewModeProperty().removeListener(sliceViewListener);
        uiModel.viewModeProperty().addListener(sliceViewListener);

        soundSystem.removeStructureListener(this);
        soundSystem.addStructureListener(this);
        soundSystem.removeEntityChangedListener(this);
        soundSystem.addEntityChangedListener(this);

        // Shows or hides whatever exists for the setups. Rays and planes are first built on the
        // "initialised"/"rearranged" events or on a selection change.
        updateVisibility();
    }

    private boolean isGroupVisible() {
        return uiModel.isGroupVisible(Object3DGroup.SECTION_PLANES);
    }

    private boolean isSliceView() {
        return uiModel.getViewMode().equals(ViewMode.SLICE);
    }

    /**
     * Slice view shows the rays even when the SECTION_PLANES group is switched off. The plane
     * itself follows only the group flag (see showSectionPlane).
     */
    private boolean areCabinetRayLinesVisible() {
        return isGroupVisible() || isSliceView();
    }

    /**
     * The selected setup is processed first, then its symmetry partners. Setups that are not
     * initialised or are disabled are skipped and keep their previous geometry.
     */
    private void recalculateSelected() {
        SpeakerSetup selectedSetup = selectionService.getSelectedModelObject(SpeakerSetup.class);
        if (selectedSetup == null) {
            return;
        }
        // Copied into an ArrayList because getSymmetrySetups can return the immutable
        // Collections.emptyList, on which add(0, ...) would throw.
        List<SpeakerSetup> setups = new ArrayList<SpeakerSetup>(getSymmetrySetups(selectedSetup));
        setups.add(0, selectedSetup);
        for (SpeakerSetup setup : setups) {
            if (setup.isInitialised() && !setup.isDisabled()) {
                // Cabinet ray lines depend on the deployment's orientation, so they
                // may only be built once the setup has a deployment
                if (setup.getDeployment() != null) {
                    updateCabinetRayLines(setup);
                }
                // create the section plane if missing, update its profile to the current mode
                updateSectionPlane(setup);
            }
        }
    }

    private void updateVisibility() {
        soundSystem.getSpeakerSetups().forEach(setup -> updateVisibility(setup));
    }

    /**
     * Decides the display for one setup. Disabled setups hide everything. The selected setup and
     * its symmetry partners get the plane and all rays. Every other setup gets only its two end
     * rays.
     */
    private void updateVisibility(SpeakerSetup setup) {
        if (setup.isDisabled()) {
            // speaker setup disabled (muted), hide section plane and cabinet ray lines
            hideSectionPlane(setup);
            hideCabinetRayLines(setup);
            hideCabinetRayLines2D(setup);
            return;
        }
        SpeakerSetup selectedSetup = selectionService.getSelectedModelObject(SpeakerSetup.class);
        // With no selection, getSymmetrySetups(null) is empty and equals(null) is false, so every
        // enabled setup takes the unselected branch.
        List<SpeakerSetup> assocSymSetups = getSymmetrySetups(selectedSetup);
        if (setup.equals(selectedSetup)) {
            // selected speaker setup, show section plane and ray lines
            updateSelectedVisibility(setup);
        } else if (assocSymSetups.contains(setup)) {
            // assoc speaker setup, show section plane and ray lines
            updateSelectedVisibility(setup);
        } else {
            // unselected speaker setup, show two rays only
            updateUnselectedVisibility(setup);
        }
    }

    private void updateSelectedVisibility(SpeakerSetup setup) {
        showSectionPlane(setup);
        showSelectedCabinetRayLines(setup);
    }

    private void updateUnselectedVisibility(SpeakerSetup setup) {
        hideSectionPlane(setup);
        // the rays of an unselected setup are kept as 3D geometry (just their two
        // end rays shown): hide any 2D overlay lines left over from a selected phase
        hideCabinetRayLines2D(setup);
        // getCabinetRayLines creates an empty list for a setup that never had rays, so the loop
        // simply does nothing then.
        List<Cylinder> rayLines = getCabinetRayLines(setup);
        for (int i = 0; i < rayLines.size(); i++) {
            Cylinder line = rayLines.get(i);
            // With 5 rays, indices 0 and 4 are shown and 1 to 3 are hidden. With a single ray,
            // index 0 is both ends and is shown.
            boolean visible = (i == 0 || i == rayLines.size()-1); // two end lines of the spread
            line.setVisible(visible && areCabinetRayLinesVisible());
            line.setMaterial(UNSELECTED_RAY_MATERIAL);
        }
    }


    /**
     * Ensures the plane exists and is attached, sets its mode-specific material, and then follows
     * only the group visibility flag.
     */
    private void showSectionPlane(SpeakerSetup setup) {
        if (setup == null) return;
        SectionPlaneObject sectionPlane = (SectionPlaneObject) getCache().findCached(setup.getId());
        // If the plane is missing, create it on the fly so it can be shown.
        if (sectionPlane == null) {
            sectionPlane = addSectionPlane(setup);
            // ensure the plane has a mesh calculated for the current mode
            updateSectionPlane(setup);
        } else if (!rootGroup.getChildren().contains(sectionPlane)) {
            rootGroup.getChildren().add(sectionPlane);
        }
        applySectionPlaneColour(sectionPlane);
        sectionPlane.setVisible(isGroupVisible());
    }

    private void applySectionPlaneColour(SectionPlaneObject sectionPlane) {
        if (sectionPlane == null) return;
        // Set the colour explicitly: in slice mode the light see-through colour, in
        // 3D mode the cached default read at creation time. If neither is available,
        // leave the factory's colour.
        PhongMaterial material = isSliceView() ? SLICE_SECTION_PLANE_MATERIAL : defaultSectionPlaneMaterial;
        if (material != null) {
            sectionPlane.setMaterial(material);
        }
    }

    private void hideSectionPlane(SpeakerSetup setup) {
        if (setup != null) {
            SectionPlaneObject sectionPlane = (SectionPlaneObject) getCache().findCached(setup.getId());
            if (sectionPlane != null) {
                sectionPlane.setVisible(false);
            }
        }
    }

    /**
     * Creates the plane through the factory, caches it under the setup id and appends it to the
     * group. It starts visible only if the renderer is active, the setup is enabled and the group
     * is visible.
     */
    private SectionPlaneObject addSectionPlane(SpeakerSetup setup) {
        SectionPlaneObject sectionPlane = uiModelFactory.createSectionPlane(setup);
        boolean visible = activated && !setup.isDisabled();
        sectionPlane.setVisible(visible && isGroupVisible());
        if (sectionPlane != null) {
            getCache().startCaching(setup.getId(), sectionPlane);
            rootGroup.getChildren().add(sectionPlane);

            // capture the default colour from the material set by the factory
            Material material = sectionPlane.getMaterial();
            // Only the first plane sets the default, so every later plane in 3D view is drawn with
            // that first colour.
            if (defaultSectionPlaneColour == null && material instanceof PhongMaterial) {
                defaultSectionPlaneColour = ((PhongMaterial) material).getDiffuseColor();
                defaultSectionPlaneMaterial = MaterialFactory.createPhongMaterial(defaultSectionPlaneColour);
                LOGGER.trace("Setting default section plane colour to {}", defaultSectionPlaneColour);
            }

        }
        return sectionPlane;
    }

    /**
     * Detaches the plane from the group only. The cache entry stays, so findCached still returns
     * it and showSectionPlane can re-attach it.
     */
    private void removeSectionPlane(SpeakerSetup setup) {
        if (setup != null) {
            SectionPlaneObject sectionPlane = (SectionPlaneObject) getCache().findCached(setup.getId());
            rootGroup.getChildren().remove(sectionPlane);
        }
    }


    /**
     * Exactly one representation is visible at a time, so the other one is hidden before the
     * chosen one is shown.
     */
    private void showSelectedCabinetRayLines(SpeakerSetup setup) {
        if (isSliceView()) {
            // slice view: the cabinet rays are drawn as 2D overlay lines in the viewer,
            // not as 3D cylinders
            hideCabinetRayLines(setup);
            showSelectedCabinetRayLines2D(setup);
        } else {
            // 3D view: the rays are drawn as 3D cylinders
            hideCabinetRayLines2D(setup);
            showSelectedCabinetRayLines3D(setup);
        }
    }

    /**
     * Each cylinder follows the combined group/slice visibility. Each one gets the black selected
     * material, except inner rays (not the first or last index) while the slice view is active.
     * With 4 rays, those would be indices 1 and 2.
     */
    private void showSelectedCabinetRayLines3D(SpeakerSetup setup) {
        List<Cylinder> rayLines = getCabinetRayLines(setup);
        for (int i = 0; i < rayLines.size(); i++) {
            Cylinder line = rayLines.get(i);
            line.setVisible(areCabinetRayLinesVisible());
            // in slice view the inner rays get the light material
            line.setMaterial(getSelectedRayMaterial(isSliceView() && i != 0 && i != rayLines.size()-1));
        }
    }

    /**
     * true selects the light slice material, false the black selected material.
     */
    private Material getSelectedRayMaterial(boolean isDefaultSliceRay) {
        return isDefaultSliceRay ? SLICE_RAY_MATERIAL : SELECTED_RAY_MATERIAL;
    }

    /**
     * Only hides the cylinders. The nodes stay in the list and in the group so
     * updateCabinetRayLines can reuse them by index.
     */
    private void hideCabinetRayLines(SpeakerSetup setup) {
        List<Cylinder> rayLines = getCabinetRayLines(setup);
        rayLines.forEach(line -> line.setVisible(false));
    }

    /**
     * Removes every cylinder from fromIndex onward, from both the list and the group. The removal
     * index stays fixed because the list shifts down each time, so with 7 lines and fromIndex 5 it
     * removes entries 5 and 6. fromIndex 0 removes all of them.
     */
    private void removeCabinetRayLines(SpeakerSetup setup, int fromIndex) {
        List<Cylinder> cabinetRayLines = getCabinetRayLines(setup);
        while (cabinetRayLines.size() > fromIndex) {
            Cylinder rayLine = cabinetRayLines.remove(fromIndex);
            rootGroup.getChildren().remove(rayLine);
        }
    }

    /**
     * Removes every 2D overlay line and its attached points from the viewer, drops the plane
     * lookup entries and resets the UI model's slice. The 3D cylinder and ray maps are left as
     * they are.
     */
    @Override
    public void clear() {
        uiModel.setSlice(null);
        if (setupToCabinetRayLines2D != null) {
            for (SpeakerSetup setup : new ArrayList<>(setupToCabinetRayLines2D.keySet())) {
                removeCabinetRayLines2D(setup, 0);
            }
            setupToCabinetRayLines2D.clear();
            setupToCabinetRayPoints2D.clear();
        }
        // Only the lookup entries are cleared; a plane missing from the cache is
        // created again when it is shown
        getCache().clearCache();
    }

    /**
     * Rebuilds the ray fan of one setup. Every physical speaker with an absolute position matrix
     * adds one ray. The rays are cut against the venue, and rays that are still open are given a
     * length. Cylinders are then reused or created per ray index, and surplus ones are dropped.
     * The caller must ensure getDeployment() is not null. Running this also refreshes the venue
     * bounds fields that updateSectionPlane reads next.
     */
    private void updateCabinetRayLines(SpeakerSetup setup) {
        if (Orientation.NONE.equals(setup.getDeployment().getOrientation())) {
            return;	// no ray lines for orientation NONE
        }
        String speakerSetupId = setup.getLibraryId();
        SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
        List<Ray> cabinetRays = getCabinetRays(setup);
        // The list object itself stays in the map and is emptied in place, so hits from an earlier
        // run are not carried over.
        cabinetRays.clear();
        List<AbstractSpeaker> speakers = wrapper.getSpeakerFlatList();
        for (AbstractSpeaker speaker : speakers) {
            if (speaker instanceof PhysicalEntity) {
                RealMatrix cabinetMatrix = ((PhysicalEntity)speaker).getAbsolutePositionMatrix();
                if (cabinetMatrix == null) {
                    continue;
                }
                speaker.getLibraryId();
                Point refPoint = libraryService.getReferencePoint(speakerSetupId, speaker);
                Transform cabinetTransform = Fx3DUtils.toFxMatrix(cabinetMatrix);
                Point3D cabinetOrigin = cabinetTransform.transform(refPoint.getX(), refPoint.getY(), refPoint.getZ());
                // Transforming the point one unit along local X and subtracting the origin removes
                // the translation part, and normalising removes any scale. A pure translation
                // matrix, for example, gives the direction (1,0,0). Because the direction has unit
                // length, the intersection distances equal Euclidean lengths.
                Point3D cabinetRayVector = cabinetTransform.transform(refPoint.getX()+1.0, refPoint.getY(), refPoint.getZ()).subtract(cabinetOrigin).normalize();
                cabinetRays.add(new Ray(cabinetOrigin, cabinetRayVector));
            }
        }
        // Face hits come first, then rays that still have no hit are trimmed to the venue bounds.
        // Both steps use the bounds collected in this same pass.
        computeIntersections(cabinetRays, true, true);
        // Averages the distances of all rays that now have a hit. For hits at 10 and 14, a ray
        // that is still open gets its end at origin + 12 × direction. With no hit at all,
        // DEFAULT_CABINET_RAY_LENGTH (20) is used.
        DoubleSummaryStatistics stat = cabinetRays.stream().filter(ray -> ray.hasIntersection()).mapToDouble(ray -> ray.getIntersection().getDistance()).summaryStatistics();
        double distance = DEFAULT_CABINET_RAY_LENGTH;
        if (stat.getCount() > 0) {
            distance = stat.getAverage();
        }
        for (Ray ray : cabinetRays) {
            if (!ray.hasIntersection()) {
                double trgX = ray.getOrigin().getX() + distance*ray.getDirection().getX();
                double trgY = ray.getOrigin().getY() + distance*ray.getDirection().getY();
                double trgZ = ray.getOrigin().getZ() + distance*ray.getDirection().getZ();
                Point3D target = new Point3D(trgX, trgY, trgZ);
                ray.setIntersection(new Intersection(target, distance));
            }
        }
        // After the previous loop every ray has an intersection, so cylinder i is created or
        // reused for each i in order and stays aligned with ray i.
        for (int i=0; i<cabinetRays.size(); i++) {
            Ray ray = cabinetRays.get(i);
            if (ray.hasIntersection()) {
                Cylinder rayLine = getOrCreateCabinetRayLine(setup, i);
                boolean visible = activated && !setup.isDisabled();
                rayLine.setVisible(visible && areCabinetRayLinesVisible());
                Fx3DUtils.updateCylinder(ray.getOrigin(), ray.getIntersection().getPoint(), rayLine);
            }
        }
        removeCabinetRayLines(setup, cabinetRays.size());

        // keep the 2D overlay lines in sync with the rays while in slice view
        SpeakerSetup selectedSetup = selectionService.getSelectedModelObject(SpeakerSetup.class);
        // The 2D overlay is refreshed here only for setups that updateVisibility would show in
        // full in slice view, meaning the enabled selected setup and its symmetry partners.
        boolean is2DTarget = isSliceView() && !setup.isDisabled() && (setup.equals(selectedSetup) || getSymmetrySetups(selectedSetup).contains(setup));
        if (is2DTarget) {
            for (int i=0; i<cabinetRays.size(); i++) {
                Ray ray = cabinetRays.get(i);
                if (ray.hasIntersection()) {
                    getOrCreate2DRayLine(setup, i, ray.getOrigin(), ray.getIntersection().getPoint());
                }
            }
            removeCabinetRayLines2D(setup, cabinetRays.size());
        }
    }

    /**
     * Reuses the cylinder at index, or creates a thin one (radius 0.01, height 0) that
     * Fx3DUtils.updateCylinder later stretches between the ray's ends. A new cylinder is appended
     * to the list, so it lands at position index only because callers ask for indices in
     * increasing order without gaps.
     */
    private Cylinder getOrCreateCabinetRayLine(SpeakerSetup setup, int index) {
        List<Cylinder> cabinetRayLines = getCabinetRayLines(setup);
        if (index < cabinetRayLines.size()) {
            return cabinetRayLines.get(index);
        }
        Cylinder cl = new Cylinder(0.01, 0.0);
        cabinetRayLines.add(cl);
        // Inserted at the front of the group's children, ahead of the section planes that
        // addSectionPlane appends at the end.
        rootGroup.getChildren().add(0, cl);
        return cl;
    }


    /**
     * The lazy getters below store the new empty list in the map, so callers can add to the
     * returned list and the entries persist. Even the hide methods therefore create entries for
     * setups that were never drawn.
     */
    private List<Ray> getCabinetRays(SpeakerSetup setup) {
        List<Ray> rays = setupToCabinetRays.get(setup);
        if (rays == null) {
            rays = new ArrayList<>();
            setupToCabinetRays.put(setup, rays);
        }
        return rays;
    }

    private List<Cylinder> getCabinetRayLines(SpeakerSetup setup) {
        List<Cylinder> lines = setupToCabinetRayLines.get(setup);
        if (lines == null) {
            lines = new ArrayList<>();
            setupToCabinetRayLines.put(setup, lines);
        }
        return lines;
    }

    private List<Line> getCabinetRayLines2D(SpeakerSetup setup) {
        List<Line> lines = setupToCabinetRayLines2D.get(setup);
        if (lines == null) {
            lines = new ArrayList<>();
            setupToCabinetRayLines2D.put(setup, lines);
        }
        return lines;
    }

    private List<AttachedPoint2D[]> getCabinetRayPoints2D(SpeakerSetup setup) {
        List<AttachedPoint2D[]> points = setupToCabinetRayPoints2D.get(setup);
        if (points == null) {
            points = new ArrayList<>();
            setupToCabinetRayPoints2D.put(setup, points);
        }
        return points;
    }

    // Returns the overlay Line of the ray at index, creating it if needed. Its ends are
    // bound to 2D points attached to the given 3D endpoints; an existing line gets its
    // attached points moved to the new endpoints. Returns null when there is no viewer.
    private Line getOrCreate2DRayLine(SpeakerSetup setup, int index, Point3D origin, Point3D intersection) {
        FXViewer viewer = viewerService.getViewer();
        if (viewer == null) {
            return null;
        }
        List<Line> lines = getCabinetRayLines2D(setup);
        List<AttachedPoint2D[]> points = getCabinetRayPoints2D(setup);
        // Reuse path: the points list is aligned with the lines list, so pair i holds the attached
        // points bound to line i, and moving them moves the line.
        if (index < lines.size()) {
            AttachedPoint2D[] pair = points.get(index);
            pair[0].setPoint3D(origin);
            pair[1].setPoint3D(intersection);
            viewer.updateAttached2DPoints(Arrays.asList(pair[0], pair[1]));
            return lines.get(index);
        }
        // New line: appended at the end, so like the cylinders it lands at position index only
        // when indices come in increasing order. If no viewer exists the method returns null
        // earlier and no line is added.
        AttachedPoint2D start = viewer.attach2DPoint(origin);
        AttachedPoint2D end = viewer.attach2DPoint(intersection);
        // Projects both new points once before binding, so the line starts at the right screen
        // position.
        viewer.updateAttached2DPoints(Arrays.asList(start, end));
        Line line = new Line();
        // The line's ends are bound to the attached points' x/y properties, so each
        // updateAttached2DPoints call moves the line without further code here.
        line.startXProperty().bind(start.xProperty());
        line.startYProperty().bind(start.yProperty());
        line.endXProperty().bind(end.xProperty());
        line.endYProperty().bind(end.yProperty());
        // New lines start with the inner-ray style. showSelectedCabinetRayLines2D restyles the
        // first and last as bounds.
        line.setStroke(SLICE_RAY_LINE_COLOUR_MIDDLE);
        line.setStrokeWidth(SLICE_RAY_LINE_WIDTH_MIDDLE);
        // Lets mouse events pass through the overlay line to the viewer underneath.
        line.setMouseTransparent(true);
        lines.add(line);
        points.add(new AttachedPoint2D[] { start, end });
        viewer.addOverlay2DNodes(line);
        return line;
    }

    /**
     * Removes lines and their point pairs from fromIndex onward, keeping both lists aligned.
     * Without a viewer the list entries are still dropped, but nothing is removed from or detached
     * in a viewer.
     */
    private void removeCabinetRayLines2D(SpeakerSetup setup, int fromIndex) {
        FXViewer viewer = viewerService.getViewer();
        List<Line> lines = getCabinetRayLines2D(setup);
        List<AttachedPoint2D[]> points = getCabinetRayPoints2D(setup);
        while (lines.size() > fromIndex) {
            Line line = lines.remove(fromIndex);
            AttachedPoint2D[] pair = points.remove(fromIndex);
            if (viewer != null) {
                viewer.removeOverlay2DNodes(line);
                viewer.detach2DPoint(pair[0]);
                viewer.detach2DPoint(pair[1]);
            }
        }
    }

    /**
     * Only hides the overlay lines. They stay attached so they can be reused by index.
     */
    private void hideCabinetRayLines2D(SpeakerSetup setup) {
        List<Line> lines = getCabinetRayLines2D(setup);
        lines.forEach(line -> line.setVisible(false));
    }

    /**
     * Creates or moves one overlay line per ray that has a hit, drops lines beyond the ray count,
     * then styles and shows them. It works from the rays stored by the last updateCabinetRayLines
     * and casts nothing itself.
     */
    private void showSelectedCabinetRayLines2D(SpeakerSetup setup) {
        List<Ray> rays = getCabinetRays(setup);
        List<Line> lines = getCabinetRayLines2D(setup);
        for (int i=0; i<rays.size(); i++) {
            Ray ray = rays.get(i);
            if (ray.hasIntersection()) {
                getOrCreate2DRayLine(setup, i, ray.getOrigin(), ray.getIntersection().getPoint());
            }
        }
        removeCabinetRayLines2D(setup, rays.size());
        // style: heavier dark lines at the two ray bounds, lighter lines for the rest
        int last = lines.size() - 1;
        for (int i=0; i<lines.size(); i++) {
            Line line = lines.get(i);
            boolean isBounds = i == 0 || i == last;
            line.setStrokeWidth(isBounds ? SLICE_RAY_LINE_WIDTH_BOUNDS : SLICE_RAY_LINE_WIDTH_MIDDLE);
            line.setStroke(isBounds ? SLICE_RAY_LINE_COLOUR_BOUNDS : SLICE_RAY_LINE_COLOUR_MIDDLE);
            line.setVisible(true);
        }
    }

    /**
     * A face object with no model face counts as blocking. A model face blocks only when it is
     * visible and not in the UI model's set of hidden venue faces.
     */
    private boolean isBlockingFace(FaceObject faceObject) {
        Face face = faceObject.getModelObject();
        if (face == null) {
            return true;
        }
        return face.isVisible() && !uiModel.getHiddenVenueFaces().contains(face);
    }

    /**
     * Resets the venue bounds, then walks the triangles of every FaceObject in the venue cache.
     * Every sampled triangle widens the bounds, including triangles of non-blocking faces, and
     * only blocking faces are tested against the rays. withVenueBounds then trims the rays that
     * are still open to the box.
     */
    private void computeIntersections(List<Ray> rays, boolean withVenueFaces, boolean withVenueBounds) {
        bMinX = Double.MAX_VALUE;
        bMaxX = -Double.MAX_VALUE;
        bMinY = Double.MAX_VALUE;
        bMaxY = -Double.MAX_VALUE;
        bMinZ = Double.MAX_VALUE;
        bMaxZ = -Double.MAX_VALUE;
        ObjectsLookupCache venueCache = lookupCachesUIService.findCache(Object3DGroup.VENUE_SHELL);
        for (Node node : venueCache.getAllObjects()) {
            if (node instanceof FaceObject) {
                FaceObject faceObject = (FaceObject) node;
                boolean intersectFace = isBlockingFace(faceObject);
                TriangleMesh mesh = (TriangleMesh) faceObject.getMainMesh().getMesh();

                int noFaces = mesh.getFaces().size() / 6;  // faces are retrieved per 3x2 = 6 values
                // Only every second triangle is used, both for the bounds and for the
                // per-triangle ray intersection test.
                for (int i = 0;  i < noFaces; i = i + 2) {
                    // In the default TriangleMesh face layout each triangle is six ints (point,
                    // texcoord) × 3, so offsets 0, 2 and 4 are point indices. Each point takes
                    // three floats, so point index 7 reads x, y and z at entries 21, 22 and 23.
                    int v1IndexBase = mesh.getFaces().get(i * 6) * 3;
                    Point3D v1 = new Point3D(mesh.getPoints().get(v1IndexBase), mesh.getPoints().get(v1IndexBase + 1), mesh.getPoints().get(v1IndexBase + 2));
                    int v2IndexBase = mesh.getFaces().get((i * 6) + 2) * 3;
                    Point3D v2 = new Point3D(mesh.getPoints().get(v2IndexBase), mesh.getPoints().get(v2IndexBase + 1), mesh.getPoints().get(v2IndexBase + 2));
                    int v3IndexBase = mesh.getFaces().get((i * 6) + 4) * 3;
                    Point3D v3 = new Point3D(mesh.getPoints().get(v3IndexBase), mesh.getPoints().get(v3IndexBase + 1), mesh.getPoints().get(v3IndexBase + 2));
                    // update bounds
                    for (Point3D v : new Point3D[]{ v1, v2, v3 }) {
                        bMinX = Math.min(bMinX, v.getX());
                        bMaxX = Math.max(bMaxX, v.getX());
                        bMinY = Math.min(bMinY, v.getY());
                        bMaxY = Math.max(bMaxY, v.getY());
                        bMinZ = Math.min(bMinZ, v.getZ());
                        bMaxZ = Math.max(bMaxZ, v.getZ());
                    }
                    // intersect faces with rays
                    if (withVenueFaces && intersectFace) {
                        for (Ray ray : rays) {
                            // A null result means this triangle is not hit by the ray.
                            Intersection result = RayCastingService.computeIntersection(ray.getOrigin(), ray.getDirection(), v1, v2, v3);
                            if (result != null) {
                                // Keeps the nearest hit per ray across all faces. A ray hit at 12
                                // and later at 9 ends at 9.
                                if (!ray.hasIntersection() || (ray.getIntersection().getDistance() > result.getDistance())) {
                                    ray.setIntersection(result);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The bounds check fails only when no triangle was read, because the reset values leave
        // max below min. An empty venue then trims nothing and leaves topLevelZ unchanged.
        if (withVenueBounds && bMaxX >= bMinX) {
            // The top clip is the venue top level, raised if any ray origin lies close to
            // or above it.
            double maxOriginZ = rays.stream().map(ray -> ray.getOrigin().getZ()).max(Double::compare).orElse(0.0);
            // With a venue top of 10 and the highest ray origin at 9, the level becomes max(10, 9
            // + 2) = 11, so rays from near the ceiling still get room above them.
            topLevelZ = Math.max(bMaxZ, maxOriginZ + SECTION_PLANE_MIN_TOP_DISTANCE);
            trimToVenueBounds(rays, bMinZ, topLevelZ);
        }
    }

    // Trim each ray that did not hit the venue to the venue bounds: the ray is crossed with
    // the X and Y bound planes it points towards and with the bottom and top levels, and the
    // nearest positive crossing is kept.
    private void trimToVenueBounds(List<Ray> rays, double bottomZ, double topZ) {
        for (int r = 0; r < rays.size(); r++) {
            Ray ray = rays.get(r);
            if (ray.hasIntersection()) {
                continue;
            }
            Point3D origin = ray.getOrigin();
            Point3D direction = ray.getDirection();
            // On each side axis only the bound plane in the direction of travel is tried. A
            // direction component of exactly 0 picks the min plane, and crossing rejects it as
            // parallel anyway.
            boolean towardsMaxX = direction.getX() > 0.0;
            boolean towardsMaxY = direction.getY() > 0.0;
            // A level the origin already lies outside of (below the bottom, above the top)
            // gets no candidate.
            double originZ = origin.getZ();
            // Example: with bottom 0 and an origin at Z -0.5, no bottom candidate is made. The -1
            // marker is dropped by the positive test below.
            double toBottom = originZ < bottomZ - LEVEL_EPSILON ? -1 : crossing(originZ, direction.getZ(), bottomZ);
            double toTop = originZ > topZ + LEVEL_EPSILON ? -1 : crossing(originZ, direction.getZ(), topZ);
            double[] candidates = {
                    crossing(origin.getX(), direction.getX(), towardsMaxX ? bMaxX : bMinX),
                    crossing(origin.getY(), direction.getY(), towardsMaxY ? bMaxY : bMinY),
                    toBottom,
                    toTop };
            int nearest = -1;
            for (int c = 0; c < candidates.length; c++) {
                // Picks the smallest positive candidate. From {12, -1, 8, -1} it picks index 2, so
                // the ray ends at origin + 8 × direction.
                if (candidates[c] > 0.0 && (nearest < 0 || candidates[c] < candidates[nearest])) {
                    nearest = c;
                }
            }
            if (nearest < 0) {
                continue; // no crossing ahead, nothing to trim to
            }
            double t = candidates[nearest];
            // Because directions are unit vectors, t is also the Euclidean length stored as the
            // intersection distance.
            ray.setIntersection(new Intersection(origin.add(direction.multiply(t)), t));
        }
    }

    // Distance t > 0 at which origin + t*direction reaches the plane coordinate `plane` on one
    // axis, or -1.0 when that cannot happen: a ray parallel to the plane, or one already past it
    // (negative t). Used per axis to find the nearest venue face a ray crosses.
    private static double crossing(double origin, double direction, double plane) {
        if (Math.abs(direction) < LEVEL_EPSILON) {
            return -1.0;
        }
        // Example: with origin 2, direction 0.5 and plane 10, t is 16. With direction -0.5 it is
        // -16, which is returned as -1.0 because the plane lies behind the ray.
        double t = (plane - origin) / direction;
        return t > LEVEL_EPSILON ? t : -1.0;
    }

    /**
     * Builds the four-corner plane for one setup from the rays and bMinZ left by the last
     * updateCabinetRayLines, so that call has to come first. A missing deployment or a VERTICAL
     * orientation gives an upright quad along the setup's turn direction. HORIZONTAL gives a
     * rectangle in the setup's turned and tilted plane. Any other orientation leaves the mesh and
     * the UI model's plane untouched.
     */
    private void updateSectionPlane(SpeakerSetup setup) {
        SectionPlaneObject sectionPlane = (SectionPlaneObject) getCache().findCached(setup.getId());
        // create the section plane if it is missing
        if (sectionPlane == null) {
            sectionPlane = addSectionPlane(setup);
        }
        List<Ray> cabinetRays = getCabinetRays(setup);
        double[] planeVertices = null;
        if (setup.getDeployment() == null || Orientation.VERTICAL == setup.getDeployment().getOrientation()) {	// vertical speaker setup
            RealMatrix setupMatrix = GeoMath.createTranslate(setup.getPosition());
            setupMatrix = setupMatrix.multiply(GeoMath.createRotation(0.0, setup.getTilt(), 0.0, setup.getPosition()));
            setupMatrix = setupMatrix.multiply(GeoMath.createRotation(0.0, 0.0, setup.getTurn(), setup.getPosition()));
            // origin is the point the combined setup matrix maps (0,0,0) to. Its Z anchors the
            // bottom and top margins below.
            Point3D origin = Fx3DUtils.toFxMatrix(setupMatrix).transform(0,0,0);

            // Front and back points lie at the setup position, 4 units ahead along X and the back
            // distance behind, turned by -turn degrees about Z around the position. With turn 0 on
            // an ARRAY they are pos + (4,0,0) and pos - (5,0,0). With turn 90 the front point
            // becomes pos + (0,-4,0). rt2 has angle 0.0 and leaves the points as they are.
            Rotate rt1 = new Rotate(-setup.getTurn(), setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Z_AXIS);
            Translate tr1a = new Translate(setup.getPosition().getX()+SECTION_PLANE_MIN_FRONT_DISTANCE, setup.getPosition().getY(), setup.getPosition().getZ());
            Translate tr1b = new Translate(setup.getPosition().getX()-getSectionPlaneBackDistance(setup), setup.getPosition().getY(), setup.getPosition().getZ());
            Rotate rt2 = new Rotate(0.0, setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Y_AXIS);

            Point3D frontPoint = rt1.createConcatenation(rt2).createConcatenation(tr1a).transform(0, 0, 0);
            Point3D backPoint = rt1.createConcatenation(rt2).createConcatenation(tr1b).transform(0, 0, 0);

            // Lowers the shared bMinZ so the plane reaches at least 4 below origin. With origin Z
            // 8 and a venue bottom at 6, the bottom becomes 4, and that value remains in bMinZ
            // afterwards.
            if (bMinZ > (origin.getZ() - SECTION_PLANE_MIN_BOTTOM_DISTANCE)) {
                bMinZ = origin.getZ() - SECTION_PLANE_MIN_BOTTOM_DISTANCE;
            }
            double startX = backPoint.getX();
            double startY = backPoint.getY();
            double endX = frontPoint.getX();
            double endY = frontPoint.getY();
            // The top starts 2 above origin (4 in slice view) and is raised below to the highest
            // hit.
            double maxZ = origin.getZ()+getSectionPlaneMinTopDistance();
            double frontDistFromOrigin = SECTION_PLANE_MIN_FRONT_DISTANCE;
            double backDistFromOrigin = getSectionPlaneBackDistance(setup);
            // Each hit is flattened to origin height and assigned to the front or back side by
            // whichever of the two points is nearer. The farthest hit on each side then replaces
            // that end. A hit 15 units out on the front side, for example, moves endX/endY to the
            // hit's X and Y.
            for (Ray ray : cabinetRays) {
                if (ray.hasIntersection()) {
                    Point3D intrs = ray.getIntersection().getPoint();
                    Point3D intrsInOriginZ = new Point3D(intrs.getX(), intrs.getY(), origin.getZ());
                    double horDistFromOrigin = intrsInOriginZ.distance(origin);
                    if (intrsInOriginZ.distance(frontPoint) < intrsInOriginZ.distance(backPoint)) {
                        if (horDistFromOrigin > frontDistFromOrigin) {
                            frontDistFromOrigin = horDistFromOrigin;
                            endX = intrs.getX();
                            endY = intrs.getY();
                        }
                    } else {
                        if (horDistFromOrigin > backDistFromOrigin) {
                            backDistFromOrigin = horDistFromOrigin;
                            startX = intrs.getX();
                            startY = intrs.getY();
                        }
                    }
                    if (intrs.getZ() > maxZ) {
                        maxZ = intrs.getZ();
                    }
                }
            }
            // Corner order is back-bottom, front-bottom, front-top, back-top.
            // uiModel.setSectionPlane receives the corners in this order.
            planeVertices = new double[] {
                                            startX, startY, bMinZ,
                                            endX, endY, bMinZ,
                                            endX, endY, maxZ,
                                            startX, startY, maxZ };
        } else if (Orientation.HORIZONTAL == setup.getDeployment().getOrientation()) {	// horizontal speaker setup
            Rotate turn = new Rotate(-setup.getTurn(), setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Z_AXIS);
            Rotate tilt = new Rotate(-setup.getTilt(), setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Y_AXIS);
            Translate pos = new Translate(setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ());
            // createConcatenation applies its argument first, so transf translates a local point
            // by the position, then tilts and turns it about the position. inTransf undoes these
            // steps in reverse order and maps world points into the setup's local frame.
            Transform transf = turn.createConcatenation(tilt).createConcatenation(pos);
            Rotate inTurn = new Rotate(setup.getTurn(), setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Z_AXIS);
            Rotate inTilt = new Rotate(setup.getTilt(), setup.getPosition().getX(), setup.getPosition().getY(), setup.getPosition().getZ(), Rotate.Y_AXIS);
            Translate inPos = new Translate(-setup.getPosition().getX(), -setup.getPosition().getY(), -setup.getPosition().getZ());
            Transform inTransf = inPos.createConcatenation(inTilt).createConcatenation(inTurn);

            // The local rectangle starts with X from -back to +4 and Y from -4 to +4 (for an
            // ARRAY, X runs from -5 to 4). It then grows to cover every hit's local X and Y, and
            // the local Z of the hits is ignored.
            double startX = -getSectionPlaneBackDistance(setup);
            double endX = SECTION_PLANE_MIN_FRONT_DISTANCE;
            double startY = -SECTION_PLANE_MIN_SIDE_DISTANCE;
            double endY = SECTION_PLANE_MIN_SIDE_DISTANCE;
            for (Ray ray : cabinetRays) {
                if (ray.hasIntersection()) {
                    Point3D intrs = ray.getIntersection().getPoint();
                    Point3D intrsIn2DPlane = inTransf.transform(intrs);
                    if (intrsIn2DPlane.getX() < startX) startX = intrsIn2DPlane.getX();
                    if (intrsIn2DPlane.getX() > endX) endX = intrsIn2DPlane.getX();
                    if (intrsIn2DPlane.getY() < startY) startY = intrsIn2DPlane.getY();
                    if (intrsIn2DPlane.getY() > endY) endY = intrsIn2DPlane.getY();
                }
            }
            // The corners lie on local Z 0, the setup's own plane, and are mapped back to world
            // coordinates.
            Point3D v1 = new Point3D(startX, startY, 0.0);
            Point3D v2 = new Point3D(startX, endY, 0.0);
            Point3D v3 = new Point3D(endX, endY, 0.0);
            Point3D v4 = new Point3D(endX, startY, 0.0);
            Point3D v1T = transf.transform(v1);
            Point3D v2T = transf.transform(v2);
            Point3D v3T = transf.transform(v3);
            Point3D v4T = transf.transform(v4);
            planeVertices = new double[] {
                                            v1T.getX(), v1T.getY(), v1T.getZ(),
                                            v2T.getX(), v2T.getY(), v2T.getZ(),
                                            v3T.getX(), v3T.getY(), v3T.getZ(),
                                            v4T.getX(), v4T.getY(), v4T.getZ() };
        }
        // If the factory returns no mesh, the old mesh stays but the UI model still gets the new
        // corners.
        if (planeVertices != null) {
            Mesh mesh = uiModelFactory.createMesh(planeVertices, null);
            if (mesh != null) {
                sectionPlane.setMesh(mesh);
            }
            uiModel.setSectionPlane(setup, new Point3d[] {
                                                            new Point3d(planeVertices[0], planeVertices[1], planeVertices[2]),
                                                            new Point3d(planeVertices[3], planeVertices[4], planeVertices[5]),
                                                            new Point3d(planeVertices[6], planeVertices[7], planeVertices[8]),
                                                            new Point3d(planeVertices[9], planeVertices[10], planeVertices[11]) });
        }
    }

    /**
     * 2.0 in 3D view, 4.0 in slice view.
     */
    private double getSectionPlaneMinTopDistance() {
        double minDistance = SECTION_PLANE_MIN_TOP_DISTANCE;
        if (isSliceView()) {
            // in slice view we do not want the visible slice to be just a thin, small rectangle
            // therefore we artificially increase the minimum top distance so that we have some
            // larger area visible
            minDistance = minDistance + 2.0;
        }
        return minDistance;
    }

    /**
     * ARRAY and CLUSTER get 5.0 behind the setup, every other type 2.0.
     */
    private double getSectionPlaneBackDistance(SpeakerSetup setup) {
        switch (setup.getType()) {
            case ARRAY:
                return SECTION_PLANE_BACK_DISTANCE_LA;
            case CLUSTER:
                return SECTION_PLANE_BACK_DISTANCE_CL;
            default:
                return SECTION_PLANE_BACK_DISTANCE_LS;
        }
    }

    /**
     * Returns the other members of the setup's symmetry group, without duplicates and limited to
     * setups still in the sound system. A null setup or a setup without a group gives the
     * immutable empty list, so callers must copy it before adding to it.
     */
    private List<SpeakerSetup> getSymmetrySetups(SpeakerSetup setup) {
        List<SpeakerSetup> result = Collections.emptyList();
        if (setup != null) {
            SymmetryGroup symGroup = symmetryService.findSymmetryBySpeaker(setup);
            if (symGroup != null) {
                result = (List)symGroup.getRelatedSpeakerList().stream()
                        .distinct()
                        .filter(st -> !st.equals(setup))
                        .filter(st -> soundSystem.getSpeakerSetups().contains(st))
                        .collect(Collectors.toList());
            }
        }
        return result;
    }

    /**
     * Only registers for property events. Geometry is built later on the setup's "initialised" or
     * "rearranged" event.
     */
    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        // add entity change listener to newly added setups
        AbstractEntity entity = (AbstractEntity) args.getEntity();
        if (entity instanceof SpeakerSetup) {
            SpeakerSetup setup = (SpeakerSetup)args.getEntity();
            setup.addEntityChangedListener(this);
        }
    }

    /**
     * Detaches the plane and removes every cylinder and overlay line of the deleted setup. Its
     * entries in the maps and in the plane cache stay.
     */
    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        // remove entity change listener from deleted setups
        AbstractEntity entity = (AbstractEntity) args.getEntity();
        if (entity instanceof SpeakerSetup) {
            SpeakerSetup setup = (SpeakerSetup)args.getEntity();
            setup.removeEntityChangedListener(this);

            // remove deleted setup related section plane and ray lines
            removeSectionPlane(setup);
            removeCabinetRayLines(setup, 0);
            removeCabinetRayLines2D(setup, 0);
        }
    }

    /**
     * Dispatches property changes by source. Setup changes rebuild or re-show geometry.
     * Sound-system changes to "symmetryList" attach or detach this listener on symmetry groups. A
     * group's "relatedSpeakerList" change re-evaluates visibility of all setups, since partners
     * may have changed.
     */
    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        if (args.getSource() instanceof SpeakerSetup) {
            SpeakerSetup setup = (SpeakerSetup)args.getSource();
            switch (args.getPropertyName()) {
                case "initialised": // create ray lines and section plane
                case "rearranged": // modify ray lines and section plane
                    if (setup.isInitialised()) {
                        if (setup.getDeployment() != null) {
                            // Rays must be rebuilt before the plane, because updateSectionPlane
                            // reads the new rays and the bounds they refresh. Visibility changes
                            // only while active, though new cylinders and planes may already be
                            // shown by the active flag checked during creation.
                            updateCabinetRayLines(setup);
                        }
                        updateSectionPlane(setup);
                        if (isActivated()) {
                            updateVisibility(setup);
                        }
                    }
                    break;
                case "disabled":
                    updateVisibility(setup);
                    break;
                default: break;
            }
        } else if (args.getSource() instanceof SoundSystem) {
            switch (args.getPropertyName()) {
                case "symmetryList":
                    // A new value attaches this listener to the added group. Otherwise a present
                    // old value detaches it from the removed group.
                    if (args.getNewValue() != null) {
                        SymmetryGroup symGroup = (SymmetryGroup)args.getNewValue();
                        symGroup.addEntityChangedListener(this);
                    } else if (args.getOldValue() != null) {
                        SymmetryGroup symGroup = (SymmetryGroup)args.getOldValue();
                        symGroup.removeEntityChangedListener(this);
                    }
                    break;
                default: break;
            }
        } else if (args.getSource() instanceof SymmetryGroup) {
            switch (args.getPropertyName()) {
                case "relatedSpeakerList":
                    updateVisibility();
                    break;
                default: break;
            }
        }
    }

    /**
     * Planes are looked up by setup id in the SECTION_PLANES cache, which clear() empties.
     */
    @Override
    protected ObjectsLookupCache getCache() {
        return lookupCachesUIService.findCache(Object3DGroup.SECTION_PLANES);
    }

}
