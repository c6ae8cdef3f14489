package com.evberen.d3.ui.mainwindow.views.widgets.slice;

import com.google.inject.Inject;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4AcousticResultsPanel;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4EqOptimisationPanel;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4SnapshotsPanel;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4SplaySolveControls;
import com.evberen.d3.ui.base.components.slice.d4.panel.SplWebViewChart;
import com.evberen.d3.ui.base.components.solve.SolveTrigger;
import com.evberen.d3.ui.base.services.StatusBarUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionPanel;

import java.util.function.IntConsumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * D4 Optimisation panel: composes EQ pipeline panel, acoustic results panel,
 * Splay solve controls and snapshots into a unified optimisation workflow.
 *
 * <p>Layout: solve controls (Splay/EQ in one row, Solve All beneath) on top,
 * followed by acoustic results, EQ panel and snapshots.</p>
 */
public class D4OptimisationPanel extends AbstractSelectionPanel<SpeakerSetup> {

    private static final double SOLVE_ROW_GAP = 10;

    @Inject private SliceCommandUIService cmdService;
    @Inject private ControlsFactoryUIService controlsFactory;
    @Inject private D3AppConfig d3AppConfig;
    @Inject private D3UserConfig d3UserConfig;
    @Inject private StatusBarUIService statusBarService;
    @Inject private D3TasksManagerService tasksManagerService;
    @Inject private ProjectService projectService;
    @Inject private ArraySetupService arraySetupService;

    private D4EqOptimisationPanel eqPanel;
    private D4AcousticResultsPanel acousticPanel;
    private D4SnapshotsPanel snapshotsPanel;

    private SolveTrigger onSolveAllRequested;
    private SolveTrigger onSolveEqRequested;
    private SolveTrigger onSolveSplayRequested;

    private D4SplaySolveControls splayControls;
    private VBox solveRow;

    private IntConsumer onReceiverPointHovered;

    private SplWebViewChart splWebViewChart;
    private boolean smoothingWired;

    @Inject
    public D4OptimisationPanel() {
        super(SpeakerSetup.class);
        super.clearSelection();
        // The chart is created once per panel and shared with each acoustic results panel built
        // later. It is disposed only in dispose(), not when the model changes.
        this.splWebViewChart = new SplWebViewChart();
    }

    @Override
    public void setSelection(SpeakerSetup setup) {
        super.setSelection(setup);
        // The controls are built lazily on the first selection. setD4SliceModel depends on the
        // root view that this creates.
        if (getRootWidgetView() == null) {
            initControls();
        }
        if (snapshotsPanel != null) {
            snapshotsPanel.setSetup(setup);
        }
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
    }

    @Override
    public void dispose() {
        disposeCurrentPanels();
        // The field is nulled so that initSmoothingPreference returns early on any later call.
        if (splWebViewChart != null) { splWebViewChart.dispose(); splWebViewChart = null; }
    }

    @Override
    protected Class<? extends AbstractD3Action> getCloseActionClass() {
        return null;
    }

    public SpeakerSetup getSelectedSetup() {
        return getSelectedEntity();
    }

    /**
     * Set the D4SliceModel for EQ configuration.
     * If model is null, clears the panel.
     */
    public void setD4SliceModel(D4SliceModel model) {
        // Any previous panels are torn down first, so calling this again replaces the content
        // instead of stacking a second set under the root view.
        disposeCurrentPanels();
        // A null model leaves the panel empty after the teardown above. Before the first
        // setSelection there is no root view yet, so the model is dropped and has to be set again
        // later.
        if (model == null || getRootWidgetView() == null) return;

        // Sync smoothing preference from persistent storage and register callback
        initSmoothingPreference();

        // EQ panel
        boolean devMode = !d3AppConfig.isProduction();
        eqPanel = new D4EqOptimisationPanel(model, cmdService, controlsFactory, devMode);
        eqPanel.setSpeakerSetup(getSelectedSetup());

        // Acoustic results panel (provides the Solve All button container)
        acousticPanel = new D4AcousticResultsPanel(model, getSelectedSetup(), cmdService, controlsFactory, splWebViewChart);
        // Callbacks registered before the panels existed are stored in fields and applied here, so
        // the order of setOnSolve... calls and setD4SliceModel does not matter.
        if (onSolveAllRequested != null) acousticPanel.setOnSolveAllRequested(onSolveAllRequested);
        if (onSolveEqRequested != null) eqPanel.setOnSolveEqRequested(onSolveEqRequested);
        if (onReceiverPointHovered != null) acousticPanel.setOnReceiverPointHovered(onReceiverPointHovered);

        // Splay solve controls
        splayControls = new D4SplaySolveControls(controlsFactory, arraySetupService, false);
        splayControls.setD4SliceModel(model);
        splayControls.setSpeakerSetup(getSelectedSetup());
        if (onSolveSplayRequested != null) splayControls.setOnSolveSplayRequested(onSolveSplayRequested);

        // Snapshots panel at the bottom
        snapshotsPanel = new D4SnapshotsPanel(model, getSelectedSetup(),
                cmdService, statusBarService, tasksManagerService,
                projectService);

        // Solve row: Splay controls and Solve EQ side by side, Solve All beneath
        var solveAll = acousticPanel.getSolveButtonContainer();
        // The Splay controls and the Solve EQ button sit in one row, and the Solve All container
        // goes beneath them.
        HBox topRow = new HBox(SOLVE_ROW_GAP,
                splayControls,
                eqPanel.getSolveEqButton());
        topRow.setAlignment(Pos.TOP_LEFT);
        VBox group = new VBox(6, topRow, solveAll);
        group.setFillWidth(true);
        solveRow = new VBox(group);
        // The outer box does not stretch the group, so the group keeps its preferred width and is
        // centred. The inner group fills its own width, so the Solve All row matches the width of
        // the top row.
        solveRow.setFillWidth(false);
        solveRow.setAlignment(Pos.TOP_CENTER);
        solveRow.setPadding(new Insets(4, 7, 4, 7));

        // Layout: solve row on top, then acoustic results, EQ panel and snapshots
        getRootWidgetView().getChildren().addAll(solveRow, acousticPanel, eqPanel, snapshotsPanel);
    }

