/*
 * Checks quad face shape edits, venue rotation and layer and coverage jobs on new projects. Small
 * helpers insert faces, read the shell's faces and measure a face's top height and front width.
 * Layers are filled through EditLayerAction just as the layer tool does. The tests then check
 * visibility, zones by layer and audience heights. The last test opens the project in the viewer
 * scene, drives the variable height pane on the FX thread and leaves the scene in a finally block.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.d3.core.services.commands.CommandManagerService;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.coverage.Coverage.Zone;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.evberen.d3.model.services.venue.QuadFaceService;
import com.evberen.d3.ui.base.actions.coverage.ApplyAudienceHeightAction;
import com.evberen.d3.ui.base.actions.coverage.ClearZoneAction;
import com.evberen.d3.ui.base.actions.coverage.SelectionMode;
import com.evberen.d3.ui.base.actions.coverage.SetAudienceHeightByLayerAction;
import com.evberen.d3.ui.base.actions.layers.EditLayerAction;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.base.services.venue.QuadFaceUIService;
import com.google.inject.Injector;

import java.util.List;

import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import org.junit.jupiter.api.Test;

/** Venue jobs: edit a quad face, orientation, layers; coverage jobs. */
class VenueLayerCoverageJobsTest {

    private static List<Face> faces(Injector in) {
        return new GroupWrapper(in.getInstance(ProjectService.class).getProject().getVenueShell().getRoot()).getAllFaces();
    }

    /**
     * Returns every face of the shell, not only the new ones; on a new project these are just the
     * inserted faces in insertion order.
     */
    private static List<Face> insertFaces(Injector in, int n) {
        CommandUIService commands = in.getInstance(CommandUIService.class);
        for (int i = 0; i < n; i++) {
            commands.insertQuadFace();
        }
        return faces(in);
    }

    /**
     * NaN for a face with no vertices, which makes any assertEquals against a number fail.
     */
    private static double maxZ(Face face) {
        return face.getChildren().stream().mapToDouble(v -> v.getZ()).max().orElse(Double.NaN);
    }

