/*
 * Shows frequency responses of the calculated sound pressure at chosen receivers and keeps the
 * project's microphones in step with a microphones panel. Three sources feed the charts: the hover
 * preview set from the selected scan point, traces kept from that preview, and one trace per
 * enabled microphone. Every change (hover, commit, clear, toolbar setting, microphone edit,
 * finished calculation) ends in rebuildCharts, which discards the charts, chart model and legend
 * and builds them again from these sources. The constructor must build the content before
 * loadMicrophones runs and before its listeners are added, because both need the widgets; dispose
 * removes those listeners, the tree handler and the 3D markers again.
 */
package com.evberen.d3.ui.base.components.dialogs.spl;

import com.google.inject.Injector;
import com.evberen.common.core.config.types.charts.AxisKey;
import com.evberen.common.core.config.types.charts.RangeOptions;
import com.evberen.common.core.config.types.charts.data.VoidChartDataExtraValue;
import com.evberen.common.core.config.types.charts.fr.SPLFreqResponseChartType;
import com.evberen.common.core.config.types.charts.fr.SmoothingMethod;
import com.evberen.common.model.base.exceptions.ChartModelException;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.ui.components.charts.MultiAxesXYChart;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.common.utils.taskprogress.NullProgressDelegate;
import com.evberen.d3.core.components.charts.model.spl.fr.ChartModel;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.microphones.Microphone;
import com.evberen.d3.model.project.spl.calc.SPLCalcFace;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.base.UserToolD3Action;
import com.evberen.d3.ui.base.actions.soundpressure.SPLScanAction;
import com.evberen.d3.ui.base.actions.soundpressure.scan.ScanPoint;
import com.evberen.d3.ui.base.components.d3viewer.services.D3ViewerService;
import com.evberen.d3.ui.base.components.dialogs.base.ContextAwareD3Dialog;
import com.evberen.d3.ui.base.components.dialogs.selection.DialogSelectionChangedMediator;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.MicrophonesWidget;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.MicrophonesWidgetService;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.ReceiverPointSelectionPanel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ItemStyleAttributes;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ReceiverPoint;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.MicrophoneItem;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.rendering.renderers.MicrophoneRenderer;
import com.evberen.d3.ui.base.services.UserToolsUIService;
import com.evberen.d3.ui.base.services.charts.spl.fr.SPLFreqResponseChartService;
import com.evberen.d3.ui.base.services.charts.spl.fr.utils.SPLFreqResponseChartFactory;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;
import com.evberen.d3.ui.base.soundpressure.SplDataCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeItem.TreeModificationEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frequency response tool: while the SPL scan tool hovers over the SPL contour, the frequency
 * response (magnitude, and phase if chosen) at the receiver nearest to the pointer is shown as the
 * preview trace. In accumulate mode a click keeps the preview as a numbered trace, marked in the 3D
 * view; otherwise the preview is the only trace. The toolbar sets the smoothing, the dB range, the
 * plot type, the legend, and exports or captures the plots.
 * <p>
 * The microphones panel places the project's microphones: each enabled one adds a trace at the
 * calculated receiver nearest to it. The project's microphones, saved with it and drawn in the 3D
 * view, follow the panel; a selected microphone shows its pattern editor below the panel.
 */
public class SPLFreqResponseToolDialog extends ContextAwareD3Dialog {

    /**
     * Used only to log a failed export.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SPLFreqResponseToolDialog.class);

    /**
     * The smoothing the dialog starts with; the toolbar can change it later through
     * setCurrentSmoothingMethod.
     */
    public static final SmoothingMethod DEFAULT_SMOOTHING_METHOD = SmoothingMethod.THIRD_OCTAVE;

