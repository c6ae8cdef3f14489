/*
 * Provides a modal dialog that rotates the venue about the x, y and z axes and offsets it, with an
 * option to move the speakers and symmetry planes too. Spinners are bound to one Translate and
 * three Rotate objects, and those same objects are attached to the scene groups, so each spinner
 * change is previewed live without touching the model. On OK the preview is detached and the
 * transforms are concatenated into one affine matrix. That matrix is then applied to the venue
 * model, quad faces are refit, and speakers and planes are optionally relocated. Finally the sound
 * pressure data is invalidated and the renderers are refreshed. After OK, getQuadFaceWarning
 * reports any quad faces the refit could not match.
 */
package com.evberen.d3.ui.base.components.dialogs.venue;

import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.services.venue.QuadFaceService;
import com.evberen.d3.ui.base.components.dialogs.base.AbstractD3Dialog;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.base.services.SymmetryUIService;
import com.evberen.d3.ui.base.services.speakersetup.base.SpeakerSetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.utils.SpeakerUIServiceFactory;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Named;

public class VenueOrientationDialog extends AbstractD3Dialog<Void> {

    private ControlsFactoryUIService controlsFactory;

    /**
     * These transform objects are shared by the preview groups and the final matrix built on OK.
     * They are created in createContent, so they are null until that method has run.
     */
    private Rotate xRotate;
    private Rotate yRotate;
    private Rotate zRotate;
    private Translate offset;

    private CheckBox alsoMoveSpeakersCheckbox;

    /**
     * A face is reported as rolled only when the refit moves it strictly more than this distance.
     */
    private static final double QUAD_REFIT_TOLERANCE = 0.001;

    /**
     * Stays empty until OK is pressed, and each OK replaces the list; getQuadFaceWarning reads it.
     */
    private List<QuadFace> rolledFaces = new ArrayList<>();

