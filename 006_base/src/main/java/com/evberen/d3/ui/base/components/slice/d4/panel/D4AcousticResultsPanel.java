package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.model.base.listeners.ChangeListener;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.ComputationStatus;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.AcousticResult;
import com.evberen.d3.ui.base.components.solve.SolveButtonSkin;
import com.evberen.d3.ui.base.components.solve.SolveTrigger;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.List;
import java.util.function.IntConsumer;

import javafx.animation.Animation;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;

/**
 * Right control panel for the 2D Slice acoustic tab.
 *
 * <h3>Controls</h3>
 * <ul>
 *   <li><strong>Solve All</strong> &mdash; triggers the full solve chain via
 *       {@link #onSolveAllRequested}. The button displays a spinning arc while
 *       the solve is in flight; the owner calls the supplied {@link Runnable} to
 *       restore it when all tasks complete.</li>
 * </ul>
 */
public class D4AcousticResultsPanel extends VBox {

    private static final String SECTION_LABEL_STYLE =
            "-fx-text-fill: #666666; -fx-font-size: 11px; -fx-font-weight: bold;";
    private static final String SOLVE_ALL_DISABLED_TOOLTIP_TEXT_PREFIX = "Solve All is currently disabled; ";

    // ==== CONFIG ====
    private final D4SliceModel model;
    private final SpeakerSetup setup;

    // ==== RESOURCES ====
    private final ListenerHandles listenerHandles = new ListenerHandles();

    // ==== UI FIELDS ====
    private final SplWebViewChart webViewChart;

    private Button solveButton;
    private SolveButtonContainer solveButtonContainer;
    private Polygon solveSpinnerIcon;
    private Animation solveSpinnerAnim;

    private Label resultsLabel;
    private Separator resultsSeparator;

    private final Tooltip solveAllDisabledTooltip = new Tooltip(); // Tooltip for Solve All button when disabled

    // ==== STATE ====
    private int selectedReceiverPointIndex = 0;              // Currently highlighted receiver point index in the chart

    // Listener for changes to the speaker setup (e.g., active snapshot, stale flags).
    private PropertyChangedListener setupListener;

    // ==== CALLBACKS ====
    private SolveTrigger onSolveAllRequested;

    // ==== FLAGS ====
    private boolean solveAllInFlight = false;      // True while a Solve All started from this panel is running; controls the button state.

    // Callback for when the user hovers over a receiver point in the chart,
    // allowing the parent UI to update any related highlights or status info.
    private IntConsumer onReceiverPointHovered;

    // ==== CONSTRUCTORS ====

    /**
     * Constructs the panel backed by {@code model}.
     *
     * @param model          the live slice model
     * @param setup          speaker setup (for dirty overlay)
     * @param cmdService     command facade for solve operations
     * @param controlsFactory factory for theme-styled control creation
     * @param webViewChart   chart showing the acoustic results
     */
    public D4AcousticResultsPanel(
            D4SliceModel model,
            SpeakerSetup setup,
            SliceCommandUIService cmdService,
            ControlsFactoryUIService controlsFactory,
            SplWebViewChart webViewChart) {

        this.model = model;
        this.setup = setup;
        this.webViewChart = webViewChart;

        // Compute initial highlighted receiver from the current reference position
        selectedReceiverPointIndex = findReceiverPointIndexForReferencePosition();

        // Spacing and padding are in pixels.
        this.setSpacing(7);
        this.setPadding(new Insets(4, 7, 4, 7));

        buildControls(controlsFactory);
        wireListeners();

        // The acoustic model is null-checked here, yet wireListeners and the Solve action use it
        // directly.
        Acoustic2DModel acModel = model.getAcoustic2D();
        if (acModel != null && acModel.getBaseResult() != null) {
            refreshVisualisations();
        }

        // Derive snapshot state directly from the model
        boolean isActiveView = setup.getActiveSnapshotName() != null;
        // There is no active snapshot when the name is null, and then the chart shows the dirty
        // overlay.
        updateDirtyOverlay(isActiveView);
        updateSolveButtonState();
    }

    // ==== LIFECYCLE ====