    /**
     * Initial dialog size; the microphones column below is given MICROPHONES_WIDTH as its minimum
     * width, so it never shrinks below that.
     */
    private static final double DEFAULT_WIDTH = 1300;
    private static final double MICROPHONES_WIDTH = 480;
    private static final double DEFAULT_HEIGHT = 800;
    /**
     * The preview trace's name; kept traces get this name plus a number ("Scan 1", "Scan 2", ...).
     * The chart model stores and exports data under these names.
     */
    private static final String PREVIEW_NAME = "Scan";
    private static final Color PREVIEW_COLOUR = Color.web("#333333");
    /**
     * Kept traces cycle through these eight colours: trace n takes index (n - 1) % 8, so "Scan 9"
     * reuses the first colour.
     */
    private static final Color[] TRACE_COLOURS = {
            Color.web("#0066FF"), Color.web("#FF6600"), Color.web("#00A651"), Color.web("#CC0099"),
            Color.web("#7F3FBF"), Color.web("#00A0B0"), Color.web("#D4A000"), Color.web("#E0301E") };

    /**
     * One frequency response curve: its name and colour, the scan point it was taken at, its data
     * and, once kept, its marker in the 3D view.
     */
    private static final class Trace {
        private final String name;
        private final Color colour;
        /**
         * Null for microphone traces, which are not taken at a scan point.
         */
        private final ScanPoint scanPoint;
        /**
         * A kept trace shares this list with the preview it was taken from.
         */
        private final ObservableList<ComplexDataSet> data;
        /**
         * Set only for kept traces, and only when a 3D viewer exists; removeMarker disposes it.
         */
        private MicrophoneMarker marker;

        private Trace(String name, Color colour, ScanPoint scanPoint, ObservableList<ComplexDataSet> data) {
            this.name = name;
            this.colour = colour;
            this.scanPoint = scanPoint;
            this.data = data;
        }
    }

    private final Injector injector;
    private final UIModel uiModel;
    private final SPLService splService;
    private final SPLFreqResponseChartFactory chartFactory;
    private final SPLFreqResponseChartService chartService;
    private final DeviceLibraryService deviceLibraryService;
    private final DialogFactoryService dialogFactoryService;
    /**
     * Collected once when the dialog opens; its start and stop indices are not refreshed by later
     * calculations.
     */
    private final SplData splData;
    /**
     * Read once from the user configuration and passed to every chart build.
     */
    private final double speedOfSound;
    private final Project project;
    private final MicrophonesWidgetService microphonesService;
    private final DialogSelectionChangedMediator selectionMediator;

    /**
     * Holds the shown traces' data keyed by trace name; rebuildCharts clears and refills it, and
     * exportData writes it out.
     */
    private final ChartModel chartModel = new ChartModel();
    /**
     * One chart, or two for the dual plot; empty when no trace is shown.
     */
    private final List<MultiAxesXYChart<VoidChartDataExtraValue>> charts = new ArrayList<>();
    /**
     * Kept across rebuilds so the chart factory applies the chosen ranges to each new chart.
     */
    private final Map<AxisKey, RangeOptions> axisRangeOptions = new EnumMap<>(AxisKey.class);
    /**
     * Kept traces in commit order; only clearAllScanTraces and dispose empty it.
     */
    private final List<Trace> traces = new ArrayList<>();
    /**
     * The latest hover response; null until a scan point with data is hovered, and again after
     * clearing.
     */
    private Trace preview;
    /**
     * Numbers kept traces; only clearAllScanTraces resets it, so numbering restarts at 1 after a
     * clear.
     */
    private int traceCounter;

    private SmoothingMethod currentSmoothingMethod = DEFAULT_SMOOTHING_METHOD;
    private SPLFreqResponseChartType selectedChartType = SPLFreqResponseChartType.NO_PHASE;

    private SPLFreqResponseToolbar toolbar;
    private VBox chartPane;
    private VBox legendPane;
    private Label infoLabel;
    private MicrophonesWidget microphonesWidget;
    private ReceiverPointSelectionPanel receiverPointPanel;

