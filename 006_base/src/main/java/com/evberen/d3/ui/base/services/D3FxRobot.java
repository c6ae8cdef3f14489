/*
 * A TestFX robot that drives the application's UI for scripted test runs: it opens projects or
 * demos, switches context tabs and viewpoints, and steps combo boxes and spinners through their
 * values with simulated clicks, key presses and scrolls. A script is handed to runNewTask, which
 * runs it on a worker thread inside a JavaFX Task so the FX thread stays free to process the
 * robot's input. Pressing Escape sets the shared cancelled flag, and most helpers call
 * checkCancelled so the script stops at its next step. Injected services supply model lookups,
 * speaker selection and the result dialogs.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.common.core.services.model.project.events.ProjectLoadedListener;
import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.utils.events.EventsService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;
import com.sun.javafx.application.PlatformImpl;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.VerticalDirection;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.testfx.api.FxRobot;
import org.testfx.service.query.NodeQuery;
import org.testfx.service.query.impl.NodeQueryImpl;
import org.testfx.util.WaitForAsyncUtils;

public class D3FxRobot extends FxRobot {

    @Inject
    private ProjectModelService projectModelService;
    @Inject
    private ProjectUIService projectUiService;
    @Inject
    private EventsService eventsService;
    @Inject
    private UIModel uiModel;
    @Inject
    private SelectionUIService selectionService;
    @Inject
    private DialogFactoryService dialogFactoryService;
    @Inject
    @Named("primaryStage")
    private Stage mainStage;

    /**
     * Written by the Escape handler on the FX thread and read by checkCancelled on the script's
     * thread; it is cleared only at the start of runNewTask.
     */
    private boolean cancelled;

    /**
     * A one-element array lets the listener lambda flip a flag that the loop below can read, since
     * a lambda cannot assign a local variable. After the loaded event arrives, the method waits
     * one more second.
     */
    protected void openProject(String filePath) {
        var projectLoaded = new boolean[]{false};
        ProjectLoadedListener listener = () -> projectLoaded[0] = true;
        eventsService.registerEventHandler(listener);
        try {
            // The path is resolved as a class resource, relative to this class's package unless it
            // starts with a slash, and is converted to a URI because File needs a file path.
            File file = new File(getClass().getResource(filePath).toURI());
            Platform.runLater(() -> projectUiService.loadProject(file));
            // Polls every 100 ms with no time limit, so the caller blocks until the project-loaded
            // event fires.
            while (!projectLoaded[0]) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        sleep(1_000);
    }

    /**
     * Clicks through the venue tab's demo menu, then waits up to 200 s for the SPL-available
     * indicator. On timeout it returns at once and skips the 4 s settle pause.
     */
    public void openDemo(String demoName) {
        clickOn("#venueTab")
                .clickOn("Demo Project")
                .clickOn(demoName);
        try {
            WaitForAsyncUtils.waitFor(200, TimeUnit.SECONDS,
                    () -> uiModel.getIndicators().isSplAvailable());
        } catch (TimeoutException e) {
            return;
        }
        sleep(4_000);
    }

    /**
     * Matches the library id case-insensitively and returns a new list, which is empty when
     * nothing matches.
     */
    public List<SpeakerSetup> findSpeakerSetups(String productId) {
        return projectModelService.getSoundSystem().getSpeakerSetups()
                .stream()
                .filter(s -> s.getLibraryId().equalsIgnoreCase(productId))
                .collect(Collectors.toList());
    }

    public void changeView(ViewPoint view) {
        // The viewpoint is changed on the FX thread; waitForFxEvents flushes pending events, and
        // the 2.5 s sleep leaves time for the animated move.
        Platform.runLater(() -> uiModel.getMainViewerModel().setViewPointAnimated(view));
        WaitForAsyncUtils.waitForFxEvents();
        sleep(2_500);
    }

    /**
     * Runs the callback once per item in index order, selecting each item first. With one item,
     * the callback runs once and the selection is left alone. Example: 3 items with index 2
     * selected gives this sequence: select 0 with selectFirstComboBoxItem, run; select 1 with
     * arrow keys, run; select 2, run.
     */
    public <T> void loopThroughCombo(ComboBox<T> combo, long delay, Runnable runForEach) {
        checkCancelled();
        if (combo.isDisabled()) {
            return;
        }

        // don't care about disabled or combos with 0 items
        int noItems = combo.getItems().size();
        if (noItems == 0) {
            return;
        }

        // simple scenario: run once
        if (noItems == 1) {
            if (runForEach != null) {
                runForEach.run();
            }
            return;
        }

        for (int i = 0; i < noItems; i++) {
            if (i == 0) {
                // first value
                if (combo.getSelectionModel().getSelectedIndex() != 0) {
                    selectFirstComboBoxItem(combo);
                    sleep(delay);
                }
                if (runForEach != null) {
                    runForEach.run();
                }
            } else {
                // next values
                T item = combo.getItems().get(i);
                // selectGivenComboBoxItem works out the arrow presses from the current selection,
                // so this works even if the callback changed the selection.
                selectGivenComboBoxItem(combo, item);
                sleep(delay);
                if (runForEach != null) {
                    runForEach.run();
                }
            }
        }
    }

    /**
     * Makes one sweep with no callback. When the selection is below the top, it presses UP back to
     * the first item; otherwise it presses DOWN to the last. Repeated calls therefore go back and
     * forth. Example: 4 items at index 0 gives 3 DOWN presses, ending at 3; the next call gives 3
     * UP presses. A single item at index 0 gives no clicks at all.
     */
    public <T> void loopThroughComboQuickly(ComboBox<T> combo, long delay) {
        checkCancelled();
        if (combo.isDisabled()) {
            return;
        }

        // don't care about disabled or combos with 0 items
        if (combo.getItems().isEmpty()) {
            return;
        }

        // if not visible we don't want to show it
        if (!combo.isVisible()) {
            return;
        }

        int indexSel = combo.getSelectionModel().getSelectedIndex();
        if (indexSel > 0) {
            // if we aren't on the first one, then we go upwards towards the top of the list
            clickOn(combo);
            for (int i = indexSel; i > 0; i--) {
                checkCancelled();
                type(KeyCode.UP);
                sleep(delay);
            }
            type(KeyCode.ENTER); // Enter confirms the highlighted item
        } else {
            // otherwise we go down the list until we reach the end
            int indexMax = combo.getItems().size() - 1;
            if (indexMax != indexSel) {
                clickOn(combo);
                for (int i = indexSel; i < indexMax; i++) {
                    checkCancelled();
                    type(KeyCode.DOWN);
                    sleep(delay);
                }
                type(KeyCode.ENTER); // Enter confirms the highlighted item
            }
        }
    }

    /**
     * Unlike loopThroughComboQuickly, this always sweeps downward. The optional reset jumps
     * straight to item 0 through the selection model without opening the popup. ENTER is pressed
     * even when the combo already sits on its last item.
     */
    public <T> void loopThroughComboQuicklyWithReset(ComboBox<T> combo, boolean reset, long delay) {
        checkCancelled();
        if (combo.isDisabled()) {
            return;
        }

        // don't care about disabled or combos with 0 items
        if (combo.getItems().isEmpty()) {
            return;
        }

        // if not visible we don't want to show it
        if (!combo.isVisible()) {
            return;
        }

        // move the mouse over the ComboBox
        moveTo(combo);

        // if indicated, and it isn't on the first item, we first reset to the first item without opening
        if (reset) {
            // Compares item references with !=, not equals, so an equal but distinct object still
            // triggers the reset.
            if (combo.getSelectionModel().getSelectedItem() != combo.getItems().get(0)) {
                PlatformImpl.runAndWait(() -> combo.getSelectionModel().select(0));
                sleep(delay);
            }
        }

        // open the combo box, and move to the last item, taking care of everything on the way down
        clickOn(combo);
        int indexSel = combo.getSelectionModel().getSelectedIndex();
        int indexMax = combo.getItems().size() - 1;
        for (int i = indexSel; i < indexMax; i++) {
            checkCancelled();
            type(KeyCode.DOWN);
            sleep(delay);
        }
        type(KeyCode.ENTER); // Enter confirms the highlighted item
    }

    /**
     * runAndWait blocks until the FX thread has applied the selection, so the ENTER that follows
     * closes the open popup with item 0 already chosen.
     */
    public <T> void selectFirstComboBoxItem(ComboBox<T> combo) {
        checkCancelled();
        int indexSel = combo.getSelectionModel().getSelectedIndex();
        if (indexSel != 0) {
            clickOn(combo);
            // select via the SelectionModel on the FX thread
            PlatformImpl.runAndWait(() -> combo.getSelectionModel().select(0));
            type(KeyCode.ENTER);
        }
    }

    public <T> void selectGivenComboBoxItem(ComboBox<T> combo, T item) {
        checkCancelled();
        // The number of arrow presses is the distance between the two indexes. Example: selected 1
        // and target 4 gives 3 DOWN presses; equal indexes give only ENTER.
        int index = combo.getItems().indexOf(item);
        int indexSel = combo.getSelectionModel().getSelectedIndex();
        clickOn(combo);
        if (index > indexSel) {
            for (int i = indexSel; i < index; i++) {
                type(KeyCode.DOWN);
            }
        } else if (index < indexSel) {
            for (int i = indexSel; i > index; i--) {
                type(KeyCode.UP);
            }
        }
        type(KeyCode.ENTER); // Enter confirms the highlighted item
    }

    public <T> void selectNextComboBoxItem(ComboBox<T> combo) {
        clickOn(combo).type(KeyCode.DOWN).type(KeyCode.ENTER);
    }

    /**
     * The spinner is found with a TestFX lookup query. Clicking it when it is unfocused gives it
     * focus, which typeIntValue needs before typing.
     */
    public void setUnitsSpinnerValueByTyping(String spinnerId, int value) {
        checkCancelled();
        UnitsSpinner spinner = lookup(spinnerId).query();
        if (spinner.isDisabled()) {
            return;
        }
        if (spinner.isFocused()) {
            type(KeyCode.ENTER);
        } else {
            clickOn(spinner);
        }
        typeIntValue(value, true);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Scrolls in steps until the value reaches or passes the target; if a step overshoots, it
     * stops past the target. The loop relies on UP raising the value and DOWN lowering it, and has
     * no step limit.
     */
    public void setUnitsSpinnerValueByScrolling(String spinnerId, int value, int scrollAmount) {
        UnitsSpinner spinner = lookup(spinnerId).query();
        if (spinner.isDisabled()) {
            return;
        }
        clickOn(spinner);
        if (spinner.getValue() < value) {
            while (spinner.getValue() < value) {
                checkCancelled();
                scroll(scrollAmount, VerticalDirection.UP);
            }
        } else {
            while (spinner.getValue() > value) {
                checkCancelled();
                scroll(scrollAmount, VerticalDirection.DOWN);
            }
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    public void setUnitsSpinnerValueByClicking(String spinnerId, double value) {
        UnitsSpinner spinner = lookup(spinnerId).query();
        if (spinner.isDisabled()) {
            return;
        }
        // c-- > 0 tests before decrementing, so at most 100 arrow clicks are made in either
        // direction before the loop gives up short of the target.
        int c = 100; // upper limit on the number of clicks
        if (spinner.getValue() < value) {
            while (spinner.getValue() < value && c-- > 0) {
                incrementSpinner(spinner);
                checkCancelled();
            }
        } else {
            while (spinner.getValue() > value && c-- > 0) {
                decrementSpinner(spinner);
                checkCancelled();
            }
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * With reset, it types the factory minimum and runs the callback for that value, but only if
     * the value was above the minimum. It then clicks the increment arrow until the maximum is
     * reached, running the callback after each step. Example: min 1, max 4, value 3, reset: values
     * 1, 2, 3 and 4 each get one callback.
     */
    public void loopThroughIntSpinner(IntSpinner spinner, boolean reset, long delay, Runnable runForEach) {
        checkCancelled();
        if (spinner.isDisabled()) {
            return;
        }

        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = spinner.getIntegerValueFactory();

        // set spinner to minimum if indicated
        if (reset) {
            if (spinner.getValue() > valueFactory.getMin()) {
                clickOn(spinner);
                typeIntValue(valueFactory.getMin(), true);
                sleep(delay);
                if (runForEach != null) {
                    runForEach.run();
                }
            }
        }

        // increment and run until we are at the end
        while (spinner.getValue() < valueFactory.getMax()) {
            checkCancelled();
            incrementSpinner(spinner);
            sleep(delay);
            if (runForEach != null) {
                runForEach.run();
            }
        }
    }

    public <T> void incrementSpinner(Spinner<T> spinner) {
        NodeQuery query = new NodeQueryImpl();
        // The arrow is located by its style class inside the spinner's skin, and the robot clicks
        // it like a user would.
        Node arrow = query.from(spinner)
                .lookup(".increment-arrow-button").query();
        clickOn(arrow);
    }

    public <T> void decrementSpinner(Spinner<T> spinner) {
        NodeQuery query = new NodeQueryImpl();
        Node arrow = query.from(spinner)
                .lookup(".decrement-arrow-button").query();
        clickOn(arrow);
    }

    /**
     * Sets vvalue to the node's bottom edge divided by the pane's bottom edge, both in scene
     * coordinates, capped at 1. Example: node maxY 300 and pane maxY 600 give 0.5; node maxY 900
     * gives 1.5, which is capped to 1.0.
     */
    public void ensureVisible(ScrollPane pane, Node node) {
        // determine where the node is in the page
        Bounds sceneScrollPaneBounds = pane.localToScene(pane.getBoundsInLocal());
        Bounds sceneNodeBounds = node.localToScene(node.getBoundsInLocal());

        // scroll so that the bottom of the node is in view
        pane.setVvalue(Double.min(sceneNodeBounds.getMaxY() / sceneScrollPaneBounds.getMaxY(), 1.0));
        node.requestFocus(); // shows the edit caret
    }

    /**
     * This method expects that the spinner has focus already.
     */
    public void typeIntValue(int value, boolean pressEnter) {
        String strVal = String.valueOf(value);
        char[] charVal = strVal.toCharArray();

        for (int i = 0; i < charVal.length; i++) {
            if (charVal[i] == '-') {
                type(KeyCode.MINUS);
                sleep(300);
            } else {
                // Each digit character maps to the KeyCode named after it, so "1" becomes DIGIT1.
                // Example: -12 is typed as MINUS, DIGIT1, DIGIT2, with a 300 ms pause after each
                // key.
                KeyCode keyCode = KeyCode.getKeyCode(String.valueOf(charVal[i]));
                type(keyCode);
                sleep(300);
            }
        }
        if (pressEnter) {
            type(KeyCode.ENTER);
            sleep(300);
        }
    }

    /**
     * The unchecked exception ends the running script at its current step, because a cancel alone
     * does not stop the script's thread.
     */
    public void checkCancelled() {
        if (cancelled) {
            throw new RuntimeException("Test cancelled");
        }
    }

    public void changeContextFx(UIContext context) {
        // A switch expression over the enum with no default must cover every UIContext constant,
        // so adding a context fails to compile until a tab id is added here.
        String tabId = switch (context) {
            case VENUE -> "#venueTab";
            case COVERAGE -> "#coverageTab";
            case LOUDSPEAKERS -> "#loudspeakersTab";
            case SPL -> "#splTab";
            case RIGGING -> "#riggingTab";
        };

        // If no tab matches the id under the scene root, clickOnFx clicks nothing.
        clickOnFx(mainStage.getScene().getRoot(), tabId);
        WaitForAsyncUtils.waitForFxEvents();
    }

    public void selectSpeakerFx(SpeakerSetup setup) {
        // The selection is applied directly on the FX thread rather than by clicking; the sleep
        // and event flush let the UI catch up.
        PlatformImpl.runAndWait(() -> selectionService.select(setup));
        sleep(1_000);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Clears the cancel flag, wraps the script in a Task and runs it on a new single-thread
     * executor. Each call adds one more Escape handler to the main scene. The result is reported
     * through error or info dialogs, which JavaFX Task handlers show on the FX thread.
     */
    public void runNewTask(Runnable runnable) {
        cancelled = false;
        final Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                runnable.run();
                return true;
            }
        };

        mainStage.getScene().addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                if (t.getCode() == KeyCode.ESCAPE) {
                    cancelled = true;
                    // cancel(false) does not interrupt the worker, so the script keeps running
                    // until its next checkCancelled call sees the flag.
                    task.cancel(false);
                }
            }
        });

        task.setOnCancelled(e -> dialogFactoryService.showErrorDialog("Test CANCELLED", ""));

        task.setOnFailed(e -> {
            String exception = task.getException() != null ? task.getException().toString() : "";
            dialogFactoryService.showErrorDialog("Test FAILED", exception);
        });

        task.setOnSucceeded(e -> dialogFactoryService.showInfoDialog("Test SUCCESSFUL", ""));

        // execute the task
        ExecutorService service = Executors.newFixedThreadPool(1);
        service.execute(task);
    }

    public void clickOnFx(Node parent, String nodeId) {
        NodeQuery query = new NodeQueryImpl();
        // Node.lookup takes a CSS selector and returns the first match. tryQuery gives an empty
        // Optional when nothing is found, and then no click is made.
        Optional<Node> found = query.from(parent.lookup(nodeId)).tryQuery();
        if (found.isPresent()) {
            clickOn(found.get());
        }
    }
}
