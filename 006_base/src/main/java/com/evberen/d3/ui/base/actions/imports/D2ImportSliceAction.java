/*
 * Imports a D2 slice as a whole. A finished wizard may bring in venue faces, the array, or both,
 * after which renderers are refreshed and the main viewer is set to ISO1 and then fitted. Venue
 * faces are built from the wizard's ResultFace list and checked with the SketchUp face validity
 * test. Each accepted face is attached under the root group and registered in the coverage zone
 * given by its marker. The uniform audience height settings are then derived again from all
 * audience faces. If the main viewer has no size yet, fitting waits until it first gets a positive
 * width.
 */
package com.evberen.d3.ui.base.actions.imports;

import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.common.sketchup.SketchupService;
import com.evberen.common.utils.math.MathUtils;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.coverage.AudienceHeightSettings;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.evberen.d3.ui.base.components.d3viewer.D3Viewer;
import com.evberen.d3.ui.base.components.d3viewer.services.D3ViewerService;
import com.evberen.d3.ui.base.components.wizards.imports.d2slices.D2SliceImportWizard;
import com.evberen.d3.ui.base.components.wizards.imports.d2slices.panes.ResultFace;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.rendering.RendererManagerService;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableMap;
import javafx.scene.control.ButtonBar;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class D2ImportSliceAction extends AbstractD2ImportAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(D2ImportSliceAction.class);

    @Inject
    private VenueShellFactory entityFactory;

    @Inject
    private D3ViewerService d3ViewerService;

    @Inject
    private VenueService venueService;

    @Inject
    private CoverageService coverageService;

    @Inject
    private SketchupService sketchupService;

    @Inject
    private RendererManagerService rendererManagerService;

    @Inject
    private UIModel uiModel;

    @Inject
    private D3UserConfig userConfig;

    public D2ImportSliceAction() {
        super("d2importsliceaction");
    }

    @Override
    public void configure() {
        super.configure();
        setMAFontIcon(MAFont.Glyph.DISPLAY2_ADD, Color.BLACK);
        // Unlike the array import, this action is enabled without an open project, and
        // performAction creates one when needed.
        setDisabled(false);
        setProjectDependentAction(false);
        setSplInvalidAction(true);
    }

    @Override
    public void performAction() {
        D2SliceImportWizard wizard = injector.getInstance(D2SliceImportWizard.class);
        wizard.showAndWait().ifPresent(result -> {
            if (result.getButtonData() == ButtonBar.ButtonData.FINISH) {
                ObservableMap<String, Object> settings = wizard.getSettings();
                // Both flags are unboxed directly from the settings map, so the wizard has to put
                // Boolean values under importVenue and importArray.
                boolean importVenue = (boolean) settings.get("importVenue");
                // A new project is created when none exists. In an existing project the current
                // venue shell is removed only when a venue is imported, so an array-only import
                // keeps the present venue.
                if (!projectService.isProjectCreated()) {
                    projectService.createNewProject();
                } else if (importVenue) {
                    venueService.removeVenueShell();
                }
                if (importVenue) {
                    processVenue(settings);
                }
                boolean importArray = (boolean) settings.get("importArray");
                if (importArray) {
                    processSpeakers(settings);
                }
                // This runs on every Finish, even when neither flag was set and nothing was
                // imported.
                rendererManagerService.refreshRenderers();
                // ISO1 is set right away. zoomMainViewerToFit later switches to CENTER through the
                // FX queue.
                uiModel.getMainViewerModel().setViewPoint(ViewPoint.ISO1);
                zoomMainViewerToFit();
            }
        });
    }

    /**
     * Fits at once when the viewer already has a positive width and height. Otherwise it waits for
     * the first positive width. With no registered viewer it logs a warning and skips fitting.
     */
    private void zoomMainViewerToFit() {
        D3Viewer viewer = d3ViewerService.getViewer();
        if (viewer == null) {
            LOGGER.warn("No main viewer registered - importing without zooming to fit");
            return;
        }
        if (viewer.getWidth() > 0 && viewer.getHeight() > 0) {
            applyMainViewerFit(viewer, "viewer already laid out");
            return;
        }
        LOGGER.info("Main viewer not laid out yet ({} x {}) - deferring zoom to fit until it has a viewport",
                viewer.getWidth(), viewer.getHeight());
        // The listener ignores zero or negative widths and removes itself on the first positive
        // one, so the fit happens once. Only the width is watched, so the height may still be zero
        // when the fit is queued.
        viewer.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldWidth, Number newWidth) {
                if (newWidth.doubleValue() <= 0) {
                    return;
                }
                viewer.widthProperty().removeListener(this);
                applyMainViewerFit(viewer, "first layout of the viewer");
            }
        });
    }

    /**
     * Setting CENTER is posted with Platform.runLater, so it runs on the FX thread after the
     * calling code has returned, following the ISO1 set in performAction.
     */
    private void applyMainViewerFit(D3Viewer viewer, String trigger) {
        Platform.runLater(() -> {
            uiModel.getMainViewerModel().setViewPoint(ViewPoint.CENTER);
            LOGGER.info("Zoomed main viewer to fit after D2 import ({}, viewport {} x {})",
                    trigger, viewer.getWidth(), viewer.getHeight());
        });
    }

    private void processVenue(ObservableMap<String, Object> settings) {
        Group root = venueService.getRootGroup();
        // Expects a List of ResultFace under venue. The unchecked cast is not verified here.
        List<ResultFace> resultFaces = (List<ResultFace>) settings.get("venue");
        for (ResultFace resultFace : resultFaces) {
            Face face = entityFactory.createFace(resultFace.getPoints());
            face.setCreationOrigin(FaceCreationOrigin.DISPLAY_2);
            FaceWrapper faceWrp = new FaceWrapper(face);
            // A face that fails the validity check is skipped completely: it is neither added to
            // the tree nor given a coverage zone.
            if (!sketchupService.isValidFace(faceWrp.toDoubleArray())) {
                continue;
            }
            // Every imported face goes directly under the root group. This import creates no
            // subgroups.
            root.addChild(face);
            // AUDIENCE faces also take the wizard offset as their audience height. STAGE is
            // treated like HARD_AVOID. Any other marker leaves the face in the venue with no
            // coverage zone.
            switch (resultFace.getMarker()) {
                case AUDIENCE:
                    coverageService.addAudienceFace(face);
                    coverageService.setAudienceHeight(face, resultFace.getOffset());
                    break;
                case AVOID:
                    coverageService.addAvoidFace(face);
                    break;
                case HARD_AVOID:
                case STAGE:
                    coverageService.addHardAvoidFace(face);
                    break;
                default:
                    break;
            }
        }
        // Runs once after all faces are added and reads every face that coverage holds in the
        // audience zone, not only the faces added here.
        updateAudienceHeightSettingsFromFaces();
    }

    /**
     * Derives the audience height settings from the stored per-face heights. The set is uniform
     * only if every audience face has exactly the first face's height. With no audience faces it
     * counts as uniform at the default height.
     */
    private void updateAudienceHeightSettingsFromFaces() {
        Coverage coverage = coverageService.getCoverage();
        List<Composite<?>> audienceFaces = coverage.getFacesInZone(Coverage.Zone.AUDIENCE);
        boolean uniform = true;
        double audienceHeight = AudienceHeightSettings.DEFAULT_AUDIENCE_HEIGHT;
        if (audienceFaces.size() > 0) {
            audienceHeight = coverage.getAudienceHeight(audienceFaces.get(0));
            for (Composite<?> audienceFace : audienceFaces) {
                double h = coverage.getAudienceHeight(audienceFace);
                // The comparison is exact, so heights such as 1.2 and 1.2000001 make the set
                // non-uniform.
                if (h != audienceHeight) {
                    uniform = false;
                    break;
                }
            }
        }
        AudienceHeightSettings.AudienceHeightType uniformType;
        double customHeight = AudienceHeightSettings.DEFAULT_AUDIENCE_HEIGHT;
        if (uniform) {
            // A uniform height that matches the configured standing height via areEqualDouble with
            // argument 2 becomes STANDING, and standing is checked first. One that matches the
            // seated height becomes SEATING. Anything else becomes CUSTOM and keeps its value. For
            // example, all faces at 1.2 with standing configured at 1.2 give STANDING, and
            // customHeight stays at the default.
            if (MathUtils.areEqualDouble(audienceHeight, userConfig.audienceHeightStanding(), 2)) {
                uniformType = AudienceHeightSettings.AudienceHeightType.STANDING;
            } else if (MathUtils.areEqualDouble(audienceHeight, userConfig.audienceHeightSeating(), 2)) {
                uniformType = AudienceHeightSettings.AudienceHeightType.SEATING;
            } else {
                uniformType = AudienceHeightSettings.AudienceHeightType.CUSTOM;
                customHeight = audienceHeight;
            }
        } else {
            // Non-uniform heights still record STANDING as the uniform type, with the default
            // custom height.
            uniformType = AudienceHeightSettings.AudienceHeightType.STANDING;
        }
        coverageService.getAudienceHeightSettings().setUniform(uniform);
        coverageService.getAudienceHeightSettings().setUniformType(uniformType);
        coverageService.getAudienceHeightSettings().setCustomHeight(customHeight);
    }

}