    /**
     * Each new selected scan point replaces the preview; showPreview ignores null.
     */
    private final ChangeListener<? super ScanPoint> recPointListener = (obs, oldVal, newVal) -> showPreview(newVal);
    /**
     * Shared by every watched microphone property, so any edit leads to one rebuild, store and
     * dirty flag.
     */
    private final ChangeListener<Object> microphoneListener = (obs, oldVal, newVal) -> microphonesChanged();
    // A finished SPL calculation gives the microphones new traces.
    private final ChangeListener<Boolean> splDirtyListener = (obs, wasDirty, dirty) -> {
        if (!dirty) {
            rebuildCharts();
        }
    };
    /**
     * Tree events from any item reach this handler on the root; newly added microphones are
     * watched first so their later edits are seen, and every event, removals included, rebuilds
     * the charts and stores the microphones.
     */
    private final EventHandler<TreeModificationEvent<AbstractItemModel>> microphonesTreeListener = event -> {
        event.getAddedChildren().forEach(this::watchMicrophone);
        microphonesChanged();
    };

    /**
     * Services are taken from the injector; the order of the steps below matters, as the later
     * comments explain.
     */
    @Inject
    public SPLFreqResponseToolDialog(@Named("primaryStage") Stage stage, Injector injector, UIModel uiModel) throws Exception {
        super(stage, "com/evberen/d3/ui/base/components/dialogs/spl/SPLFreqResponseToolDialog",
                "com/evberen/d3/ui/base/components/dialogs/spl/SPLFreqResponseToolDialog.css", injector, UIContext.SPL);
        this.injector = injector;
        this.uiModel = uiModel;
        this.splService = injector.getInstance(SPLService.class);
        this.chartFactory = injector.getInstance(SPLFreqResponseChartFactory.class);
        this.chartService = injector.getInstance(SPLFreqResponseChartService.class);
        this.deviceLibraryService = injector.getInstance(DeviceLibraryService.class);
        this.dialogFactoryService = injector.getInstance(DialogFactoryService.class);
        // Used for the phase and compensation work of the chart factory and service.
        this.speedOfSound = injector.getInstance(D3UserConfig.class).speedOfSound();
        // The project is captured once; the microphones are read from it and written back to it.
        this.project = injector.getInstance(ProjectModelService.class).getProject();
        this.microphonesService = injector.getInstance(MicrophonesWidgetService.class);
        this.selectionMediator = injector.getInstance(DialogSelectionChangedMediator.class);
        // The frequency band of the calculation, to cut the responses to it.
        this.splData = injector.getInstance(SplDataCollector.class).collectSplData(new NullProgressDelegate());

        setTitle(getBundle().getString("SPLFreqResponseToolDialog.title.text"));
        initStyle(StageStyle.DECORATED);
        setResizable(true);
        setWidth(DEFAULT_WIDTH);
        setHeight(DEFAULT_HEIGHT);

        // Filled before loadMicrophones runs its first rebuild, which passes this map to the chart
        // factory.
        axisRangeOptions.put(AxisKey.MAG, new RangeOptions(AxisKey.MAG, true, RangeOptions.DEFAULT_MIN_DB,
                RangeOptions.DEFAULT_MAX_DB, 5.0));
        axisRangeOptions.put(AxisKey.PHS, new RangeOptions(AxisKey.PHS, false, -180.0, 180.0, 20.0));

        // The button bar is hidden, but JavaFX lets the window close only when the dialog pane has
        // a cancel-type button such as CLOSE.
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // createContent must come first: loadMicrophones reads the microphones widget, and
        // rebuildCharts uses the chart and legend panes.
        getDialogPane().setContent(createContent());
        getDialogPane().setPadding(new Insets(0));

        // Runs before the listeners are added and stores directly, not through microphonesChanged,
        // so opening the dialog does not mark the project dirty.
        loadMicrophones();
        // These three listeners stay registered until dispose removes them.
        uiModel.selectedRecPointProperty().addListener(recPointListener);
        uiModel.selectionProperty().addListener(selectionMediator);
        uiModel.getIndicators().splDirtyProperty().addListener(splDirtyListener);
        // Hover previews come in through the selected scan point, so the scan tool is made the
        // active user tool; dispose puts the user tools back to their default state.
        activateSPLScanAction();
    }

    @Override
    protected DialogPane createDialogPane() {
        // The toolbar has its own Exit button, so the standard button bar is not shown.
        return new DialogPane() {
            @Override
            protected Node createButtonBar() {
                return null;
            }
        };
    }