    /**
     * Detaches all listeners, stops the spinner animation, removes the
     * {@link SplWebViewChart} from the panel and clears it.
     */
    public void dispose() {
        // Detach the setup listener directly because it is registered on setup, not through
        // listenerHandles.
        if (setupListener != null) {
            setup.removeEntityChangedListener(setupListener);
        }
        if (solveSpinnerAnim != null) {
            solveSpinnerAnim.stop();
        }
        listenerHandles.detachAll();

        // The chart is passed in by the owner. Removing it here lets it be cleared and reused
        // without staying attached to this panel.
        this.getChildren().remove(webViewChart);
        webViewChart.clear();
    }

    // ==== PUBLIC API ====

    /**
     * Sets the callback invoked when the user clicks Solve All.
     * The owner calls the supplied {@link Runnable} to restore the button
     * when all tasks complete.
     *
     * @param trigger the solve callback
     */
    public void setOnSolveAllRequested(SolveTrigger trigger) {
        this.onSolveAllRequested = trigger;
    }

    /**
     * Sets the callback invoked when the user hovers over a receiver point
     * in the chart. Receives the receiver point index reported by the chart.
     */
    public void setOnReceiverPointHovered(IntConsumer handler) {
        this.onReceiverPointHovered = handler;
    }

    /**
     * Selects a receiver point and highlights it in the chart.
     */
    public void setSelectedReceiverPoint(int rpIdx) {
        this.selectedReceiverPointIndex = rpIdx;
        webViewChart.setSelectedReceiverPoint(rpIdx);
    }

    // ==== PRIVATE HELPERS ====

    private void buildControls(ControlsFactoryUIService factory) {
        // ---- Solve All ----
        solveButton = factory.createButton("Solve All");
        solveButton.setPrefWidth(115);
        solveButton.setMinWidth(115);
        // Spinner icon follows the button's text colour.
        solveSpinnerIcon = SolveButtonSkin.createSpinnerIcon();
        // Binding the stroke makes the spinner follow the enabled and disabled text colours
        // without extra code.
        solveSpinnerIcon.strokeProperty().bind(solveButton.textFillProperty());
        solveButton.setGraphic(solveSpinnerIcon);
        // The spinner icon stays as the graphic even when idle. Only its animation is started and
        // stopped.
        solveSpinnerAnim = SolveButtonSkin.createSpinnerAnim(solveSpinnerIcon);

        // Nothing happens on click until a trigger is set, and the button state is not changed
        // either.
        solveButton.setOnAction(e -> {
            if (onSolveAllRequested != null) {
                // Latch in-flight state BEFORE invoking the callback, which
                // may complete and call back immediately.
                solveAllInFlight = true;
                // Setting COMPUTING fires the model listener while solveAllInFlight is already
                // true, so it switches the button to the spinner and disables it.
                model.getAcoustic2D().setStatus(ComputationStatus.COMPUTING);
                onSolveAllRequested.onClick(() -> {
                    // Clear the flag before the refresh, or updateSolveButtonState would return
                    // early and leave the spinner running.
                    solveAllInFlight = false;
                    updateSolveButtonState();
                });
            }
        });
        // Wrap in a StackPane so the tooltip can be installed on a node that
        // is never disabled.
        solveButtonContainer = new SolveButtonContainer(solveButton);


        // ---- Results Label & Separator ----
        resultsLabel = createSectionLabel("INDEX PLOT");
        resultsSeparator = new Separator();
        // The Solve All container is not added to this panel. The owner places it through
        // getSolveButtonContainer.
        getChildren().addAll(resultsLabel, resultsSeparator);

        // ---- Web View Chart ----
        webViewChart.setMinWidth(0);
        // Height is capped so the chart does not take over the panel. Min width 0 above lets it
        // shrink with the panel.
        webViewChart.setPrefHeight(370);
        webViewChart.setMaxHeight(450);
        getChildren().add(webViewChart);

        // Hide the chart and its section header until data has been computed.
        setChartVisible(false);
    }

    private Label createSectionLabel(String text) {
        Label lbl = new Label(text);
        lbl.setStyle(SECTION_LABEL_STYLE);
        return lbl;
    }


