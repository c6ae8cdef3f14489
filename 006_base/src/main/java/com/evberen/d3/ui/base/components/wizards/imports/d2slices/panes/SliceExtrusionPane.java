/*
 * Builds 3D venue faces from the edges of a 2D slice chosen earlier in a wizard. Each selected
 * edge is either extruded up and down along the Y axis or swept in segments around a pivot. The
 * slice pane reports edge selection, and for each selected edge this pane keeps a line, two
 * extrusion rectangles and a set of rotation quads in separate groups. Every such node is tagged
 * with the edge's ShellPart as user data, so later spinner changes can find and rebuild it. The
 * chosen tab sets the edit mode, which decides both what the viewer shows and which faces
 * onExitingPage writes to the wizard settings. postInjectInit must run after injection, and
 * onEnteringPage before onExitingPage, because the latter uses the wizard stored by the former.
 */
package com.evberen.d3.ui.base.components.wizards.imports.d2slices.panes;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.javafx.utils.FxmlLoaderUtils;
import com.evberen.common.javafx.utils.GeometryMath;
import com.evberen.common.javafx.wizard.Wizard;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Array;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.components.d2.d2slicepane.D2SlicePane;
import com.evberen.d3.ui.base.components.d2.d2slicepane.model.Marker;
import com.evberen.d3.ui.base.components.d2.d2slicepane.model.ShellPart;
import com.evberen.d3.ui.base.components.d3viewer.EditViewer;
import com.evberen.d3.ui.base.components.d3viewer.ViewToolbar;
import com.evberen.d3.ui.base.components.toolbar.Toolbar;
import com.evberen.d3.ui.base.components.wizards.base.panes.AbstractD3Pane;
import com.evberen.d3.ui.base.services.utils.Fx3DFactoryService;
import com.evberen.d3.ui.base.utils.MeshUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableFloatArray;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state: selectedEdges lists the edges in selection order, and the line and face groups
 * hold one node per edge (one per segment for rotation); the selection listener and the spinner
 * listeners keep the list and the groups in step.
 */