    /**
     * Set callback for "Solve All" button.
     */
    public void setOnSolveAllRequested(SolveTrigger trigger) {
        this.onSolveAllRequested = trigger;
        if (acousticPanel != null) {
            acousticPanel.setOnSolveAllRequested(trigger);
        }
    }

    /**
     * Set callback for "Solve EQ" button.
     */
    public void setOnSolveEqRequested(SolveTrigger trigger) {
        this.onSolveEqRequested = trigger;
        if (eqPanel != null) {
            eqPanel.setOnSolveEqRequested(trigger);
        }
    }

    /**
     * Set callback for the Splay solve button.
     */
    public void setOnSolveSplayRequested(SolveTrigger trigger) {
        this.onSolveSplayRequested = trigger;
        if (splayControls != null) {
            splayControls.setOnSolveSplayRequested(trigger);
        }
    }

    /**
     * Set callback for hover events on receiver points.
     * Delegates to the inner D4AcousticResultsPanel.
     */
    public void setOnReceiverPointHovered(IntConsumer handler) {
        this.onReceiverPointHovered = handler;
        if (acousticPanel != null) {
            acousticPanel.setOnReceiverPointHovered(handler);
        }
    }

    /**
     * Select a receiver point by index.
     * Delegates to the inner D4AcousticResultsPanel.
     *
     * @param index receiver point index
     */
    public void setSelectedReceiverPoint(int index) {
        if (acousticPanel != null) {
            acousticPanel.setSelectedReceiverPoint(index);
        }
    }

    /**
     * Starts the SPL chart render that was held back while the slice view was settling.
     *
     * @return true if a render was started; the chart render complete callback follows once it is drawn
     */
    public boolean renderPendingChart() {
        return splWebViewChart != null && splWebViewChart.renderPending();
    }

    /**
     * Set callback run each time the SPL chart has finished drawing.
     */
    public void setOnChartRenderComplete(Runnable callback) {
        if (splWebViewChart != null) {
            splWebViewChart.setOnRenderComplete(callback);
        }
    }

    /** Register the SPL smoothing persistence callback once */
    private void initSmoothingPreference() {
        // The guard flag makes the persistence callback register only once per panel, even though
        // each model change calls this method.
        if (smoothingWired || splWebViewChart == null || d3UserConfig == null) return;
        smoothingWired = true;

        // Restore persisted denominator into the chart
        splWebViewChart.setInitialSmoothingDenominator(
            d3UserConfig.sliceSmoothingDenominator());

        // Persist future changes
        splWebViewChart.setOnSmoothingChanged(den ->
            d3UserConfig.setProperty("slice.smoothing.denominator", String.valueOf(den)));
    }

    /**
     * The solve row is only detached, not disposed, because its children belong to the Splay, EQ
     * and acoustic panels, which are disposed below. Each field is nulled so that a repeat call
     * does nothing.
     */
    private void disposeCurrentPanels() {
        if (solveRow != null) {
            if (getRootWidgetView() != null) getRootWidgetView().getChildren().remove(solveRow);
            solveRow = null;
        }
        if (splayControls != null) {
            // The Splay controls are never added to the root directly, only through the solve row,
            // so they are disposed without a removal step.
            splayControls.dispose();
            splayControls = null;
        }
        if (eqPanel != null) {
            if (getRootWidgetView() != null) getRootWidgetView().getChildren().remove(eqPanel);
            eqPanel.dispose();
            eqPanel = null;
        }
        if (acousticPanel != null) {
            if (getRootWidgetView() != null) getRootWidgetView().getChildren().remove(acousticPanel);
            acousticPanel.dispose();
            acousticPanel = null;
        }
        if (snapshotsPanel != null) {
            if (getRootWidgetView() != null) getRootWidgetView().getChildren().remove(snapshotsPanel);
            snapshotsPanel.dispose();
            snapshotsPanel = null;
        }
    }

    // ==================== Accessors for testing ====================

    D4EqOptimisationPanel getEqPanel() {
        return eqPanel;
    }

    D4AcousticResultsPanel getAcousticPanel() {
        return acousticPanel;
    }

}