    private void wireListeners() {
        // ---- Model fields → UI ----
        ChangeListener modelListener = notification -> {
            if (notification.isChanged("status")) {
                ComputationStatus status = (ComputationStatus) notification.getNewValue();
                if (status == ComputationStatus.COMPUTING) {
                    // Only show the spinner when this panel triggered the solve;
                    // other sources may also set COMPUTING on the model.
                    if (solveAllInFlight) updateComputingState();
                } else {
                    // Any status transition away from COMPUTING refreshes the
                    // button from the current model state.
                    updateSolveButtonState();
                }
            }
            // Status is included so a move back to a clean state re-renders the chart even when no
            // result object was replaced.
            if (notification.isChangedAny("status", "baseResult", "idealResult", "optimisedResult")) {
                onAcousticResultChanged();
            }
        };
        listenerHandles.attachListener(model.getAcoustic2D(), modelListener);

        // ---- Setup domain object → Unified dirty/validation refresh ----
        setupListener = args -> {
            String prop = args.getPropertyName();
            // Only these three properties affect the button or the overlay. Other setup changes
            // are ignored.
            if ("activeSnapshotName".equals(prop) || "splaySolveStale".equals(prop) || "solveInProgress".equals(prop)) {
                boolean isActiveView = setup.getActiveSnapshotName() != null;
                updateSolveButtonState();
                updateDirtyOverlay(isActiveView);
            }
        };
        setup.addEntityChangedListener(setupListener);

        // ---- Reference position changes → re-run solve-button validation ----
        // When the reference position or user section is replaced, the listener
        // is re-attached to the new reference position instance. During a recall,
        // the selected receiver point jumps to the one matching the new
        // reference position.
        ChangeListener validationRefreshListener = n -> updateSolveButtonState();
        listenerHandles.attachListener(model, n -> {
            if (n.isChangedAny("referencePosition", "userSection")) {
                // The reference position instance may have been replaced, so the validation
                // listener must follow the new object.
                attachRefPositionListener(validationRefreshListener);
                updateSolveButtonState();
            }
            // Reference position swapped during a recall — follow it.
            if (n.isChanged("referencePosition") && model.isRecallInProgress()) {
                selectedReceiverPointIndex = findReceiverPointIndexForReferencePosition();
                webViewChart.setSelectedReceiverPoint(selectedReceiverPointIndex);
            }
        });
        attachRefPositionListener(validationRefreshListener);

        // ---- Chart receiver point selection callback ----
        webViewChart.setOnReceiverPointChanged(rpIdx -> {
            // The chart already shows its own selection, so only the stored index is updated here.
            this.selectedReceiverPointIndex = rpIdx;
        });

        // ---- Chart hover callback → propagate to parent ----
        webViewChart.setOnReceiverPointHovered(rpIdx -> {
            if (onReceiverPointHovered != null) {
                onReceiverPointHovered.accept(rpIdx);
            }
        });
    }

    private void attachRefPositionListener(ChangeListener listener) {
        ReferencePosition refPos = model.getReferencePosition();
        if (refPos != null) {
            // Removing first keeps the same listener from being attached twice when the same
            // reference position instance is kept. Any earlier instance keeps its listener, which
            // only re-runs validation.
            refPos.removeListener(listener);
            listenerHandles.attachListener(refPos, listener);
        }
    }

    private void onAcousticResultChanged() {
        Acoustic2DModel acModel = model.getAcoustic2D();
        // Results are only drawn when the acoustic model is clean. Other changes leave the chart
        // as it is.
        if (acModel != null && acModel.isClean()) {
            // Snap to the correct receiver point for the current reference position,
            // then refresh visuals to render the chart immediately.
            selectedReceiverPointIndex = findReceiverPointIndexForReferencePosition();
            refreshVisualisations();
        }
    }


    /** Re-renders the chart with the current AcousticResults data. */
    private void refreshVisualisations() {
        Acoustic2DModel acModel = model.getAcoustic2D();
        AcousticResult base = acModel.getBaseResult();
        if (base == null) {
            setChartVisible(false);
            webViewChart.clear();
            return;
        }

        // Show the section before rendering so the chart is laid out when it draws.
        setChartVisible(true);

        // Render chart (only called when baseResult is non-null)
        webViewChart.render(base, acModel.getIdealResult(), acModel.getOptimisedResult());
        // Re-apply the selection after render, since a new render may reset the chart's highlight.
        webViewChart.setSelectedReceiverPoint(selectedReceiverPointIndex);
    }