    /**
     * Undoes what the constructor and loadMicrophones set up; the microphones stored into the
     * project are kept.
     */
    @Override
    protected void dispose() {
        super.dispose();
        uiModel.selectedRecPointProperty().removeListener(recPointListener);
        uiModel.selectionProperty().removeListener(selectionMediator);
        uiModel.getIndicators().splDirtyProperty().removeListener(splDirtyListener);
        microphonesWidget.getTreeView().getRoot().removeEventHandler(TreeItem.treeNotificationEvent(), microphonesTreeListener);
        microphonesWidget.detach(project);
        // Only kept traces can hold markers; the preview never gets one.
        traces.forEach(this::removeMarker);
        traces.clear();
        preview = null;
        UserToolsUIService userToolsUIService = injector.getInstance(UserToolsUIService.class);
        // Resets only when the user tools are not already in their default state.
        if (!userToolsUIService.isDefaultState()) {
            userToolsUIService.resetToDefaultState();
        }
    }

    /**
     * Builds the toolbar above a row of the microphones column (widget over the receiver point
     * panel), the chart column and the legend. Both panels are registered with the selection
     * mediator, which the constructor also adds as a listener to the UI model's selection.
     */
    private Pane createContent() {
        microphonesWidget = injector.getInstance(MicrophonesWidget.class);
        // Paired with detach(project) in dispose.
        microphonesWidget.attach(project);
        receiverPointPanel = injector.getInstance(ReceiverPointSelectionPanel.class);
        selectionMediator.registerWidget(microphonesWidget);
        selectionMediator.registerWidget(receiverPointPanel);
        VBox microphonesPane = new VBox(microphonesWidget, receiverPointPanel);
        microphonesPane.setMinWidth(MICROPHONES_WIDTH);

        toolbar = injector.getInstance(SPLFreqResponseToolbar.class);

        // Kept as the first child of the chart column; rebuildCharts removes every other child but
        // this one.
        infoLabel = new Label("Hover over the SPL contour to view its frequency response");
        chartPane = new VBox(4, infoLabel);
        chartPane.setId("SplFreqResponsePanel");
        chartPane.setPadding(new Insets(6));
        chartPane.setFillWidth(true);
        HBox.setHgrow(chartPane, Priority.ALWAYS);

        legendPane = new VBox(4);
        legendPane.setPadding(new Insets(6));
        legendPane.getStyleClass().add("legend-pane");
        // Both invisible and unmanaged, so the legend takes no width until setLegendVisible(true).
        legendPane.setVisible(false);
        legendPane.setManaged(false);

        HBox center = new HBox(microphonesPane, chartPane, legendPane);
        VBox.setVgrow(center, Priority.ALWAYS);

        VBox layout = new VBox(toolbar, center);
        // Binding to the dialog pane's size lets the content follow the window when it is resized.
        layout.prefWidthProperty().bind(getDialogPane().widthProperty());
        layout.prefHeightProperty().bind(getDialogPane().heightProperty());
        return layout;
    }