    @Inject
    public VenueOrientationDialog(
        @Named("primaryStage") Stage primaryStage,
        ControlsFactoryUIService controlsFactory,
        ProjectModelService modelService,
        SceneManagerUIService sceneUiService,
        RendererManagerService rendererService,
        SPLService splService,
        SpeakerUIServiceFactory speakerServiceFactory,
        SymmetryUIService symmetryUIService,
        QuadFaceService quadFaceService) throws Exception {

        super(primaryStage,
            "com/martinaudio/d3/ui/base/components/dialogs/venue/VenueOrientationDialog",
            "com/evberen/d3/ui/base/components/dialogs/venue/VenueOrientationDialog.css");

        this.controlsFactory = controlsFactory;

        setTitle(getBundle().getString("venueOrientationDialog.title.text"));
        setHeaderText(getBundle().getString("venueOrientationDialog.header.text"));
        initStyle(StageStyle.DECORATED);
        initModality(Modality.APPLICATION_MODAL);
        setResizable(false);

        // createContent creates the transform fields, so it must run before they are attached to
        // the scene groups below.
        Pane content = createContent();
        getDialogPane().setContent(content);

        Group rootFxGroup = sceneUiService.findFxGroup(Object3DGroup.VENUE_SHELL);
        // JavaFX applies the last transform in the list to a point first, so here z, then y, then
        // x rotate and the offset is added last. The Affine built on OK concatenates the
        // transforms in the same order, so the model ends up where the preview showed it.
        rootFxGroup.getTransforms().addAll(offset, xRotate, yRotate, zRotate);

        Group soundSystemFxGroup = sceneUiService.findFxGroup(Object3DGroup.SOUND_SYSTEM);
        // The listener adds or removes the very same transform instances, so the speakers move in
        // step with the venue while the box is ticked.
        alsoMoveSpeakersCheckbox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, wasOn, isOn) -> {
            // When there is no sound system group, the checkbox still decides at OK whether the
            // speakers move in the model; only the preview is skipped.
            if (soundSystemFxGroup == null) return;
            if (isOn) {
                soundSystemFxGroup.getTransforms().addAll(offset, xRotate, yRotate, zRotate);
            } else {
                soundSystemFxGroup.getTransforms().removeAll(offset, xRotate, yRotate, zRotate);
            }
        });

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        okButton.setOnAction(event -> {
            // Detaching the preview first keeps the venue from being shown transformed twice once
            // the model itself has moved.
            rootFxGroup.getTransforms().removeAll(offset, xRotate, yRotate, zRotate);
            if (soundSystemFxGroup != null) {
                soundSystemFxGroup.getTransforms().removeAll(offset, xRotate, yRotate, zRotate);
            }

            // apply transform as an affine matrix to whole venue
            Transform transform = new Affine(offset)
                .createConcatenation(xRotate)
                .createConcatenation(yRotate)
                .createConcatenation(zRotate);

            modelService.getVenueShell().getRoot().apply(transform);
            // The refit runs on vertices that have already moved, so it must come after apply().
            rolledFaces = refitQuadFaces(modelService, quadFaceService, transform);

            if (alsoMoveSpeakersCheckbox.isSelected()) {
                // Only the z rotation changes headings, with the sign reversed; x and y rotations
                // move positions but leave turns alone. For example, a z spinner at 30 and a
                // speaker turn of 10 give a new turn of -20.
                double turnDelta = -zRotate.getAngle();

                // symmetry planes
                for (SymmetryPlane plane : symmetryUIService.getSymmetryPlanes()) {
                    // Planes are transformed from height 0 and only their new x and y are kept, so
                    // the z offset and any height a tilt would add are dropped.
                    Point3D newStart = transform.transform(plane.getStartPointX(), plane.getStartPointY(), 0);
                    symmetryUIService.changeStartPosition(plane, newStart.getX(), newStart.getY());

                    if (turnDelta != 0) {
                        symmetryUIService.changeDirection(plane, plane.getDirection() + turnDelta);
                    }
                }

                // speakers, skipping mirrored ones
                for (SpeakerSetup setup : modelService.getSoundSystem().getSpeakerSetups()) {
                    // Mirrored setups are not moved or turned in this loop.
                    if (symmetryUIService.isMirror(setup)) continue;

                    Point oldPos = setup.getPosition();
                    Point3D newPos = transform.transform(oldPos.getX(), oldPos.getY(), oldPos.getZ());

                    // Relocating and turning go through the service for the setup's type rather
                    // than by changing the setup directly.
                    SpeakerSetupUIService setupService = speakerServiceFactory.create(setup.getType());
                    setupService.relocate(setup, new Point(newPos.getX(), newPos.getY(), newPos.getZ()));

                    if (turnDelta != 0) {
                        setupService.turn(setup, setup.getTurn() + turnDelta);
                    }
                }
            }

            // Runs whether or not the speakers moved, because the venue geometry changed in every
            // case.
            splService.invalidateReceiverPoints();
            rendererService.refreshRenderers();
        });

        // Cancel, like closing the window, only takes the preview off the scene; the model is never
        // touched. After OK the preview is already off, so this removes nothing.
        setOnHidden(event -> {
            rootFxGroup.getTransforms().removeAll(offset, xRotate, yRotate, zRotate);
            if (soundSystemFxGroup != null) {
                soundSystemFxGroup.getTransforms().removeAll(offset, xRotate, yRotate, zRotate);
            }
        });
    }

    /**
     * Walks every child of the venue root and refits each QuadFace to its transformed vertices,
     * collecting the faces whose refit moved them beyond the tolerance. It returns a new list,
     * which is empty for an identity transform.
     */
    private List<QuadFace> refitQuadFaces(ProjectModelService modelService, QuadFaceService quadFaceService, Transform transform) {
        List<QuadFace> rolledFaces = new ArrayList<>();

        // With all spinners at 0 the transform is the identity, so no face is refit and no warning
        // results.
        if (transform.isIdentity()) return rolledFaces; // nothing has actually changed

        modelService.getVenueShell().getRoot().visitChildren(entity -> {
            if (entity instanceof QuadFace quadFace) {
                double distanceMoved = quadFaceService.refitParametersToVertices(quadFace);

                if (distanceMoved > QUAD_REFIT_TOLERANCE) {
                    rolledFaces.add(quadFace);
                }
            }
        });

        return rolledFaces;
    }

    /**
     * Returns null when no face rolled, otherwise a two-paragraph message that names the faces
     * joined by ", ".
     */
    public String getQuadFaceWarning() {
        if (rolledFaces.isEmpty()) return null;

        String names = rolledFaces.stream()
            .map(AbstractVenueEntity::getName)
            .collect(Collectors.joining(", "));

        // With one face the text reads "Quad face A could not follow…"; with two faces it lists
        // them after the colon, as in "…exactly: A, B".
        String subject = rolledFaces.size() == 1
            ? "Quad face " + names + " could not follow this rotation exactly"
            : "These quad faces could not follow this rotation exactly: " + names;

        return subject + "." + System.lineSeparator() + System.lineSeparator()
            + "A quad face is always level across its width, so it cannot be tilted "
            + "sideways. The closest shape has been used instead.";
    }

    private Pane createContent() {
        GridPane layout = new GridPane();
        layout.getStyleClass().add("root-layout");
        layout.setHgap(5);
        layout.setVgap(5);

        // Four columns are used: a left-aligned row label, then centred x, y and z columns that
        // match the header labels in row 0.
        ColumnConstraints cc = new ColumnConstraints();
        cc.setHalignment(HPos.LEFT);
        layout.getColumnConstraints().add(cc);

        cc = new ColumnConstraints();
        cc.setHalignment(HPos.CENTER);
        layout.getColumnConstraints().add(cc);

        cc = new ColumnConstraints();
        cc.setHalignment(HPos.CENTER);
        layout.getColumnConstraints().add(cc);

        cc = new ColumnConstraints();
        cc.setHalignment(HPos.CENTER);
        layout.getColumnConstraints().add(cc);

        layout.add(new Label("x"), 1, 0);
        layout.add(new Label("y"), 2, 0);
        layout.add(new Label("z"), 3, 0);

        // rotation row
        layout.add(new Label("Rotation"), 0, 1);

        UnitsSpinner xRotationSpinner = controlsFactory.createAngleSpinner(-180, 180, 0, 90);
        layout.add(xRotationSpinner, 1, 1);
        // Rotate(angle, axis) pivots about the origin. Binding the angle to the spinner keeps the
        // live preview in step with each change.
        this.xRotate = new Rotate(0, Rotate.X_AXIS);
        this.xRotate.angleProperty().bind(xRotationSpinner.valueProperty());

        UnitsSpinner yRotationSpinner = controlsFactory.createAngleSpinner(-180, 180, 0, 90);
        layout.add(yRotationSpinner, 2, 1);
        this.yRotate = new Rotate(0, Rotate.Y_AXIS);
        this.yRotate.angleProperty().bind(yRotationSpinner.valueProperty());

        UnitsSpinner zRotationSpinner = controlsFactory.createAngleSpinner(-180, 180, 0, 90);
        layout.add(zRotationSpinner, 3, 1);
        this.zRotate = new Rotate(0, Rotate.Z_AXIS);
        this.zRotate.angleProperty().bind(zRotationSpinner.valueProperty());

        // offset row
        layout.add(new Label("Offset"), 0, 2);

        // Each offset spinner is limited to -1000 through 1000 with a step of 1, and the offset
        // starts at the spinner's value through the bindings below.
        UnitsSpinner xOffsetSpinner = controlsFactory.createLengthSpinnerHorizontal();
        xOffsetSpinner.setMinValue(-1000);
        xOffsetSpinner.setMaxValue(1000);
        xOffsetSpinner.setAmountToStepBy(1);
        layout.add(xOffsetSpinner, 1, 2);

        UnitsSpinner yOffsetSpinner = controlsFactory.createLengthSpinnerHorizontal();
        yOffsetSpinner.setMinValue(-1000);
        yOffsetSpinner.setMaxValue(1000);
        yOffsetSpinner.setAmountToStepBy(1);
        layout.add(yOffsetSpinner, 2, 2);

        UnitsSpinner zOffsetSpinner = controlsFactory.createLengthSpinnerHorizontal();
        zOffsetSpinner.setMinValue(-1000);
        zOffsetSpinner.setMaxValue(1000);
        zOffsetSpinner.setAmountToStepBy(1);
        layout.add(zOffsetSpinner, 3, 2);

        this.offset = new Translate();
        this.offset.xProperty().bind(xOffsetSpinner.valueProperty());
        this.offset.yProperty().bind(yOffsetSpinner.valueProperty());
        this.offset.zProperty().bind(zOffsetSpinner.valueProperty());

        // also move speakers?
        this.alsoMoveSpeakersCheckbox = new CheckBox("Also move speakers");
        // Starts unticked, so the sound system is left alone unless the user opts in, and the
        // listener fires only when the state changes.
        this.alsoMoveSpeakersCheckbox.setSelected(false);
        // Spans all four columns in one row, below the offset row.
        layout.add(alsoMoveSpeakersCheckbox, 0, 3, 4, 1);

        return layout;
    }

}
