/*
 * Drives the UI through the robot to check the controls of each speaker setup. It switches to the
 * loudspeakers context, then for each setup it selects the setup, edits the position and angle
 * spinners by clicking, typing and scrolling, and restores them. It then branches on the setup
 * type. Arrays and clusters nest combo-box loops so every combination of options is visited,
 * ending with the per-cabinet angle or routing combos. Plain loudspeakers only pause. Every lookup
 * goes by CSS id, so the selected setup's panel must be showing before each query.
 */
package com.evberen.d3.ui.base.actions.test;

import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.services.D3FxRobot;
import com.sun.javafx.application.PlatformImpl;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;

import javax.inject.Inject;

import org.testfx.util.WaitForAsyncUtils;

/**
 * Test action that exercises the controls of every speaker setup in the loudspeakers context.
 */
public class SpeakerTestAction extends AbstractD3Action {

    @Inject
    private SoundSystemService soundSystemService;

    @Inject
    private D3FxRobot robot;

    public SpeakerTestAction() {
        super("speakerTestAction");
    }

    @Override
    public void performAction() {

        // The whole run is handed to the robot as a single task rather than executed directly in
        // performAction.
        robot.runNewTask(() -> {

            // The context is switched first so that speaker selection and the id lookups below
            // find the loudspeaker panels.
            robot.changeContextFx(UIContext.LOUDSPEAKERS);

            //get the speaker models
            List<SpeakerSetup> setups = soundSystemService.getAllSpeakerSetups();

            for (SpeakerSetup setup : setups) {
                testSpeakerSetup(setup);
            }
        });
    }

    /**
     * Edits the shared spinners of the selected setup, waits for the UI to settle, then runs the
     * test for that setup's type.
     */
    private void testSpeakerSetup(SpeakerSetup setup) {

            robot.selectSpeakerFx(setup);
            // The original position is captured before any edit. Typed values are ints, so the
            // restored x and y are truncated toward zero (3.7 becomes 3), while z is restored by
            // clicking with its full value.
            Point origPos = setup.getPosition();

            //set these values
            robot.setUnitsSpinnerValueByClicking("#zPositionSpinner", 8.0);

            //test typing
            robot.setUnitsSpinnerValueByTyping("#xPositionSpinner", 4);
            // x and y are each moved away from their value and then typed back, so every
            // coordinate ends where it started.
            robot.setUnitsSpinnerValueByTyping("#yPositionSpinner", 0);
            robot.setUnitsSpinnerValueByTyping("#xPositionSpinner", (int) origPos.getX());
            robot.setUnitsSpinnerValueByTyping("#yPositionSpinner", (int) origPos.getY());

            //revert back to original values
            robot.setUnitsSpinnerValueByClicking("#zPositionSpinner", origPos.getZ());

            // Aim goes to -90 by scrolling, then to 90 by typing, then back to 0. This covers both
            // extremes and leaves the spinner at zero.
            robot.setUnitsSpinnerValueByScrolling("#aimSpinner", -90, 30);
            robot.setUnitsSpinnerValueByTyping("#aimSpinner", 90);
            robot.setUnitsSpinnerValueByScrolling("#aimSpinner", 0, 30);

            // Horizontal follows the same pattern from -180 to 180, ending at 0.
            robot.setUnitsSpinnerValueByScrolling("#horizontalSpinner", -180, 1);
            robot.setUnitsSpinnerValueByTyping("#horizontalSpinner", 180);
            robot.setUnitsSpinnerValueByScrolling("#horizontalSpinner", 0, 1);


            // Pending FX events are flushed so that the spinner updates are applied before the
            // type-specific test queries its controls.
            WaitForAsyncUtils.waitForFxEvents();

        // There is no default branch, so any other setup type gets no extra test.
        switch (setup.getType()) {
            case ARRAY:
                testArray();
                break;
            case CLUSTER:
                testCluster();
                break;
            case LOUDSPEAKER:
                testSpeaker();
                break;
        }
    }

