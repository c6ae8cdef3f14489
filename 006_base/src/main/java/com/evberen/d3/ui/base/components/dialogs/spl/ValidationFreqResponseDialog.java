/*
 * Shows a resizable dialog that compares two frequency responses at one receiver point: a GPU one
 * from SPLService and a CPU one from ValidationResultsHolder, drawn as magnitude and phase charts.
 * The constructor gets the services, builds the layout, collects SPL data once and listens to the
 * UI model's selected receiver point. Each selection change runs a fixed path: find the nearest
 * receiver point, read its SPL values into the info label, turn both complex pressure rows into
 * frequency data sets, then rebuild the charts. The chart model, the chart list and the chart pane
 * are shared state that each redraw clears and fills again.
 */
package com.evberen.d3.ui.base.components.dialogs.spl;

import com.google.inject.Injector;
import com.evberen.common.core.config.types.charts.AxisKey;
import com.evberen.common.core.config.types.charts.RangeOptions;
import com.evberen.common.core.config.types.charts.data.SeriesData;
import com.evberen.common.core.config.types.charts.data.VoidChartDataExtraValue;
import com.evberen.common.core.config.types.charts.fr.SPLFreqResponseChartType;
import com.evberen.common.core.config.types.charts.fr.SmoothingMethod;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.ui.components.charts.MultiAxesXYChart;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.common.utils.taskprogress.NullProgressDelegate;
import com.evberen.d3.core.components.charts.model.spl.fr.ChartModel;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.core.soundpressure.datastores.SplData;
import com.evberen.d3.core.soundpressure.utils.ValidationResultsHolder;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.base.UserToolD3Action;
import com.evberen.d3.ui.base.actions.soundpressure.SPLScanAction;
import com.evberen.d3.ui.base.actions.soundpressure.scan.ScanPoint;
import com.evberen.d3.ui.base.components.dialogs.base.AbstractD3Dialog;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ItemStyleAttributes;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ReceiverPoint;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.UserToolsUIService;
import com.evberen.d3.ui.base.services.charts.spl.fr.SPLFreqResponseChartService;
import com.evberen.d3.ui.base.services.charts.spl.fr.utils.SPLFreqResponseChartFactory;
import com.evberen.d3.ui.base.soundpressure.SplDataCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationFreqResponseDialog extends AbstractD3Dialog<Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationFreqResponseDialog.class);
    private static final double DEFAULT_WIDTH = 800;
    private static final double DEFAULT_HEIGHT = 600;
    /**
     * Used as the series key in chartModel and as the series name that applyDashStyle matches, so
     * both uses must stay equal.
     */
    private static final String GPU_SERIES_NAME = "GPU";
    private static final String CPU_SERIES_NAME = "CPU";
    private static final Color GPU_COLOUR = Color.web("#FF6600");
    private static final Color CPU_COLOUR = Color.web("#0066FF");
    /**
     * Passed as the smoothing to both the magnitude chart and the added GPU series through
     * currentSmoothing.
     */
    private static final SmoothingMethod DEFAULT_SMOOTHING = SmoothingMethod.NONE;

    private UIModel uiModel;
    private SPLService splService;
    private ValidationResultsHolder validationResults;
    private SPLFreqResponseChartFactory chartFactory;
    private SPLFreqResponseChartService chartService;
    private DeviceLibraryService deviceLibraryService;
    private UserToolsUIService userToolService;
    private ActionsRegistry actionsRegistry;
    private D3UserConfig userConfig;
    /**
     * Supplies the frequency start and stop indices for extraction; when null, the whole frequency
     * vector is used.
     */
    private SplData splData;
    /**
     * Read once in the constructor and reused for every response compensation.
     */
    private double speedOfSound;

    /**
     * Reused across selections; createDualCharts clears its data before pushing the new CPU and
     * GPU series.
     */
    private final ChartModel chartModel = new ChartModel();
    /**
     * Holds the charts currently in chartPane so that GPU data and dash styling can be applied to
     * all of them together.
     */
    private final List<MultiAxesXYChart<VoidChartDataExtraValue>> charts = new ArrayList<>();
    /**
     * Only the phase axis is configured here, to a fixed range of -180 to 180 with steps of 20;
     * the chart factory receives the whole map.
     */
    private final Map<AxisKey, RangeOptions> axisRangeOptions = new HashMap<>();
    private SmoothingMethod currentSmoothing = DEFAULT_SMOOTHING;

    /**
     * chartPane and infoLabel are created in createContent and rewritten on every selection, so
     * they must exist before the listener can fire.
     */
    private VBox chartPane;
    private Label infoLabel;

    /**
     * Kept in a field so that the very same listener instance can be removed later; removing a new
     * lambda would not detach this one.
     */
    private final ChangeListener<? super ScanPoint> recPointListener = (obs, oldVal, newVal) -> {
        displayRecPointData(newVal);
    };

    @Inject
    public ValidationFreqResponseDialog(@Named("primaryStage") Stage primaryStage,
                                        Injector injector,
                                        UIModel uiModel) throws Exception {
        // The superclass is given a resource path and a stylesheet; getBundle(), which supplies
        // the title below, relies on this setup.
        super(primaryStage, "com/martinaudio/d3/ui/base/components/dialogs/spl/ValidationFreqResponseDialog",
                "com/evberen/d3/ui/base/components/dialogs/spl/ValidationFreqResponseDialog.css");
        this.uiModel = uiModel;

        // Services are taken from the injector here instead of being constructor parameters; the
        // data collector is needed only in this constructor.
        this.splService = injector.getInstance(SPLService.class);
        this.validationResults = injector.getInstance(ValidationResultsHolder.class);
        this.chartFactory = injector.getInstance(SPLFreqResponseChartFactory.class);
        this.chartService = injector.getInstance(SPLFreqResponseChartService.class);
        this.deviceLibraryService = injector.getInstance(DeviceLibraryService.class);
        this.userToolService = injector.getInstance(UserToolsUIService.class);
        this.actionsRegistry = injector.getInstance(ActionsRegistry.class);
        this.userConfig = injector.getInstance(D3UserConfig.class);
        SplDataCollector splDataCollector = injector.getInstance(SplDataCollector.class);

        this.setTitle(getBundle().getString("ValidationFreqResponseDialog.title.text"));
        this.initStyle(StageStyle.DECORATED);
        this.setResizable(true);

        this.setWidth(DEFAULT_WIDTH);
        this.setHeight(DEFAULT_HEIGHT);

        // Close is the only button, and the dialog result type is Void, so nothing is returned to
        // the caller.
        this.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // Must run before the selection listener is added, because displayRecPointData writes into
        // the label and pane built here.
        Pane content = createContent();
        this.getDialogPane().setContent(content);
        // The padding is zero here because the content VBox already adds its own 10-pixel padding.
        this.getDialogPane().setPadding(new Insets(0));

        // Pre-fetch values that don't depend on the receiver point selection
        this.speedOfSound = userConfig.speedOfSound();

        // Configure standard axis ranges
        axisRangeOptions.put(AxisKey.PHS, new RangeOptions(AxisKey.PHS,
                false, -180.0, 180.0, 20.0));

        // Collect SPL data for frequency extraction
        splData = splDataCollector.collectSplData(new NullProgressDelegate());

        // Listen for receiver point selection changes
        uiModel.selectedRecPointProperty().addListener(recPointListener);

        // Remove listener on close
        this.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            // Detaching when the dialog is hidden stops a closed dialog from redrawing charts and
            // keeps the UI model from holding a reference to it.
            if (!isShowing) {
                uiModel.selectedRecPointProperty().removeListener(recPointListener);
            }
        });

        // Selects the scan tool so the user can pick points; this runs after the listener is in
        // place so that the first pick is handled.
        activateSPLScanAction();
    }

    private Pane createContent() {
        VBox layout = new VBox(8);
        layout.setPadding(new Insets(10));
        // The layout's preferred size follows the dialog pane, so resizing the dialog resizes the
        // charts.
        layout.prefHeightProperty().bind(getDialogPane().heightProperty());
        layout.prefWidthProperty().bind(getDialogPane().widthProperty());

        infoLabel = new Label("Hover over the SPL contour to view frequency responses");
        infoLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #555555;");

        chartPane = new VBox();
        chartPane.setFillWidth(true);
        // Lets the chart area take all vertical space left below the label; each chart added later
        // also gets ALWAYS growth.
        VBox.setVgrow(chartPane, Priority.ALWAYS);

        layout.getChildren().addAll(infoLabel, chartPane);
        return layout;
    }

    /**
     * Any failure is only logged, so the dialog still opens even if the scan tool cannot be
     * selected.
     */
    private void activateSPLScanAction() {
        try {
            UserToolD3Action scanAction = actionsRegistry.getAction(SPLScanAction.class);
            if (scanAction != null) {
                userToolService.setSelectedUserTool(scanAction);
            }
        } catch (Exception e) {
            LOGGER.warn("Could not activate SPL scan action", e);
        }
    }

    /**
     * Updates the label and the charts for one scan point; each early return leaves the previous
     * label and charts on screen.
     */
    private void displayRecPointData(ScanPoint scanPoint) {
        if (scanPoint == null) return;

        SPLFace splFace = scanPoint.getSPLFace();
        Face venueFace = splFace.getVenueFace();
        long faceId = splFace.getId();

        // Get GPU complex pressure sum
        ComplexMatrix gpuComplex = splService.getFaceComplexPressureSum(venueFace);

        // Get CPU complex pressure sum
        ComplexMatrix cpuComplex = validationResults.getCpuComplexPressureSum(faceId);

        // Missing GPU data aborts the update, while missing CPU data is allowed and leads to a
        // GPU-only chart.
        if (gpuComplex == null) {
            LOGGER.warn("No GPU complex pressure data for face {}", faceId);
            return;
        }

        // Find nearest receiver point index
        double[][] recPoints = splService.getSPLModel().getReceiverPointsAsDoubleArray(venueFace);
        if (recPoints == null || recPoints.length == 0) return;

        int recPtIndex = findNearestReceiverPoint(recPoints, scanPoint.getPoint());
        // An index of -1 is possible only if no distance compares below Double.MAX_VALUE, for
        // example with NaN coordinates.
        if (recPtIndex < 0) return;

        // Get SPL dB values
        float[] gpuSpl = splService.getFaceSPL(venueFace);
        float[] cpuSpl = validationResults.getCpuSpl(faceId);
        // A missing or too-short SPL array gives NaN, which the label prints as NaN, and the
        // difference is then NaN as well.
        float gpuSplVal = (gpuSpl != null && recPtIndex < gpuSpl.length) ? gpuSpl[recPtIndex] : Float.NaN;
        float cpuSplVal = (cpuSpl != null && recPtIndex < cpuSpl.length) ? cpuSpl[recPtIndex] : Float.NaN;

        // Update info label
        String infoText = String.format("Receiver (%d): (%.2f, %.2f, %.2f)  |  GPU: %.1f dB  |  CPU: %.1f dB  |  Diff: %.2f dB",
                recPtIndex,
                recPoints[recPtIndex][0], recPoints[recPtIndex][1], recPoints[recPtIndex][2],
                gpuSplVal, cpuSplVal, gpuSplVal - cpuSplVal);
        infoLabel.setText(infoText);

        // Extract frequency data for GPU and CPU
        FreqVector freqVector = deviceLibraryService.getFreqVector();
        // Frequency columns are taken from startIndex inclusive to endIndex exclusive; without
        // splData the whole range 0 to length() is used.
        int startIndex = splData != null ? splData.getFrqStartIndex() : 0;
        int endIndex = splData != null ? splData.getFrqStopIndex() : freqVector.length();

        ObservableList<ComplexDataSet> gpuFreqResp = extractComplexDataSet(
                gpuComplex, recPtIndex, freqVector, startIndex, endIndex);
        // A null CPU list sends createDualCharts down its GPU-only branch.
        ObservableList<ComplexDataSet> cpuFreqResp = cpuComplex != null
                ? extractComplexDataSet(cpuComplex, recPtIndex, freqVector, startIndex, endIndex)
                : null;

        // The result is null when the receiver index has no row in the GPU matrix.
        if (gpuFreqResp == null) {
            LOGGER.warn("Could not extract GPU frequency response for face {} receiver {}", faceId, recPtIndex);
            return;
        }

        // Build magnitude and phase charts for GPU and CPU
        createDualCharts(gpuFreqResp, cpuFreqResp);
    }

    /**
     * Does a linear search by Euclidean distance, and the strict comparison keeps the first index
     * on ties. For points (0,0,0) and (1,0,0), a query at (0.4,0,0) gives distances 0.4 and 0.6,
     * so index 0; a query at (0.5,0,0) ties and also returns 0.
     */
    private int findNearestReceiverPoint(double[][] recPoints, Point3D point) {
        double minDist = Double.MAX_VALUE;
        int index = -1;
        for (int i = 0; i < recPoints.length; i++) {
            Point3D recPt = new Point3D(recPoints[i][0], recPoints[i][1], recPoints[i][2]);
            double dist = point.distance(recPt);
            if (dist < minDist) {
                minDist = dist;
                index = i;
            }
        }
        return index;
    }

    private ObservableList<ComplexDataSet> extractComplexDataSet(ComplexMatrix matrix,
                                                                  int recPtIndex, FreqVector freqVector,
                                                                  int startIndex, int endIndex) {
        // Only the row count of the real part is checked; the imaginary part and the row lengths
        // are assumed to cover the same indices.
        if (matrix == null || matrix.getReal() == null || recPtIndex >= matrix.getReal().length) {
            return null;
        }

        float[] real = matrix.getReal()[recPtIndex];
        float[] imag = matrix.getImag()[recPtIndex];

        // Each entry pairs frequency j with column j of the receiver's row. With startIndex 2 and
        // endIndex 5, it holds three entries for columns 2, 3 and 4.
        ObservableList<ComplexDataSet> result = FXCollections.observableArrayList(new ArrayList<>());
        for (int j = startIndex; j < endIndex; j++) {
            double freq = freqVector.getValue(j);
            Complex complex = new Complex(real[j], imag[j]);
            result.add(new ComplexDataSet(freq, complex));
        }

        return result;
    }

    /**
     * Rebuilds the charts from scratch, so the earlier pane children, chart list and model data
     * are dropped first.
     */
    private void createDualCharts(ObservableList<ComplexDataSet> gpuData,
                                   ObservableList<ComplexDataSet> cpuData) {
        chartPane.getChildren().clear();
        charts.clear();
        chartModel.clearData();

        // Create microphone item models for colour coding
        ReceiverPoint cpuRecPt = new ReceiverPoint(1L);
        cpuRecPt.setName(CPU_SERIES_NAME);
        MicrophoneItemModel cpuMic = new MicrophoneItemModel(cpuRecPt);
        ItemStyleAttributes cpuStyle = new ItemStyleAttributes();
        cpuStyle.setColour(CPU_COLOUR);
        cpuMic.setItemStyleAttributes(cpuStyle);

        ReceiverPoint gpuRecPt = new ReceiverPoint(0L);
        gpuRecPt.setName(GPU_SERIES_NAME);
        MicrophoneItemModel gpuMic = new MicrophoneItemModel(gpuRecPt);
        ItemStyleAttributes gpuStyle = new ItemStyleAttributes();
        gpuStyle.setColour(GPU_COLOUR);
        gpuMic.setItemStyleAttributes(gpuStyle);

        // Build CPU charts first, then add GPU data to them
        if (cpuData != null) {
            chartModel.pushComplexData(CPU_SERIES_NAME, cpuData);
            chartModel.setVisible(CPU_SERIES_NAME, true);

            List<ComplexDataSet> cpuDataSet = chartModel.getComplexData(CPU_SERIES_NAME);
            // The CPU response is compensated here with 0.0 and the cached speed of sound before
            // it goes to the chart factory.
            List<ComplexDataSet> cpuCompensated = chartService.compensateResponses(
                    cpuDataSet, 0.0, speedOfSound);

            // Magnitude chart (CPU)
            MultiAxesXYChart<VoidChartDataExtraValue> magChart =
                    chartFactory.getMagnitudeChart(chartModel, cpuMic, cpuCompensated,
                            currentSmoothing, axisRangeOptions);
            charts.add(magChart);
            chartPane.getChildren().add(magChart);
            VBox.setVgrow(magChart, Priority.ALWAYS);

            // Phase chart (CPU)
            MultiAxesXYChart<VoidChartDataExtraValue> phaseChart =
                    chartFactory.getPhaseChart(chartModel, cpuMic, cpuCompensated, axisRangeOptions);
            charts.add(phaseChart);
            chartPane.getChildren().add(phaseChart);
            VBox.setVgrow(phaseChart, Priority.ALWAYS);

            // Add GPU data to the existing CPU charts
            chartModel.pushComplexData(GPU_SERIES_NAME, gpuData);
            chartModel.setVisible(GPU_SERIES_NAME, true);

            List<ComplexDataSet> gpuDataSet = chartModel.getComplexData(GPU_SERIES_NAME);
            // The GPU series is passed uncompensated together with speedOfSound, and it is added
            // to both charts already in the list.
            chartFactory.addChartData(charts, chartModel, gpuMic, gpuDataSet,
                    SPLFreqResponseChartType.DUAL_PLOT, currentSmoothing, speedOfSound);
        } else {
            // No CPU data: just show GPU
            chartModel.pushComplexData(GPU_SERIES_NAME, gpuData);
            chartModel.setVisible(GPU_SERIES_NAME, true);

            List<ComplexDataSet> gpuDataSet = chartModel.getComplexData(GPU_SERIES_NAME);
            List<ComplexDataSet> gpuCompensated = chartService.compensateResponses(
                    gpuDataSet, 0.0, speedOfSound);

            MultiAxesXYChart<VoidChartDataExtraValue> magChart =
                    chartFactory.getMagnitudeChart(chartModel, gpuMic, gpuCompensated,
                            currentSmoothing, axisRangeOptions);
            charts.add(magChart);
            chartPane.getChildren().add(magChart);
            VBox.setVgrow(magChart, Priority.ALWAYS);

            MultiAxesXYChart<VoidChartDataExtraValue> phaseChart =
                    chartFactory.getPhaseChart(chartModel, gpuMic, gpuCompensated, axisRangeOptions);
            charts.add(phaseChart);
            chartPane.getChildren().add(phaseChart);
            VBox.setVgrow(phaseChart, Priority.ALWAYS);
        }

        // Apply dash style to GPU series after charts are built
        for (MultiAxesXYChart<VoidChartDataExtraValue> chart : charts) {
            applyDashStyle(chart, GPU_SERIES_NAME);
        }
    }

    /**
     * Styles every series with the given name on the chart; a series whose node is still null is
     * skipped.
     */
    private void applyDashStyle(MultiAxesXYChart<VoidChartDataExtraValue> chart, String seriesName) {
        for (SeriesData<VoidChartDataExtraValue> seriesData : chart.getSeriesList()) {
            if (seriesName.equals(seriesData.getName())) {
                Node seriesNode = seriesData.getSeries().getNode();
                if (seriesNode != null) {
                    String existing = seriesNode.getStyle();
                    // The dash rule is appended to the existing inline style, so any colour
                    // already set on the node stays in place.
                    seriesNode.setStyle(existing + " -fx-stroke-dash-array: 8 4;");
                }
            }
        }
    }
}