public class SliceExtrusionPane extends AbstractD3Pane implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SliceExtrusionPane.class);

    /**
     * Settings key under which onExitingPage stores whether the venue import checkbox was checked.
     */
    public static final String IMPORT_VENUE_KEY = "importVenue";

    @FXML
    private TabPane editFormsTabPane;

    @FXML
    private D2SlicePane selectedSlicePane;

    @FXML
    private EditViewer viewer;

    @FXML
    private CheckBox importVenueCheckBox;

    @FXML
    private CheckBox importArrayCheckBox;

    @FXML
    private AnchorPane viewerPane;

    @FXML
    private HBox arrayTypeLayout;

    @FXML
    private ComboBox<String> arrayTypeChooser;

    @FXML
    private Label arrayTypeHintLabel;

    // extrusion
    @FXML
    private UnitsSpinner extrusionRightSpinner;

    @FXML
    private UnitsSpinner extrusionLeftSpinner;

    @FXML
    private ToggleButton symmetricalExtrusionButton;

    // rotation
    @FXML
    private UnitsSpinner rotationCenterOffsetSpinner;

    @FXML
    private UnitsSpinner angleRightSpinner;

    @FXML
    private UnitsSpinner angleLeftSpinner;

    @FXML
    private IntSpinner segmentsRightSpinner;

    @FXML
    private IntSpinner segmentsLeftSpinner;

    @FXML
    private ToggleButton symmetricalRotationButton;

    private Wizard wizard;

    private D2Slice selectedSlice;

    /**
     * Set by the tab listener and at initialization; onExitingPage exports the rotation faces in
     * ROTATION mode and both extrusion groups in EXTRUSION mode.
     */
    private SliceExtrusionPane.EditMode editMode;

    /**
     * True from onEnteringPage until the first framing with a non-zero viewer size, which then
     * uses the isometric view point instead of the centered one.
     */
    private boolean awaitingInitialFraming;

    private Group edgesGroup;
    /**
     * Each ShellPart stands for an edge running from its own point to the point of the part that
     * findNextShellPart returns. The rotation meshes and the rotation pivot are rebuilt from this
     * list.
     */
    private List<ShellPart> selectedEdges = new ArrayList<>();

    private Group extrusionLeftFacesGroup;
    private Group extrusionRightFacesGroup;
    /**
     * Hold the current left and right extrusion offsets in Y only: left is +value and right is
     * -value. updateAllMeshes applies them to each edge's start and end points.
     */
    private Translate translateLeft;
    private Translate translateRight;

    /**
     * Rebuilt from scratch by recreateAllRotationMeshes; it holds segmentsLeft + segmentsRight
     * quads per selected edge.
     */
    private Group rotationFacesGroup;

    @Inject
    private Fx3DFactoryService fx3DFactoryService;

    @Inject
    private Injector injector;

    @Inject
    private DeviceLibraryService deviceLibraryService;

    private enum EditMode {
        EXTRUSION,
        ROTATION
    }

    /**
     * The groups and translates are created before the FXML load so they already exist when
     * FXML-driven initialization adds them to the viewer and registers listeners that use them.
     */
    public SliceExtrusionPane(
            FXMLLoader fxmlLoader,
            ResourceBundle bundle,
            String stylesheet) throws IOException {

        super(bundle, stylesheet);

        // initialize variables
        edgesGroup = new Group();

        extrusionLeftFacesGroup = new Group();
        extrusionRightFacesGroup = new Group();

        rotationFacesGroup = new Group();
        translateLeft = new Translate();
        translateRight = new Translate();

        FxmlLoaderUtils.loadFxml(fxmlLoader, "SliceExtrusionPane.fxml", this, getBundle());

        setHeaderText(getBundle().getString("sliceextrusionpane.header.text"));

        // Tabs carry "EXTRUSION" or "ROTATION" as user data. Switching tabs replaces the viewer's
        // scene groups so only the current mode's faces are shown, while the edge lines stay in
        // both modes. A tab with any other user data leaves the mode and the scene unchanged.
        editFormsTabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.getUserData().equals("EXTRUSION")) {
                editMode = EditMode.EXTRUSION;
                ObservableList<Group> groupList = viewer.getModel().getSceneGroupList();
                groupList.clear();

                groupList.addAll(edgesGroup, extrusionLeftFacesGroup, extrusionRightFacesGroup);
            } else if (newValue.getUserData().equals("ROTATION")) {
                editMode = EditMode.ROTATION;
                ObservableList<Group> groupList = viewer.getModel().getSceneGroupList();
                groupList.clear();

                groupList.addAll(edgesGroup, rotationFacesGroup);
            }
        });


        // On selection, the edge runs from this part's point to the next part's point. Example:
        // slice edge (0, 0) to (100, 0) becomes 3D (0, 0, 0) to (100, 0, 0). With left extrusion
        // 10 the left rectangle's far corners sit at Y = 10, and with right extrusion 10 the right
        // rectangle's sit at Y = -10.
        selectedSlicePane.addSliceEdgeSelectionListener(shellPart-> {
            if (shellPart.isSelected()) {
                ShellPart nextShellPart = selectedSlicePane.findNextShellPart(shellPart);

                Point2D edgeStartPoint = shellPart.getPoint();
                Point2D edgeEndPoint = nextShellPart.getPoint();

                Point3D startPoint = convert2DTo3D(edgeStartPoint);
                Point3D endPoint = convert2DTo3D(edgeEndPoint);

                Cylinder fxLine = fx3DFactoryService.createLine(startPoint, endPoint);
                fxLine.setUserData(shellPart);
                edgesGroup.getChildren().add(fxLine);

                // The left rectangle's corners are passed as start, start+offset, end+offset, end,
                // so the offset corners are vertices 1 and 2, the indices the left spinner
                // listener later rewrites.
                Point3D defaultExtrusionLeftVector = new Point3D(0, extrusionLeftSpinner.getValue(), 0);
                Point3D startL = startPoint.add(defaultExtrusionLeftVector);
                Point3D endL = endPoint.add(defaultExtrusionLeftVector);
                MeshView fxLeftRect = createMeshView(startPoint, startL, endL, endPoint);
                fxLeftRect.setCullFace(CullFace.NONE);
                fxLeftRect.setUserData(shellPart);
                extrusionLeftFacesGroup.getChildren().add(fxLeftRect);

                // The right rectangle's corners are start-offset, start, end, end-offset, which
                // puts the offset corners at vertices 0 and 3, the indices the right spinner
                // listener rewrites.
                Point3D defaultExtrusionRightVector = new Point3D(0, extrusionRightSpinner.getValue(), 0);
                Point3D startR = startPoint.subtract(defaultExtrusionRightVector);
                Point3D endR = endPoint.subtract(defaultExtrusionRightVector);
                MeshView fxRightRect = createMeshView(startR, startPoint, endPoint, endR);
                fxRightRect.setCullFace(CullFace.NONE);
                fxRightRect.setUserData(shellPart);
                extrusionRightFacesGroup.getChildren().add(fxRightRect);

                selectedEdges.add(shellPart);

                // Rotation quads depend on every selected edge through the shared pivot, so all of
                // them are rebuilt rather than only this edge's.
                recreateAllRotationMeshes();
            } else {
                // Deselection removes the line and both extrusion rectangles matched by ShellPart
                // user data; nodes that are not found are skipped.
                selectedEdges.remove(shellPart);
                Cylinder toRemove = findEdgeLine(shellPart);
                if (toRemove != null) {
                    edgesGroup.getChildren().remove(toRemove);
                }

                MeshView fxLeftRect = findRectangle(extrusionLeftFacesGroup, shellPart);
                if (fxLeftRect != null) {
                    extrusionLeftFacesGroup.getChildren().remove(fxLeftRect);
                }

                MeshView fxRightRect = findRectangle(extrusionRightFacesGroup, shellPart);
                if (fxRightRect != null) {
                    extrusionRightFacesGroup.getChildren().remove(fxRightRect);
                }

                recreateAllRotationMeshes();
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Defaults are set before the listeners are attached, so setting them does not trigger
        // mesh updates.
        extrusionLeftSpinner.getDoubleValueFactory().setValue(10.0);
        extrusionRightSpinner.getDoubleValueFactory().setValue(10.0);

        // A left change moves the left rectangles' offset corners (vertices 1 and 2). In
        // symmetrical mode it also copies the value to the right spinner and moves the right
        // corners (vertices 0 and 3) by the negated value. When that changes the right spinner's
        // value, the right spinner's own listener repeats the same update.
        extrusionLeftSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            translateLeft.setY(newValue);

            if (symmetricalExtrusionButton.isSelected()) {
                extrusionRightSpinner.getDoubleValueFactory().setValue(newValue);
                translateRight.setY(-newValue);
                updateAllMeshes(extrusionRightFacesGroup, translateRight, 0, 3);
            }

            updateAllMeshes(extrusionLeftFacesGroup, translateLeft, 1, 2);
        });

        extrusionRightSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            translateRight.setY(-newValue);
            updateAllMeshes(extrusionRightFacesGroup, translateRight, 0, 3);
        });

        // While symmetrical mode is on, the right spinner is disabled and follows the left one.
        // Toggling in either direction copies the left value to the right spinner and reapplies
        // the right offset.
        extrusionRightSpinner.disableProperty().bind(symmetricalExtrusionButton.selectedProperty());
        symmetricalExtrusionButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            Double value = extrusionLeftSpinner.getDoubleValueFactory().getValue();

            extrusionRightSpinner.getDoubleValueFactory().setValue(value);

            translateRight.setY(-value);
            updateAllMeshes(extrusionRightFacesGroup, translateRight, 0, 3);
        });

        // Every angle, segment-count and pivot-offset change ends in a full rebuild of the
        // rotation quads.
        ChangeListener<Integer> segmentsListener = (observable, oldValue, newValue) -> {
            refreshRotationUI();
        };

        ChangeListener<Double> angleListener = (observable, oldValue, newValue) -> {
            refreshRotationUI();
        };

        segmentsLeftSpinner.getValueFactory().setValue(5);
        segmentsLeftSpinner.valueProperty().addListener(segmentsListener);

        segmentsRightSpinner.getValueFactory().setValue(5);
        segmentsRightSpinner.valueProperty().addListener(segmentsListener);

        angleLeftSpinner.getDoubleValueFactory().setValue(45.0);
        angleLeftSpinner.valueProperty().addListener(angleListener);

        angleRightSpinner.getDoubleValueFactory().setValue(45.0);
        angleRightSpinner.valueProperty().addListener(angleListener);

        // Default offset:
        rotationCenterOffsetSpinner.getDoubleValueFactory().setValue(15.0);
        // The pivot offset shares the angle listener, because moving the pivot changes every quad.
        rotationCenterOffsetSpinner.valueProperty().addListener(angleListener);

        // In symmetrical rotation mode the right angle and segment spinners are disabled, and
        // refreshRotationUI copies the left values into them.
        symmetricalRotationButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            segmentsRightSpinner.setDisable(newValue);
            angleRightSpinner.setDisable(newValue);

            refreshRotationUI();
        });

        // The mode and scene groups are set here directly, so the first tab's state does not
        // depend on the tab listener having been registered.
        editFormsTabPane.getSelectionModel().selectFirst();
        editMode = EditMode.EXTRUSION;
        // show the extrusion groups for the initially selected tab
        ObservableList<Group> groupList = viewer.getModel().getSceneGroupList();
        groupList.addAll(edgesGroup, extrusionLeftFacesGroup, extrusionRightFacesGroup);
    }

    /**
     * Must run after field injection, because it reads deviceLibraryService and injector. It binds
     * the array and venue controls and overlays the view toolbar on the viewer.
     */
    public void postInjectInit() {
        // Array type options
        arrayTypeChooser.getItems().setAll(deviceLibraryService.getD2SelectableArrayIds());
        arrayTypeChooser.disableProperty().bind(importArrayCheckBox.selectedProperty().not());
        // The hint is shown, and takes layout space, only while no array type is chosen and the
        // array row is visible.
        BooleanBinding needsArrayType = arrayTypeChooser.valueProperty().isNull()
                .and(arrayTypeLayout.visibleProperty());
        arrayTypeHintLabel.visibleProperty().bind(needsArrayType);
        arrayTypeHintLabel.managedProperty().bind(needsArrayType);

        // With venue import unchecked, neither the edges nor the edit tabs can be used.
        BooleanBinding venueNotImported = importVenueCheckBox.selectedProperty().not();
        // slice edge selection is disabled while venue import is unchecked
        selectedSlicePane.disableProperty().bind(venueNotImported);

        editFormsTabPane.disableProperty().bind(venueNotImported);

        importVenueCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
           refreshPageValidity();
        });

        importArrayCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // arrayType choice disabled automatically by the binding above
            refreshPageValidity();
        });

        // Sets the initial validity before any checkbox is toggled.
        refreshPageValidity();

        // frame the venue once the viewer has a size
        viewer.widthProperty().addListener((observable, oldValue, newValue) -> {
            // fitVenueInViewer returns early while either dimension is zero, so framing happens on
            // the first resize that gives the viewer a positive size.
            fitVenueInViewer();
        });
        viewer.heightProperty().addListener((observable, oldValue, newValue) -> {
            fitVenueInViewer();
        });

        // The viewer fills the anchor pane on all sides.
        AnchorPane.setTopAnchor(viewer, 0.0);
        AnchorPane.setBottomAnchor(viewer, 0.0);
        AnchorPane.setLeftAnchor(viewer, 0.0);
        AnchorPane.setRightAnchor(viewer, 0.0);

        // overlay a local view toolbar on top of the viewer
        ViewToolbar viewToolbar = injector.getInstance(ViewToolbar.class);
        // The toolbar gets the basic buttons with a local action scope and is bound to this pane's
        // viewer.
        viewToolbar.initControls(viewer, Toolbar.ButtonsMode.BASIC, ViewToolbar.ActionScope.LOCAL);
        StackPane centerPane = new StackPane(viewToolbar);
        centerPane.setMaxWidth(Double.MAX_VALUE);

        viewerPane.getChildren().add(centerPane);
        // Inset 10 px from the top, left and right, the toolbar floats over the viewer.
        AnchorPane.setTopAnchor(centerPane, 10.);
        AnchorPane.setLeftAnchor(centerPane, 10.);
        AnchorPane.setRightAnchor(centerPane, 10.);
    }

    /**
     * In symmetrical mode this copies the left angle and segment count into the right spinners,
     * then rebuilds. Setting a right spinner to a new value fires its listener, which re-enters
     * this method before the outer rebuild also runs.
     */
    private void refreshRotationUI() {
        if (symmetricalRotationButton.isSelected()) {
            double leftAngle = angleLeftSpinner.getValue();
            
            angleRightSpinner.getDoubleValueFactory().setValue(leftAngle);
            
            int leftSegments = segmentsLeftSpinner.getValue();
            segmentsRightSpinner.getValueFactory().setValue(leftSegments);
        }

        recreateAllRotationMeshes();
    }

    /**
     * Clears all rotation quads and regenerates them from selectedEdges using the current spinner
     * values. With no selected edges the group is only emptied.
     */
    private void recreateAllRotationMeshes() {
        rotationFacesGroup.getChildren().clear();

        double leftAngle = angleLeftSpinner.getValue();
        int leftSegments = segmentsLeftSpinner.getValue();

        double rightAngle = angleRightSpinner.getValue();
        int rightSegments = segmentsRightSpinner.getValue();

        for (ShellPart edge : selectedEdges) {
            createLeftRotation(edge, leftSegments, leftAngle);

            createRightRotation(edge, rightSegments, rightAngle);
        }
    }

    /**
     * Sweeps the edge through positive angles about an axis through the pivot. Rotate's
     * four-argument constructor uses the Z axis, so points (x, 0, z) turn in the X-Y plane and
     * keep their Z. Example: angle 45 with 5 segments gives 9 degree steps and quads for 0-9,
     * 9-18, ..., 36-45 degrees.
     */
    private void createRightRotation(ShellPart edge, int segmentsCount, double angle) {
        double segmentAngle = angle / segmentsCount;

        Point2D edgeStartPoint = edge.getPoint();
        Point2D edgeEndPoint = selectedSlicePane.findNextShellPart(edge).getPoint();

        Point3D startPoint = convert2DTo3D(edgeStartPoint);
        Point3D endPoint = convert2DTo3D(edgeEndPoint);

        Point3D rotationPivot = getRotationPivot();

        Rotate rotate = new Rotate(0, rotationPivot.getX(), rotationPivot.getY(), rotationPivot.getZ());
        Rotate rotateNext = new Rotate(0, rotationPivot.getX(), rotationPivot.getY(), rotationPivot.getZ());

        // Each quad joins the edge at step i to the edge at step i + 1. With zero segments the
        // loop does not run and no quads are made.
        for (int i = 0; i < segmentsCount; i++) {
            double rotationAngle = segmentAngle * i;
            double nextRotationAngle = segmentAngle * (i + 1);

            rotate.setAngle(rotationAngle);
            rotateNext.setAngle(nextRotationAngle);

            Point3D a1 = rotate.transform(startPoint);
            Point3D a2 = rotateNext.transform(startPoint);
            Point3D b1 = rotate.transform(endPoint);
            Point3D b2 = rotateNext.transform(endPoint);

            // Corners are passed in the order start, next start, next end, end.
            MeshView fxRightRect = createMeshView(a1, a2, b2, b1);
            fxRightRect.setUserData(edge);
            rotationFacesGroup.getChildren().add(fxRightRect);
        }
    }

    /**
     * Mirror of createRightRotation that negates the angles, so the sweep goes the other way. The
     * vertex order is start, end, next end, next start, reversed from the right side.
     */
    private void createLeftRotation(ShellPart edge, int segmentsCount, double angle) {
        double segmentAngle = angle / segmentsCount;

        Point2D edgeStartPoint = edge.getPoint();
        Point2D edgeEndPoint = selectedSlicePane.findNextShellPart(edge).getPoint();

        Point3D startPoint = convert2DTo3D(edgeStartPoint);
        Point3D endPoint = convert2DTo3D(edgeEndPoint);

        Point3D rotationPivot = getRotationPivot();

        Rotate rotate = new Rotate(0, rotationPivot.getX(), rotationPivot.getY(), rotationPivot.getZ());
        Rotate rotateNext = new Rotate(0, rotationPivot.getX(), rotationPivot.getY(), rotationPivot.getZ());

        for (int i = 0; i < segmentsCount; i++) {
            double rotationAngle = -segmentAngle * i;
            double nextRotationAngle = -segmentAngle * (i + 1);

            rotate.setAngle(rotationAngle);
            rotateNext.setAngle(nextRotationAngle);

            Point3D a1 = rotate.transform(startPoint);
            Point3D a2 = rotateNext.transform(startPoint);
            Point3D b1 = rotate.transform(endPoint);
            Point3D b2 = rotateNext.transform(endPoint);

            MeshView fxRightRect = createMeshView(a1, b1, b2, a2);
            fxRightRect.setUserData(edge);
            rotationFacesGroup.getChildren().add(fxRightRect);
        }
    }

    // rotation center model to real 3d
    private Point3D getRotationPivot() {
        // The pivot lies on the X axis, offset from the smallest X among the selected edge points
        // by the spinner value. Example: smallest X 20 and offset 15 give the pivot (5, 0, 0).
        Point3D closest = findClosestZero();
        if (closest != null) {
            Double value = rotationCenterOffsetSpinner.getValue();
            return new Point3D(closest.getX() - value, 0, 0);
        } else {
            return new Point3D(0, 0, 0);
        }
    }

    // return real 3d point
    private Point3D findClosestZero() {
        // Collects both end points of every selected edge, so shared points appear twice; only the
        // point with the minimum X is used.
        List<Point2D> points = new ArrayList<>();
        for (ShellPart edge : selectedEdges) {
            Point2D edgeStartPoint = edge.getPoint();
            Point2D edgeEndPoint = selectedSlicePane.findNextShellPart(edge).getPoint();

            points.add(edgeStartPoint);
            points.add(edgeEndPoint);
        }

        Point2D closestPoint = GeometryMath.findMinX(points);

        return convert2DTo3D(closestPoint);
    }

    @Override
    public void onEnteringPage(Wizard wizard) {
        super.onEnteringPage(wizard);
        this.wizard = wizard;

        selectedEdges.clear();
        extrusionRightFacesGroup.getChildren().clear();
        extrusionLeftFacesGroup.getChildren().clear();
        edgesGroup.getChildren().clear();
        rotationFacesGroup.getChildren().clear();

        D2Slice previousSlice = selectedSlice;
        selectedSlice = (D2Slice) wizard.getSettings().get("selectedSlice");
        selectedSlicePane.setSlice(selectedSlice);
        // A different slice object, compared by reference, resets the array type choice;
        // re-entering with the same slice keeps the user's pick.
        refreshArrayTypeControls(previousSlice != selectedSlice);

        ObservableList<ShellPart> children = selectedSlicePane.getModel();
        // Marks every shell part of the loaded slice as selected.
        for(ShellPart child : children) {
            child.setSelected(true);
        }

        // Requests isometric framing. If the viewer has no size yet, the size listeners perform it
        // later.
        awaitingInitialFraming = true;
        fitVenueInViewer();

        refreshPageValidity();
    }

    private void fitVenueInViewer() {
        if (viewer.getWidth() <= 0 || viewer.getHeight() <= 0) {
            return;
        }

        // The first framing after entering the page uses the isometric view; later resizes
        // recenter the view.
        viewer.getModel().setViewPoint(awaitingInitialFraming ? ViewPoint.ISO_X_POSITIVE : ViewPoint.CENTER);

        awaitingInitialFraming = false;
    }

    @Override
    public void onExitingPage(Wizard wizard) {
        // Exports only the faces of the active edit mode: the rotation quads, or the left
        // extrusion rectangles followed by the right ones. It uses the wizard stored in
        // onEnteringPage.
        super.onExitingPage(wizard);
        List<ResultFace> resultVenue = new ArrayList<>();
        if (editMode == EditMode.ROTATION) {
            copyData(resultVenue, rotationFacesGroup);
        } else if (editMode == EditMode.EXTRUSION) {
            copyData(resultVenue, extrusionLeftFacesGroup);
            copyData(resultVenue, extrusionRightFacesGroup);
        }
        ObservableMap<String, Object> settings = this.wizard.getSettings();
        // output vars to the wizard settings
        settings.put("venue", resultVenue);
        settings.put(IMPORT_VENUE_KEY, importVenueCheckBox.isSelected());
        settings.put("importArray", importArrayCheckBox.isSelected());
        // No array library id is stored when array import is unchecked.
        settings.put("selectedArrayLibraryId",
                importArrayCheckBox.isSelected() ? arrayTypeChooser.getValue() : null);
    }

    private void refreshPageValidity() {
        // The page is invalid only when neither venue import nor array import is checked.
        pageInvalidProperty().set(
                !importVenueCheckBox.isSelected() && !importArrayCheckBox.isSelected());
    }

    /** Show the D2 array type row, but only when a slice is present with arrays. Resolves the slice's
     *  box type to a D3 library id; users can override it with the dropdown. */
    private void refreshArrayTypeControls(boolean sliceChanged) {
        // Without a slice, or without an array in it, the array row and checkbox are hidden and
        // cleared, so no array choice carries over.
        D2Array d2Array = selectedSlice == null ? null : selectedSlice.getD2Array();
        boolean hasArray = d2Array != null;
        arrayTypeLayout.setVisible(hasArray);
        arrayTypeLayout.setManaged(hasArray);
        importArrayCheckBox.setVisible(hasArray);
        importArrayCheckBox.setManaged(hasArray);

        if (!hasArray) {
            importArrayCheckBox.setSelected(false);
            arrayTypeChooser.setValue(null);
            return;
        }

        // Only the first box type id of the array is resolved. A null library id sets the hint to
        // the formatted unknown-id message, which the hint binding shows while the chooser stays
        // empty.
        int d2BoxTypeId = d2Array.getBoxTypeId()[0];
        String resolvedLibraryId = deviceLibraryService.findD2LibraryIdMap(d2BoxTypeId);
        arrayTypeHintLabel.setText(resolvedLibraryId != null
                ? ""
                : String.format(getBundle().getString("unknownboxtypeid.label.tooltip"), d2BoxTypeId));

        // Only default the selection when the slice changed; otherwise keep the user's choice.
        if (!sliceChanged) {
            return;
        }

        // This may set null when the id is unresolved, which leaves the chooser empty so the hint
        // appears and the user picks a type.
        arrayTypeChooser.setValue(resolvedLibraryId);
        LOGGER.info("Slice '{}': D2 box type {} -> D3 array type {}",
                selectedSlice.getName(),
                d2BoxTypeId,
                resolvedLibraryId == null ? "UNRESOLVED (awaiting user selection)" : resolvedLibraryId);
    }

    /**
     * Every child of edgesGroup is a Cylinder added by the selection listener, so the cast holds.
     * Returns the first line tagged with this edge, or null.
     */
    private Cylinder findEdgeLine(ShellPart edge) {
        Iterator<Node> iterator = edgesGroup.getChildren().iterator();
        while (iterator.hasNext()) {
            Cylinder fxLine = (Cylinder) iterator.next();

            if (fxLine.getUserData().equals(edge)) {
                return fxLine;
            }
        }

        return null;
    }

    /**
     * Returns the first mesh in the group whose user data equals the part, or null.
     */
    private MeshView findRectangle(Group group, ShellPart part) {
        Iterator<Node> iterator = group.getChildren().iterator();
        while (iterator.hasNext()) {
            Node child = iterator.next();
            if (child.getUserData().equals(part)) {
                return (MeshView) child;
            }
        }

        return null;
    }

    /**
     * For each mesh, recomputes the edge's start and end from its ShellPart and writes them, moved
     * by the transform, into the listed vertices. The k-th index receives sourcePoints[k], so (1,
     * 2) puts start+offset at vertex 1 and end+offset at vertex 2.
     */
    private void updateAllMeshes(Group group, Transform affine, int... pointIndices) {
        Iterator<Node> iterator = group.getChildren().iterator();
        while (iterator.hasNext()) {
            MeshView meshView = (MeshView) iterator.next();

            ShellPart edge = (ShellPart) meshView.getUserData();

            Point2D edgeStartPoint = edge.getPoint();
            Point2D edgeEndPoint = selectedSlicePane.findNextShellPart(edge).getPoint();

            Point3D startPoint = new Point3D(edgeStartPoint.getX(), 0, edgeStartPoint.getY());
            Point3D endPoint = new Point3D(edgeEndPoint.getX(), 0, edgeEndPoint.getY());

            updateMesh(meshView, affine, new Point3D[]{startPoint, endPoint}, pointIndices);
        }
    }

    private void updateMesh(MeshView meshView, Transform affine, Point3D[] sourcePoints, int[] pointIndices) {
        // Points are stored as x, y, z floats, so stepping i by 3 visits vertex i / 3; vertices
        // not in pointIndices are left unchanged. Example: pointIndices (0, 3) rewrites floats 0-2
        // from the start point and floats 9-11 from the end point.
        TriangleMesh mesh = (TriangleMesh) meshView.getMesh();
        ObservableFloatArray points = mesh.getPoints();

        for (int i = 0;i < points.size();i += 3) {
            int mod = i % 3;
            int index = ArrayUtils.indexOf(pointIndices, i / 3);
            if (mod != 0 || index == -1) {
                // ignore
                continue;
            }

            Point3D newPoint = affine.transform(sourcePoints[index]);

            points.set(i, (float) newPoint.getX());
            points.set(i + 1, (float) newPoint.getY());
            points.set(i + 2, (float) newPoint.getZ());
        }
    }

    private Point3D convert2DTo3D(Point2D point2D) {
        // Slice coordinates (x, y) map to (x, 0, y), so the slice lies in the Y = 0 plane; for
        // example, (20, 5) becomes (20, 0, 5).
        return new Point3D(point2D.getX(), 0, point2D.getY());
    }

    private void copyData(List<ResultFace> result, Group group) {
        // Turns each mesh into a ResultFace. The face carries the mesh points after
        // MeshUtils.reverseVertices, plus the marker and offset of the ShellPart stored as user
        // data. Faces are appended in group order.
        Iterator<Node> iterator = group.getChildren().iterator();
        while (iterator.hasNext()) {
            Node node = iterator.next();
            MeshView meshView = (MeshView) node;
            TriangleMesh mesh = (TriangleMesh) meshView.getMesh();
            ObservableFloatArray points = mesh.getPoints();
            float[] pointsArray = points.toArray(new float[points.size()]);

            float[] reversedPointsArrays = MeshUtils.reverseVertices(pointsArray);

            ShellPart shellPart = (ShellPart) node.getUserData();
            Marker marker = shellPart.getMarker();
            double offset = shellPart.getOffset();

            ResultFace face = new ResultFace(reversedPointsArrays, marker, offset);

            result.add(face);
        }
    }

    private MeshView createMeshView(Point3D rightBottom, Point3D leftBottom, Point3D leftTop, Point3D rightTop) {
        // Corners go to createRectangle in the given order, and culling is turned off so both
        // sides of the face stay visible.
        MeshView rectangle = fx3DFactoryService.createRectangle(rightBottom, leftBottom, leftTop, rightTop);
        rectangle.setCullFace(CullFace.NONE);

        return rectangle;
    }

}