    private void activateSPLScanAction() {
        // If the registry has no scan action, the active user tool is left as it is.
        UserToolD3Action scanAction = injector.getInstance(ActionsRegistry.class).getAction(SPLScanAction.class);
        if (scanAction != null) {
            injector.getInstance(UserToolsUIService.class).setSelectedUserTool(scanAction);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Toolbar API

    public SmoothingMethod getCurrentSmoothingMethod() {
        return currentSmoothingMethod;
    }

    /**
     * Smoothing is applied while charts are built, so the charts are rebuilt.
     */
    public void setCurrentSmoothingMethod(SmoothingMethod smoothingMethod) {
        this.currentSmoothingMethod = smoothingMethod;
        rebuildCharts();
    }

    /**
     * @return the range options of the axis (the magnitude axis autoscales until set otherwise)
     */
    public RangeOptions getRangeOptions(AxisKey axisKey) {
        return axisRangeOptions.get(axisKey);
    }

    /**
     * Applied to the existing charts at once, without a rebuild, and stored so later rebuilds use
     * it too.
     */
    public void setRangeOptions(RangeOptions rangeOptions) {
        axisRangeOptions.put(rangeOptions.getAxisKey(), rangeOptions);
        charts.forEach(chart -> chart.setRangeOptions(rangeOptions));
    }

    public SPLFreqResponseChartType getSelectedChartType() {
        return selectedChartType;
    }

    public void setSelectedChartType(SPLFreqResponseChartType chartType) {
        this.selectedChartType = chartType;
        rebuildCharts();
    }

    public void setLegendVisible(boolean visible) {
        legendPane.setVisible(visible);
        legendPane.setManaged(visible);
    }

    /**
     * @return true if a click in the 3D view keeps the preview as a new trace
     */
    public boolean isAccumulateEnabled() {
        // False while the toolbar has not been created yet.
        return toolbar != null && toolbar.isAccumulateEnabled();
    }

    /**
     * Keeps the current preview as a numbered trace and marks its point in the 3D view.
     */
    public void commitCurrentPreview() {
        // Nothing to keep until a hover has produced a preview.
        if (preview == null) {
            return;
        }
        // Example: the third commit gives "Scan 3" with colour index 2; the preview stays as well
        // and is shown after the kept traces.
        traceCounter++;
        Trace trace = new Trace(PREVIEW_NAME + " " + traceCounter, TRACE_COLOURS[(traceCounter - 1) % TRACE_COLOURS.length],
                preview.scanPoint, preview.data);
        D3ViewerService viewerService = injector.getInstance(D3ViewerService.class);
        // Without a viewer the trace is still kept, just with no marker.
        if (viewerService.getViewer() != null) {
            trace.marker = new MicrophoneMarker(viewerService.getViewer(), preview.scanPoint.getPoint(), trace.colour);
        }
        traces.add(trace);
        rebuildCharts();
    }

    /**
     * Removes all traces (kept ones and the preview) and their markers.
     */
    public void clearAllScanTraces() {
        // Microphone traces are not touched here; rebuildCharts creates them again from the panel.
        traces.forEach(this::removeMarker);
        traces.clear();
        traceCounter = 0;
        preview = null;
        infoLabel.setText("Hover over the SPL contour to view its frequency response");
        rebuildCharts();
    }

    /**
     * Asks for a directory and writes each shown trace into a file there.
     */
    public void exportData() {
        File directory = dialogFactoryService.showDirectoryChooseDialog();
        // Null means the chooser was cancelled.
        if (directory == null) {
            return;
        }
        try {
            // The chart model holds what the last rebuild pushed, so the traces on screen are what
            // gets written.
            chartModel.exportChartData(directory.getAbsolutePath());
        } catch (ChartModelException e) {
            LOGGER.error("Frequency response export to {} failed", directory, e);
            dialogFactoryService.showErrorDialog("Export failed", e.getMessage());
        }
    }

    //----------------------------------------------------------------------------------------------
    // Traces

    private void removeMarker(Trace trace) {
        // Clearing the field makes a second call do nothing.
        if (trace.marker != null) {
            trace.marker.dispose();
            trace.marker = null;
        }
    }

    /**
     * Makes the response at the scan point the preview trace; a point without data keeps the
     * previous preview.
     */
    private void showPreview(ScanPoint scanPoint) {
        // A null point, or one off the SPL contour, keeps the previous preview and label.
        if (scanPoint == null || scanPoint.getSPLFace() == null) {
            return;
        }
        Face venueFace = scanPoint.getSPLFace().getVenueFace();
        ComplexMatrix pressure = splService.getFaceComplexPressureSum(venueFace);
        double[][] recPoints = splService.getSPLModel().getReceiverPointsAsDoubleArray(venueFace);
        // No result yet for this face (not calculated, or no receivers), so the preview is kept.
        if (pressure == null || recPoints == null || recPoints.length == 0) {
            return;
        }
        // The pointer rarely hits a receiver exactly, so the nearest receiver on the hovered face
        // is used.
        int index = findNearestReceiverPoint(recPoints, scanPoint.getPoint());
        ObservableList<ComplexDataSet> data = extractComplexDataSet(pressure, index);
        if (data == null || data.isEmpty()) {
            return;
        }
        float[] spl = splService.getFaceSPL(venueFace);
        // If the face has no SPL for this receiver, NaN is shown and the label reads "NaN dB".
        float splValue = (spl != null && index < spl.length) ? spl[index] : Float.NaN;
        // Example: receiver (1.2, 3.45, 0.5) with 94.27 dB shows "Receiver (1.20, 3.45, 0.50)  |
        // SPL: 94.3 dB".
        infoLabel.setText(String.format("Receiver (%.2f, %.2f, %.2f)  |  SPL: %.1f dB", recPoints[index][0], recPoints[index][1],
                recPoints[index][2], splValue));
        // Replaces the preview; an earlier preview is lost unless it was kept by
        // commitCurrentPreview.
        preview = new Trace(PREVIEW_NAME, PREVIEW_COLOUR, scanPoint, data);
        rebuildCharts();
    }

    /**
     * Linear search with a strict less-than, so the first of equally near receivers wins. Example:
     * receivers at x = 0 and x = 1 with the point at x = 0.6 give distances 0.6 and 0.4, so index
     * 1. Callers pass a non-empty array; an empty one would return 0.
     */
    private static int findNearestReceiverPoint(double[][] recPoints, Point3D point) {
        double minDist = Double.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < recPoints.length; i++) {
            double dist = point.distance(recPoints[i][0], recPoints[i][1], recPoints[i][2]);
            if (dist < minDist) {
                minDist = dist;
                index = i;
            }
        }
        return index;
    }

    /**
     * The (frequency, complex pressure) pairs of one receiver over the calculated band.
     */
    private ObservableList<ComplexDataSet> extractComplexDataSet(ComplexMatrix matrix, int recPtIndex) {
        // Null when there are no rows or the receiver index is beyond them.
        if (matrix.getReal() == null || recPtIndex >= matrix.getReal().length) {
            return null;
        }
        FreqVector freqVector = deviceLibraryService.getFreqVector();
        float[] real = matrix.getReal()[recPtIndex];
        float[] imag = matrix.getImag()[recPtIndex];
        // Without SPL data the whole row is used; otherwise the band runs from the start index up
        // to the stop index, which is excluded.
        int start = splData != null ? splData.getFrqStartIndex() : 0;
        // The row length caps the end: with a stop index of 200 and a row of 150 values,
        // frequencies 0..149 of the band are read.
        int end = Math.min(splData != null ? splData.getFrqStopIndex() : freqVector.length(), real.length);
        ObservableList<ComplexDataSet> result = FXCollections.observableArrayList();
        for (int j = start; j < end; j++) {
            // Column j of the row is paired with entry j of the library's frequency vector, so
            // both must use the same frequency indexing.
            result.add(new ComplexDataSet(freqVector.getValue(j), new Complex(real[j], imag[j])));
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    // Microphones

    /**
     * Shows the project's microphones in the microphones panel, then follows the panel.
     */
    private void loadMicrophones() {
        // Each project microphone is copied into a new panel model; the microphone number is not
        // copied.
        TreeItem<AbstractItemModel> root = microphonesWidget.getTreeView().getRoot();
        for (Microphone microphone : project.getMicrophones().values()) {
            MicrophoneItemModel model = new MicrophoneItemModel();
            model.setName(microphone.getName());
            model.setVenueFace(microphone.getVenueFace());
            model.setX(microphone.getX());
            model.setY(microphone.getY());
            model.setZ(microphone.getZ());
            model.setOn(microphone.isOn());
            model.setRelativeMode(microphone.isRelativeMode());
            ItemStyleAttributes style = new ItemStyleAttributes();
            style.setColour(microphone.getColour());
            model.setItemStyleAttributes(style);
            MicrophoneItem item = new MicrophoneItem(model, microphonesWidget.getTreeView(), injector);
            root.getChildren().add(item);
            watchMicrophone(item);
        }
        // Added after the loop so the initial additions neither store the microphones twice nor
        // mark the project dirty.
        root.addEventHandler(TreeItem.treeNotificationEvent(), microphonesTreeListener);
        // The panel numbers the microphones anew, and the 3D view selects them by these numbers.
        rebuildCharts();
        storeMicrophones();
    }

    private void watchMicrophone(TreeItem<AbstractItemModel> item) {
        // Group items are not watched; only microphones carry the properties below.
        if (item instanceof MicrophoneItem microphoneItem) {
            MicrophoneItemModel model = microphoneItem.getModel();
            for (ObservableValue<?> property : List.of(model.nameProperty(), model.onProperty(), model.xProperty(),
                    model.yProperty(), model.zProperty(), model.micNumberProperty())) {
                // A microphone moved between groups is added again, so it is not watched twice.
                property.removeListener(microphoneListener);
                property.addListener(microphoneListener);
            }
        }
    }

    /**
     * Any microphone edit or tree change redraws the traces, writes the microphones back, and
     * marks the project as changed.
     */
    private void microphonesChanged() {
        rebuildCharts();
        storeMicrophones();
        uiModel.getIndicators().setProjectDirty(true);
    }

    /**
     * Puts the panel's microphones into the project, which saves them, and draws them in the 3D view.
     */
    private void storeMicrophones() {
        // The panel is the source: all of the project's microphones are removed and replaced by
        // one built from each panel item, numbered as the panel numbers them.
        List<Microphone> microphones = new ArrayList<>();
        for (MicrophoneItem item : microphonesService.getMicrophoneItems(microphonesWidget.getTreeView())) {
            MicrophoneItemModel model = item.getModel();
            ItemStyleAttributes style = model.getItemStyleAttributes();
            microphones.add(new Microphone(model.getMicNumber(), model.getName(), model.getVenueFace(), model.isOn(),
                    model.isRelativeMode(), model.getX(), model.getY(), model.getZ(), style.getColour(), style.getStrokewidth()));
        }
        project.getVenue().removeMicrophones(project.getMicrophones().values());
        project.getVenue().addMicrophones(microphones);
        // Redraws the microphones in the 3D view from the new project state.
        injector.getInstance(MicrophoneRenderer.class).refresh();
    }

    /**
     * A trace per enabled microphone, at the calculated receiver nearest to it, whose SPL becomes the
     * microphone's total SPL.
     */
    private List<Trace> createMicrophoneTraces() {
        // Runs on every rebuild and updates each microphone's venue face and total SPL, including
        // microphones that are off; only enabled ones with data get a trace.
        List<Trace> result = new ArrayList<>();
        for (MicrophoneItem item : microphonesService.getMicrophoneItems(microphonesWidget.getTreeView())) {
            MicrophoneItemModel microphone = item.getModel();
            int index = placeOnNearestReceiver(microphone);
            // A negative index means no calculated face has receivers, so there is no SPL to read.
            float[] spl = index < 0 ? null : splService.getFaceSPL(microphone.getVenueFace());
            if (spl != null && index < spl.length) {
                microphone.setTotalSpl(spl[index]);
            }
            ComplexMatrix pressure = index < 0 ? null : splService.getFaceComplexPressureSum(microphone.getVenueFace());
            ObservableList<ComplexDataSet> data = pressure != null ? extractComplexDataSet(pressure, index) : null;
            if (microphone.isOn() && data != null && !data.isEmpty()) {
                result.add(new Trace(microphone.getName(), microphone.getItemStyleAttributes().getColour(), null, data));
            }
        }
        return result;
    }

    /**
     * Pins the microphone to the face of the calculated receiver nearest to it.
     *
     * @return the index of that receiver on its face, or -1 when no SPL is calculated
     */
    private int placeOnNearestReceiver(MicrophoneItemModel microphone) {
        // Searches every calculated face and keeps the nearest receiver overall. Example: nearest
        // on face A at 2.0 and on face B at 0.5 gives B's index, and B becomes the microphone's
        // face. If no face has receivers, -1 is returned and the face is left as it was.
        Point3D point = new Point3D(microphone.getX(), microphone.getY(), microphone.getZ());
        double minDist = Double.MAX_VALUE;
        int result = -1;
        for (SPLCalcFace calcFace : splService.getSPLModel().getSplCalFaces()) {
            Face venueFace = calcFace.getSplFace().getVenueFace();
            double[][] recPoints = splService.getSPLModel().getReceiverPointsAsDoubleArray(venueFace);
            if (recPoints != null && recPoints.length > 0) {
                int index = findNearestReceiverPoint(recPoints, point);
                double dist = point.distance(recPoints[index][0], recPoints[index][1], recPoints[index][2]);
                if (dist < minDist) {
                    minDist = dist;
                    result = index;
                    microphone.setVenueFace(venueFace);
                }
            }
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    // Charts

    /**
     * Builds the charts of the selected type again from all traces (kept ones first, then the
     * microphones' ones, then the preview), and the legend.
     */
    private void rebuildCharts() {
        // The info label stays; the old charts, chart model data and legend entries are all
        // dropped.
        chartPane.getChildren().retainAll(infoLabel);
        charts.clear();
        chartModel.clearData();
        legendPane.getChildren().clear();

        // This order sets both the chart series order and the legend order.
        List<Trace> shown = new ArrayList<>(traces);
        shown.addAll(createMicrophoneTraces());
        if (preview != null) {
            shown.add(preview);
        }
        for (Trace trace : shown) {
            // The data handed to the charts is read back from the chart model under the trace's
            // name, so each trace needs a name distinct from the others shown.
            chartModel.pushComplexData(trace.name, trace.data);
            chartModel.setVisible(trace.name, true);
            List<ComplexDataSet> data = chartModel.getComplexData(trace.name);
            // The trace's position in the shown list becomes the receiver point number of the
            // throwaway microphone model.
            MicrophoneItemModel microphone = createMicrophone(trace, shown.indexOf(trace));
            // The first trace creates charts of the selected type and later ones are added to
            // them; with no traces only the info label remains.
            if (charts.isEmpty()) {
                createCharts(microphone, data);
            } else {
                chartFactory.addChartData(charts, chartModel, microphone, data, selectedChartType, currentSmoothingMethod,
                        speedOfSound);
            }
            Rectangle swatch = new Rectangle(12, 12, trace.colour);
            legendPane.getChildren().add(new Label(trace.name, swatch));
        }
    }

    private void createCharts(MicrophoneItemModel microphone, List<ComplexDataSet> data) {
        // Magnitude-only and dual plots get the compensated responses; the over plot gets the raw
        // data together with the speed of sound. Types other than over and dual plot fall to the
        // magnitude-only default.
        List<ComplexDataSet> compensated = chartService.compensateResponses(data, 0.0, speedOfSound);
        switch (selectedChartType) {
            case OVER_PLOT -> charts.add(chartFactory.getMagAndPhaseOverPlotChart(chartModel, microphone, data,
                    currentSmoothingMethod, speedOfSound, axisRangeOptions));
            case DUAL_PLOT -> {
                charts.add(chartFactory.getMagnitudeChart(chartModel, microphone, compensated, currentSmoothingMethod,
                        axisRangeOptions));
                charts.add(chartFactory.getPhaseChart(chartModel, microphone, compensated, axisRangeOptions));
            }
            default -> charts.add(chartFactory.getMagnitudeChart(chartModel, microphone, compensated, currentSmoothingMethod,
                    axisRangeOptions));
        }
        for (MultiAxesXYChart<VoidChartDataExtraValue> chart : charts) {
            VBox.setVgrow(chart, Priority.ALWAYS);
            chartPane.getChildren().add(chart);
        }
    }

    /**
     * Builds a microphone model just for the chart factory, carrying the trace's name and colour
     * and its position as the receiver point number.
     */
    private static MicrophoneItemModel createMicrophone(Trace trace, int index) {
        ReceiverPoint receiverPoint = new ReceiverPoint((long) index);
        receiverPoint.setName(trace.name);
        MicrophoneItemModel microphone = new MicrophoneItemModel(receiverPoint);
        ItemStyleAttributes style = new ItemStyleAttributes();
        style.setColour(trace.colour);
        microphone.setItemStyleAttributes(style);
        return microphone;
    }
}