    /** Shows or hides the "INDEX PLOT" section header + separator + chart as a unit. */
    private void setChartVisible(boolean visible) {
        // Setting managed to false as well removes the space from layout, not just the drawing.
        resultsLabel.setVisible(visible);     resultsLabel.setManaged(visible);
        resultsSeparator.setVisible(visible); resultsSeparator.setManaged(visible);
        webViewChart.setVisible(visible);     webViewChart.setManaged(visible);
    }

    /**
     * Sets the button to computing state: shows a spinning arc and disables
     * the button so it cannot be clicked again during the solve.
     */
    private void updateComputingState() {
        // Suppress any active warning tooltip while computing.
        Tooltip.uninstall(solveButtonContainer, solveAllDisabledTooltip);

        solveButton.setGraphic(solveSpinnerIcon);
        solveSpinnerAnim.play();
        solveButton.setDisable(true);
    }

    private void updateSolveButtonState() {
        // Uninstall every time so a stale reason never lingers once the prerequisites pass or a
        // solve starts.
        Tooltip.uninstall(solveButtonContainer, solveAllDisabledTooltip);
        // Returning here leaves the spinner running and the button disabled; only the completion
        // callback, which clears solveAllInFlight first, can restore the button.
        if (solveAllInFlight) return;   // the Solve All completion callback will settle this

        SolveButtonSkin.stopSpinner(solveSpinnerIcon, solveSpinnerAnim);
        String disabledReason = SliceSolvePrerequisites.validate(model);

        // The button is disabled while a solve is in progress, but the tooltip is only shown when
        // validation gives a reason.
        boolean shouldDisable = setup.isSolveInProgress() || disabledReason != null;
        solveButton.setDisable(shouldDisable);

        if (disabledReason != null) {
            solveAllDisabledTooltip.setText(SOLVE_ALL_DISABLED_TOOLTIP_TEXT_PREFIX + disabledReason);
            // Install on the StackPane container rather than the button itself
            // so it is shown while the button is disabled.
            Tooltip.install(solveButtonContainer, solveAllDisabledTooltip);
        }
    }

    /**
     * Returns the receiver point index whose 2D position (X, Z) is closest to the
     * current reference position. Falls back to 0 if no reference position or
     * no receiver points are set.
     */
    private int findReceiverPointIndexForReferencePosition() {
        ReferencePosition refPos = model.getReferencePosition();
        List<D4ReceiverPoint> rps = model.getReceiverPoints();
        // Index 0 is the fallback when there is nothing to compare. Callers then pass 0 to the
        // chart even if the list is empty.
        if (refPos == null || rps == null || rps.isEmpty()) return 0;

        double refX = refPos.getX();
        double refZ = refPos.getZ();
        int bestIdx = 0;
        // Squared distances are enough to rank points, so no square root is needed. Ties keep the
        // lower index because the comparison is strict. Example: reference at (0,0), points at
        // (3,4) and (1,1) give 25 and 2, so index 1 wins.
        double bestDistSq = Double.MAX_VALUE;
        for (int i = 0; i < rps.size(); i++) {
            D4ReceiverPoint tp = rps.get(i);
            double dx = tp.getX() - refX;
            double dz = tp.getZ() - refZ;
            double distSq = dx * dx + dz * dz;
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Shows the dirty indicator over the results chart when the setup has
     * no active snapshot.
     *
     * @param isActiveView true if the setup has an active snapshot
     */
    private void updateDirtyOverlay(boolean isActiveView) {
        webViewChart.setDirtyOverlay(!isActiveView);
    }

    /**
     * Returns the {@code SolveButtonContainer} that wraps the Solve All button.
     */
    public SolveButtonContainer getSolveButtonContainer() { return solveButtonContainer; }

    /** Package-private accessor for the chart. */
    SplWebViewChart getWebViewChart() { return webViewChart; }

    /**
     * A {@link StackPane} wrapper for a solve action button.
     * <p>
     * Tooltips installed directly on a disabled button do not appear, so the
     * button is wrapped in this container, which serves as the node the
     * tooltip is installed on.
     */
    public class SolveButtonContainer extends StackPane {
        private Button button;

        public SolveButtonContainer(Button button) {
            this.button = button;
            // Max width lets the button fill the container so the tooltip area and the button
            // match.
            button.setMaxWidth(Double.MAX_VALUE);
            getChildren().add(button);
        }

        /** Returns the button inside this container. */
        public Button getButton() { return button; }
    }
}