    /** Distance between the two front corners. */
    private static double spread(Face face) {
        // Children 0 and 1 are taken as the front corners; corners at (0, 0, 0) and (4, 0, 0) give
        // 4.
        Vertex a = face.getChildren().get(0);
        Vertex b = face.getChildren().get(1);
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2) + Math.pow(a.getZ() - b.getZ(), 2));
    }

    /**
     * The layer is created, added to the venue, then given each face through EditLayerAction's
     * target and performAction; with no faces it stays empty.
     */
    private static Layer layer(Injector in, String name, Face... members) {
        Layer layer = in.getInstance(VenueShellFactory.class).createLayer(name);
        in.getInstance(VenueService.class).addLayer(layer);
        EditLayerAction tool = in.getInstance(EditLayerAction.class);
        tool.setLayer(layer);
        for (Face face : members) {
            tool.setTargetEntity(face);
            tool.performAction();
        }
        return layer;
    }

    @Test
    void quadFaceShapeEditsMoveItsVerticesAndUndo() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            QuadFace quad = (QuadFace) insertFaces(in, 1).get(0);
            CommandUIService commands = in.getInstance(CommandUIService.class);
            // a 8 m deep rake rising 6 m: polar length 10 m
            in.getInstance(QuadFaceUIService.class).setCartesianHeight(quad, 8, 6);
            assertEquals(10, quad.getLength(), 1e-6);
            assertEquals(6, maxZ(quad), 1e-6);
            // Raising the insert point by 2 lifts the whole face, so the top goes from 6 to 8.
            commands.quadInsertZ(quad, 2);
            assertEquals(8, maxZ(quad), 1e-6);
            // A uniform width of 4 puts the two front corners 4 apart.
            commands.quadUniformWidth(quad, 4);
            assertEquals(4, spread(quad), 1e-6);

            // The single undo takes the width back to 10 but leaves the Z change, so the top stays
            // at 8.
            in.getInstance(CommandManagerService.class).undo();  // one step for both widths
            assertEquals(10, spread(quad), 1e-6);
            assertEquals(8, maxZ(quad), 1e-6);
            return null;
        });
    }

    @Test
    void venueRotationIsFollowedByQuadFacesExceptARoll() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            QuadFace quad = (QuadFace) insertFaces(in, 1).get(0);
            in.getInstance(CommandUIService.class).quadInsertX(quad, 5);
            QuadFaceService quads = in.getInstance(QuadFaceService.class);
            var root = in.getInstance(ProjectService.class).getProject().getVenueShell().getRoot();

            // as the orientation dialog's OK: offset, then x, y, z rotations, applied to the shell root
            root.apply(new Affine(new Translate(0, 0, 3)).createConcatenation(new Rotate(90, Rotate.Z_AXIS)));
            // refitParametersToVertices returns a misfit; below 0.001 the quad parameters
            // reproduce the moved vertices.
            assertTrue(quads.refitParametersToVertices(quad) < 0.001);
            assertEquals(0, quad.getInsertX(), 1e-6);
            assertEquals(5, quad.getInsertY(), 1e-6);
            assertEquals(3, quad.getInsertZ(), 1e-6);

            // Tilting about X and then Y leaves the face rolled to the side, which the parameters
            // cannot express, so the misfit stays above 0.001.
            root.apply(new Rotate(30, Rotate.X_AXIS).createConcatenation(new Rotate(30, Rotate.Y_AXIS)));
            assertTrue(quads.refitParametersToVertices(quad) > 0.001, "a sideways tilt cannot be followed");
            return null;
        });
    }

    @Test
    void layersGroupFacesAndShowOrHideThem() throws Exception {
        Injector in = D3TestContext.newProject();
        VenueService venue = in.getInstance(VenueService.class);
        CoverageService coverage = in.getInstance(CoverageService.class);
        onFx(() -> {
            List<Face> f = insertFaces(in, 3);
            Layer stalls = layer(in, "Stalls", f.get(0), f.get(1));
            // Adding face 1 to Balcony takes it out of Stalls, so Stalls keeps only face 0.
            Layer balcony = layer(in, "Balcony", f.get(1));  // a face is in one layer at a time
            assertEquals(List.of(f.get(0)), venue.getSameLayerFaces(f.get(0)));
            assertEquals(balcony, venue.getLayer(f.get(1)));
            f.forEach(coverage::addAudienceFace);

            // Hiding the layer hides its face, and the visible audience faces drop to faces 1 and
            // 2.
            stalls.setVisible(false);
            assertFalse(f.get(0).isVisible());
            assertEquals(List.of(f.get(1), f.get(2)), coverage.getAllVisibleFacesInZone(Zone.AUDIENCE));

            // deleting a hidden layer must not leave its faces hidden with no layer to show them
            venue.removeLayer(stalls);
            // Removing the layer clears it both by name and by face, and makes face 0 visible
            // again.
            assertNull(venue.getLayer("Stalls"));
            assertNull(venue.getLayer(f.get(0)));
            assertTrue(f.get(0).isVisible());
            assertEquals(3, coverage.getAllVisibleFacesInZone(Zone.AUDIENCE).size());
            return null;
        });
    }

    @Test
    void zonesAreClearedAndFilledByLayer() throws Exception {
        Injector in = D3TestContext.newProject();
        CoverageService coverage = in.getInstance(CoverageService.class);
        onFx(() -> {
            List<Face> f = insertFaces(in, 4);
            Layer floor = layer(in, "Floor", f.get(0), f.get(1));
            f.forEach(coverage::addAudienceFace);

            // clear zone tool in layer mode: the whole layer of the picked face
            ClearZoneAction clear = in.getInstance(ClearZoneAction.class);
            // In layer mode the picked face stands for its whole layer, so faces 0 and 1 leave the
            // audience zone.
            clear.setSelectionMode(SelectionMode.LAYER);
            clear.setTargetEntity(f.get(0));
            clear.performAction();
            assertEquals(List.of(f.get(2), f.get(3)), coverage.getAllFacesInZone(Zone.AUDIENCE));

            // coverage tool: a layer dropped on a zone brings its faces, also faces added later
            coverage.addHardAvoidFace(f.get(0));
            coverage.addLayerToZone(Zone.AVOID, floor);
            // An extra empty layer is created in between; it must not disturb the Floor layer's
            // zone.
            layer(in, "unused");
            // Face 2 joins Floor only after the layer was added to avoid, and still gets the avoid
            // zone.
            in.getInstance(VenueService.class).assignLayer(f.get(2), floor);
            assertEquals(Zone.AVOID, coverage.getFaceZone(f.get(1)));
            assertEquals(Zone.AVOID, coverage.getFaceZone(f.get(2)));
            assertFalse(coverage.getCoverage().isFaceInZone(f.get(0), Zone.HARD_AVOID), "a face is in one zone at a time");
            // Removing the layer from zones leaves its faces with no zone, so the lookup returns
            // null.
            coverage.removeLayerFromZones(floor);
            assertNull(coverage.getFaceZone(f.get(1)));

            // clear all zones
            coverage.clearAllZones();
            assertTrue(coverage.areAllZonesEmpty());
            return null;
        });
    }

    @Test
    void audienceHeightsUniformAndPerLayer() throws Exception {
        Injector in = D3TestContext.newProject();
        CoverageService coverage = in.getInstance(CoverageService.class);
        onFx(() -> {
            List<Face> f = insertFaces(in, 3);
            Layer seats = layer(in, "Seats", f.get(1), f.get(2));
            coverage.addAudienceFace(f.get(0));
            coverage.addAudienceFace(f.get(1));
            coverage.addAvoidFace(f.get(2));

            // The uniform action sets 1.6 on the audience faces, shown here for faces 0 and 1.
            ApplyAudienceHeightAction uniform = in.getInstance(ApplyAudienceHeightAction.class);
            uniform.setHeight(1.6);
            uniform.performAction();
            assertEquals(1.6, coverage.getAudienceHeight(f.get(0)), 1e-9);
            assertEquals(1.6, coverage.getAudienceHeight(f.get(1)), 1e-9);

            // Set by layer on face 1, the height 1.2 reaches face 1 in Seats while face 0, outside
            // the layer, keeps 1.6.
            SetAudienceHeightByLayerAction byLayer = in.getInstance(SetAudienceHeightByLayerAction.class);
            byLayer.setHeight(1.2);
            byLayer.setTargetEntity(f.get(1));
            byLayer.performAction();
            assertEquals(1.6, coverage.getAudienceHeight(f.get(0)), 1e-9);
            assertEquals(1.2, coverage.getAudienceHeight(f.get(1)), 1e-9);
            assertEquals(seats, in.getInstance(VenueService.class).getLayer(f.get(1)));
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void pickedStandingHeightIsNotReplacedByAnEditedCustomHeight() throws Exception {
        // as Display3 starts: the coverage panel's actions are loaded, the project shown in the viewer
        Injector in = D3TestContext.injector();
        // The actions are loaded on the FX thread before the pick action is taken from the
        // registry below.
        onFx(() -> {
            in.getInstance(com.evberen.d3.ui.base.actions.base.ActionsRegistry.class).loadActions();
            return null;
        });
        ViewerScene.newProjectInScene();
        CoverageService coverage = in.getInstance(CoverageService.class);
        try {
            onFx(() -> {
                Face face = insertFaces(in, 1).get(0);
                coverage.addAudienceFace(face);
                // The pane is set up and attached to the current project before its controls are
                // used.
                var pane = in.getInstance(com.evberen.d3.ui.mainwindow.views.widgets.coverage.VariableHeightPane.class);
                pane.init();
                pane.attach(in.getInstance(ProjectService.class).getProject());

                // Standing is picked, then the custom height is edited before a face is clicked
                ((javafx.scene.control.ToggleButton) pane.getChildren().stream()
                        .filter(n -> n instanceof javafx.scene.control.ToggleButton).findFirst().orElseThrow()).fire();
                // Reflection reads the private field customHeightSpinner; renaming that field
                // makes getDeclaredField throw NoSuchFieldException.
                java.lang.reflect.Field spinner = pane.getClass().getDeclaredField("customHeightSpinner");
                spinner.setAccessible(true);
                ((javafx.scene.control.Spinner<Double>) spinner.get(pane)).getValueFactory().setValue(2.5);

                // The action is fetched from the registry loaded above, not made anew from the
                // injector.
                var pick = in.getInstance(com.evberen.d3.ui.base.actions.base.ActionsRegistry.class)
                        .getAction(com.evberen.d3.ui.base.actions.coverage.SetAudienceHeightAction.class);
                pick.setTargetEntity(face);
                pick.performAction();
                // The face must get the standing height from the user config, not the 2.5 typed
                // into the spinner.
                assertEquals(in.getInstance(com.evberen.d3.core.config.D3UserConfig.class).audienceHeightStanding(),
                        coverage.getAudienceHeight(face), 1e-9);
                pane.detach();
                return null;
            });
        } finally {
            ViewerScene.leaveScene();
        }
    }
}