    /**
     * Each inner control is looked up inside its outer callback, not once up front, so the lookup
     * sees the controls present after the outer selection changes.
     */
    private void testArray() {

        // The left view is shown during the loops and the ISO1 view is restored afterwards. That
        // restore is only reached if the loops return normally.
        robot.changeView(ViewPoint.LEFT);

        ComboBox deployCombo = robot.lookup("#deployCombo").query();
        robot.loopThroughCombo(deployCombo, 500, () -> {
            ComboBox limitCombo = robot.lookup("#boxTypeCombo").query();
            robot.loopThroughCombo(limitCombo, 500, () -> {
                ComboBox frameCombo = robot.lookup("#frameCombo").query();
                robot.loopThroughCombo(frameCombo, 500, () -> {
                    // At least one box count spinner must exist, otherwise next() throws
                    // NoSuchElementException.
                    Set<Node> boxCountSpinners = robot.lookup("#boxCountSpinner").queryAll();
                    Iterator<Node> iterator = boxCountSpinners.iterator();
                    IntSpinner boxCountSpinner1 = (IntSpinner) iterator.next();
                    // A second spinner is optional. When it is present, its loop is nested inside
                    // the first so every pair of counts is visited.
                    IntSpinner boxCountSpinner2 = iterator.hasNext() ? (IntSpinner) iterator.next() : null;
                    robot.loopThroughIntSpinner(boxCountSpinner1, true, 200, () -> {
                        if (boxCountSpinner2 != null) {
                            robot.loopThroughIntSpinner(boxCountSpinner2, true, 200, () -> {
                                loopThroughArrayAngleCombos();
                            });
                        } else {
                            loopThroughArrayAngleCombos();
                        }
                    });
                });
            });
        });

        robot.changeView(ViewPoint.ISO1);
    }

    /**
     * Six nested combo loops (deploy, box type, box count, setup, top frame, bottom frame) visit
     * every combination before cycling the routing combos.
     */
    private void testCluster() {

        robot.changeView(ViewPoint.LEFT);

        ComboBox deployCombo = robot.lookup("#deployCombo").query();
        robot.loopThroughCombo(deployCombo, 500, () -> {
            ComboBox limitCombo = robot.lookup("#boxTypeCombo").query();
            robot.loopThroughCombo(limitCombo, 500, () -> {
                ComboBox frameCombo = robot.lookup("#boxCountCombo").query();
                robot.loopThroughCombo(frameCombo, 500, () -> {
                    ComboBox setupCombo = robot.lookup("#setupCombo").query();
                    robot.loopThroughCombo(setupCombo, 500, () -> {
                        ComboBox topFrameCombo = robot.lookup("#topFrameCombo").query();
                        robot.loopThroughCombo(topFrameCombo, 500, () -> {
                            ComboBox bottomFrameCombo = robot.lookup("#bottomFrameCombo").query();
                            robot.loopThroughCombo(bottomFrameCombo, 500, () -> {
                                loopThroughClusterRoutingCombos();
                            });
                        });
                    });
                });
            });
        });

        robot.changeView(ViewPoint.ISO1);
    }

    /**
     * A plain loudspeaker has no extra controls to exercise, so the robot only pauses.
     */
    private void testSpeaker() {
        robot.sleep(1000);
    }


    /**
     * Cycles each angle combo found in the panel. An empty set skips the scroll pane lookup
     * entirely.
     */
    private void loopThroughArrayAngleCombos() {
        Set<ComboBox> angleComboSet = robot.lookup("#angleCombo").queryAllAs(ComboBox.class);
        if (!angleComboSet.isEmpty()) {
            ScrollPane scrollPane = robot.lookup("#abstract-panel-scroll-pane").query();
            for (ComboBox angleCombo : angleComboSet) {
                robot.checkCancelled();
                // Scrolling changes the scene graph, so it runs on the FX thread. runAndWait
                // blocks until it finishes, so the combo is on screen before the robot clicks it.
                PlatformImpl.runAndWait(() -> robot.ensureVisible(scrollPane, angleCombo));
                robot.loopThroughComboQuickly(angleCombo, 100);
            }
        }
    }

    /**
     * Same procedure as the array angle combos, but for the input routing combos inside the
     * cabinets layout scroll pane.
     */
    private void loopThroughClusterRoutingCombos() {
        Set<ComboBox> angleComboSet = robot.lookup("#inputRoutingCombo").queryAllAs(ComboBox.class);
        if (!angleComboSet.isEmpty()) {
            ScrollPane scrollPane = robot.lookup("#cabinetsLayoutScrollPane").query();
            for (ComboBox angleCombo : angleComboSet) {
                robot.checkCancelled();
                PlatformImpl.runAndWait(() -> robot.ensureVisible(scrollPane, angleCombo));
                robot.loopThroughComboQuickly(angleCombo, 100);
            }
        }
    }

}
