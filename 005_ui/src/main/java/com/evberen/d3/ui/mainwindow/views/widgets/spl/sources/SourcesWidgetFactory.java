/*
 * Builds the small JavaFX controls that the sources widget rows use: styled buttons, labels, gain
 * and delay spinners, menu items, expanders and speaker-type symbols. The filter button's graphic
 * and its tooltip draw a speaker setup's input EQ as a mini frequency-response chart through the
 * injected chart factory. Every mini chart, including a probe chart, shares the one ChartModel
 * created in the constructor. Both previews fix their magnitude axis to a 40 dB window centred on
 * the plotted level of a flat 0 dB curve, which is measured once per speed of sound and cached.
 * Spinners size their width to the rendered text of their range ends and refit when their font,
 * insets or skin change.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources;

import com.google.inject.Inject;
import com.evberen.common.core.config.types.charts.AxisKey;
import com.evberen.common.core.config.types.charts.RangeOptions;
import com.evberen.common.core.config.types.charts.data.VoidChartDataExtraValue;
import com.evberen.common.core.config.types.charts.fr.SmoothingMethod;
import com.evberen.common.javafx.components.tristate.TriStateToggleButton;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.ui.components.charts.MultiAxesXYChart;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.d3.core.components.charts.model.spl.fr.ChartModel;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.config.SessionDebugSettings;
import com.evberen.d3.core.services.InputEqService;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.components.EditableLabel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ItemStyleAttributes;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneItemModel;
import com.evberen.d3.ui.base.services.charts.spl.fr.utils.SPLFreqResponseChartFactory;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.SpeakerItemModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import javax.measure.MetricPrefix;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.uom.NonSI;

import tech.units.indriya.format.SimpleUnitFormat;
import tech.units.indriya.unit.Units;

public class SourcesWidgetFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(SourcesWidgetFactory.class);

    @Inject
    private ProjectModelService projectService;
    @Inject
    private DeviceLibraryService deviceLibraryService;
    @Inject
    private SPLFreqResponseChartFactory chartFactory;
    @Inject
    private D3UserConfig userConfig;
    @Inject
    private SessionDebugSettings sessionDebugSettings;
    @Inject
    private InputEqService inputEqService;

    /**
     * Shared by every mini chart this factory builds, so the button graphics, tooltips and the 0
     * dB probe all draw from the same model object.
     */
    private ChartModel chartModel;

    public SourcesWidgetFactory() {
        chartModel = new ChartModel();
    }

    /**
     * Returns only a styled button with a tooltip; no action handler is attached here.
     */
    public Button createOptimButton() {
        Button button = new Button("Optim");
        button.setTooltip(new Tooltip("Open the Slice view for this line array to perform EQ optimisation"));
        button.getStyleClass().add("optim-button");
        return button;
    }

    public TriStateToggleButton createMuteButton() {
        TriStateToggleButton button = new TriStateToggleButton("M");
        button.getStyleClass().addAll("small-toggle-button", "mute-button");
        return button;
    }

    public ToggleButton createSoloButton() {
        ToggleButton button = new ToggleButton("S");
        button.getStyleClass().addAll("small-toggle-button", "solo-button");
        return button;
    }

    public TriStateToggleButton createHideButton() {
        TriStateToggleButton button = new TriStateToggleButton("H");
        button.getStyleClass().addAll("small-toggle-button", "hide-button");
        return button;
    }

    public TriStateToggleButton createPolarityButton() {
        TriStateToggleButton button = new TriStateToggleButton("+");
        // The text follows the selected state, "-" when selected and "+" otherwise, and layout()
        // re-lays the button straight away for the new text.
        button.selectedProperty().addListener((obs, oldVal, newVal) -> {
            button.setText(newVal ? "-" : "+"); // show the current polarity
            button.layout();
        });
        button.getStyleClass().addAll("small-toggle-button", "polarity-button");
        return button;
    }

    public ToggleButton createFilterButton(SpeakerItemModel model) {
        ToggleButton button = new ToggleButton("");
        button.getStyleClass().addAll("small-button", "filter-button");
        // The graphic shows the EQ as it is at creation; it changes only when
        // updateFilterButtonGraphic is called again on this button.
        updateFilterButtonGraphic(button, model);
        Tooltip tooltip = new Tooltip();
        tooltip.getStyleClass().addAll("chart-tooltip");
        // The tooltip chart is rebuilt each time the tooltip is about to show, so it reflects the
        // EQ at that moment rather than at button creation.
        tooltip.setOnShowing(event -> tooltip.setGraphic(createTooltipChart(model)));
        button.setTooltip(tooltip);
        return button;
    }

    /**
     * Unlike the button graphic, this chart keeps its axes and gets a title, and it is built
     * without checking for an empty curve.
     */
    private MultiAxesXYChart<VoidChartDataExtraValue> createTooltipChart(SpeakerItemModel model) {
        FreqVector freqVec = deviceLibraryService.getFreqVector();
        double speedOfSound = userConfig.speedOfSound();

        // The placeholder microphone gives the plotted series its name and green colour.
        MicrophoneItemModel microphone = previewMicrophone(model);
        MultiAxesXYChart<VoidChartDataExtraValue> tooltipChart = getMiniChart(getInputEqCurve(model, freqVec),
                speedOfSound, microphone);
        tooltipChart.getStyleClass().addAll("tooltip-chart");
        applyAbsoluteRange(tooltipChart, freqVec, speedOfSound, microphone);
        tooltipChart.getOverlayChart(AxisKey.MAG)
                .setTitle(model.getSetup().getName() + " Input EQ (" + model.getSetup().getLibraryId() + ")");
        // Forcing CSS and layout here gives the chart computed sizes before the tooltip displays
        // it.
        tooltipChart.applyCss();
        tooltipChart.layout();
        return tooltipChart;
    }

    /**
     * A fresh model is built on every call with mic number 0; for library id L1 and setup name
     * Left the series name becomes L1_Left_Input_EQ.
     */
    private MicrophoneItemModel previewMicrophone(SpeakerItemModel model) {
        MicrophoneItemModel microphone = new MicrophoneItemModel();
        microphone.setName(model.getSetup().getLibraryId() + "_" + model.getSetup().getName() + "_Input_EQ");
        microphone.setMicNumber(0L);
        ItemStyleAttributes styleAttributes = new ItemStyleAttributes();
        styleAttributes.setColour(Color.GREEN);
        microphone.setItemStyleAttributes(styleAttributes);
        return microphone;
    }

    // Shows the input EQ curve as a mini chart with hidden axes as the button's graphic.
    public void updateFilterButtonGraphic(ToggleButton button, SpeakerItemModel model) {
        FreqVector freqVec = deviceLibraryService.getFreqVector();
        List<ComplexDataSet> dataSet = getInputEqCurve(model, freqVec);
        // The list is empty only when the frequency vector has no bands, and in that case the
        // button keeps whatever graphic it already had.
        if (dataSet.isEmpty()) {
            return;
        }
        double speedOfSound = userConfig.speedOfSound();

        MicrophoneItemModel microphone = previewMicrophone(model);
        MultiAxesXYChart<VoidChartDataExtraValue> chart = getMiniChart(dataSet, speedOfSound, microphone);
        chart.getStyleClass().addAll("filter-button-chart");
        applyAbsoluteRange(chart, freqVec, speedOfSound, microphone);
        XYChart<Number, Number> overlayChart = chart.getOverlayChart(AxisKey.MAG);
        // Each axis is made unmanaged so it takes no layout space, and also invisible and fully
        // transparent, leaving only the curve inside the button.
        overlayChart.getXAxis().setManaged(false);
        overlayChart.getXAxis().setVisible(false);
        overlayChart.getXAxis().setOpacity(0);
        overlayChart.getYAxis().setManaged(false);
        overlayChart.getYAxis().setVisible(false);
        overlayChart.getYAxis().setOpacity(0);
        // Mouse transparency lets clicks on the graphic reach the toggle button.
        chart.setMouseTransparent(true);
        button.setGraphic(chart);
        chart.applyCss();
        chart.layout();
    }

    // Half of the fixed magnitude span the preview charts show, centred on the
    // plotted level of a flat 0 dB curve.
    private static final double PREVIEW_HALF_SPAN_DB = 20.0;

    // Plotted level of a flat 0 dB curve, measured once per speed of sound.
    private final Map<Double, Double> plottedZeroDbLevelBySpeedOfSound = new HashMap<>();

    private void applyAbsoluteRange(MultiAxesXYChart<VoidChartDataExtraValue> chart, FreqVector freqVec,
            double speedOfSound, MicrophoneItemModel microphone) {
        double zeroDbLevel = plottedZeroDbLevel(freqVec, speedOfSound, microphone);
        // The window is the 0 dB level plus or minus 20 dB with a span of 40; for a measured level
        // of 0 the axis runs from -20 to 20, and for a level of 94 from 74 to 114.
        chart.setRangeOptions(new RangeOptions(AxisKey.MAG, false,
                zeroDbLevel - PREVIEW_HALF_SPAN_DB, zeroDbLevel + PREVIEW_HALF_SPAN_DB,
                PREVIEW_HALF_SPAN_DB * 2));
    }

    // The level at which a flat (all 0 dB) Input-EQ curve is plotted in the
    // preview chart.
    private double plottedZeroDbLevel(FreqVector freqVec, double speedOfSound, MicrophoneItemModel microphone) {
        // The cache key is the speed of sound only, so the frequency vector and microphone of the
        // first call for a given speed fix the level. The level is found by building a probe chart
        // of a unity curve and reading back its plotted value.
        return plottedZeroDbLevelBySpeedOfSound.computeIfAbsent(speedOfSound, sos -> {
            List<ComplexDataSet> unityCurve = new ArrayList<>();
            // One unity (0 dB) point per frequency band.
            for (int i = 0; i < freqVec.length(); i++) {
                unityCurve.add(new ComplexDataSet(freqVec.getValue(i), Complex.ONE));
            }
            XYChart<Number, Number> probe = getMiniChart(unityCurve, sos, microphone)
                    .getOverlayChart(AxisKey.MAG);
            // A missing overlay chart or a chart with no points leads to the fallback below. That
            // 0 is stored in the cache as well, so the probe is not retried for that speed.
            if (probe != null) {
                for (XYChart.Series<Number, Number> series : probe.getData()) {
                    for (XYChart.Data<Number, Number> point : series.getData()) {
                        // The return leaves the mapping lambda at the first point of the first
                        // non-empty series.
                        return point.getYValue().doubleValue(); // flat unity curve: first point gives the level
                    }
                }
            }
            LOGGER.warn("[InputEQ] Could not measure the EQ preview's 0 dB level; falling back to 0");
            return 0.0;
        });
    }

    private List<ComplexDataSet> getInputEqCurve(SpeakerItemModel model, FreqVector freqVec) {
        // With factory voicing shown, draw the full input EQ response, otherwise
        // only the visible input EQ response.
        ComplexMatrix response = sessionDebugSettings.isShowFactoryVoicing()
                ? inputEqService.getInputEqResponse(model.getSetup(), freqVec)
                : inputEqService.getVisibleInputEqResponse(model.getSetup(), freqVec);
        List<ComplexDataSet> complexData = new ArrayList<>();
        // Only row 0 of the response matrix is read: band i becomes the complex value (real[0][i],
        // imag[0][i]). With a null response every band is unity, so the list always has one entry
        // per band.
        for (int freqBandIndex = 0; freqBandIndex < freqVec.length(); freqBandIndex++) {
            // no response: draw a flat, unity (0 dB) curve
            Complex z = (response == null) ? Complex.ONE
                    : new Complex(response.getReal()[0][freqBandIndex], response.getImag()[0][freqBandIndex]);
            complexData.add(new ComplexDataSet(freqVec.getValue(freqBandIndex), z));
        }
        return complexData;
    }

    private MultiAxesXYChart<VoidChartDataExtraValue> getMiniChart(List<ComplexDataSet> dataSet, double speedOfSound,
            MicrophoneItemModel microphone) {
        // All previews use third-octave smoothing and the shared chart model.
        return chartFactory.getMiniChart(chartModel, microphone, dataSet, SmoothingMethod.THIRD_OCTAVE,
                speedOfSound);
    }

    /**
     * The label is mouse-transparent, so mouse events go to whatever lies beneath it.
     */
    public Label createLabel(Parent parent, boolean bold) {
        Label label = new Label("");
        label.getStyleClass().add("small-label");
        if (bold)
            label.getStyleClass().add("bold-label");
        label.setMouseTransparent(true);
        return label;
    }

    public EditableLabel createEditableLabel(Parent parent, boolean bold) {
        EditableLabel label = new EditableLabel("");
        label.getStyleClass().add("small-label");
        if (bold)
            label.getStyleClass().add("bold-label");
        // While the label is not editable it lets clicks through to the parent. The parent's
        // handler, which replaces any earlier onMouseClicked handler, turns editing on at a click
        // count above one. Nothing here turns editing off again.
        label.mouseTransparentProperty().bind(label.editableProperty().not());
        parent.setOnMouseClicked(me -> {
            if (me.getClickCount() > 1) {
                label.setEditable(true);
            }
        });
        return label;
    }

    public Spinner<Double> createGainSpinner() {
        // initialize parser for db
        SimpleUnitFormat.getInstance().label(MetricPrefix.DECI(NonSI.BEL), MetricPrefix.DECI(NonSI.BEL).toString());
        // Gain range is -30 to 15 dB, stepping by 0.5 dB.
        UnitsSpinner spinner = new UnitsSpinner(MetricPrefix.DECI(NonSI.BEL).toString(), -30, 15);
        spinner.setAmountToStepBy(0.5);
        // Clearing also drops the control's default style class, so only the classes added next
        // style it.
        spinner.getStyleClass().clear(); // remove all default style classes
        spinner.getStyleClass().addAll("gain-spinner", "small-spinner", "buttonless-spinner");
        spinner.setEditable(true);
        fitWidthToValues(spinner);
        return spinner;
    }

    public Spinner<Double> createDelaySpinner() {
        // Delay range is 0 to 9999 ms with the default step.
        UnitsSpinner spinner = new UnitsSpinner(MetricPrefix.MILLI(Units.SECOND).toString(), 0, 9999);
        spinner.getStyleClass().clear(); // remove all default style classes
        spinner.getStyleClass().addAll("delay-spinner", "small-spinner", "buttonless-spinner");
        spinner.setEditable(true);
        fitWidthToValues(spinner);
        return spinner;
    }

    // Sizes the spinner's width to the rendered text of its range extremes plus
    // the arrow buttons and insets.
    private static void fitWidthToValues(UnitsSpinner spinner) {
        TextField editor = spinner.getEditor();
        // Width is ceil(text + 4 + editor left/right insets + spinner left/right insets + widest
        // arrow button). For example, text 40.3, editor insets 2 and 2, spinner insets 1 and 1 and
        // arrows 12 give ceil(62.3) = 63.
        Runnable fit = () -> {
            StringConverter<Double> converter = spinner.getValueFactory().getConverter();
            double textWidth = 0;
            // Only the minimum and maximum values are measured; values in between are never
            // rendered for sizing.
            for (double value : new double[] { spinner.getMinValue(), spinner.getMaxValue() }) {
                String sample = converter.toString(value);
                if (sample != null) {
                    Text text = new Text(sample);
                    text.setFont(editor.getFont());
                    textWidth = Math.max(textWidth, text.getLayoutBounds().getWidth());
                }
            }
            // the arrow buttons live in the skin; they can only be found once it has been built
            double arrowWidth = 0;
            for (String buttonClass : new String[] { ".increment-arrow-button", ".decrement-arrow-button" }) {
                // Before the skin exists the lookups return null and arrowWidth stays 0; the skin
                // listener refits once the buttons are there.
                Node button = spinner.lookup(buttonClass);
                if (button != null) {
                    arrowWidth = Math.max(arrowWidth, button.prefWidth(-1));
                }
            }
            Insets editorInsets = editor.getInsets();
            Insets spinnerInsets = spinner.getInsets();
            double width = Math.ceil(textWidth + SPINNER_TEXT_ALLOWANCE
                    + editorInsets.getLeft() + editorInsets.getRight() + spinnerInsets.getLeft()
                    + spinnerInsets.getRight() + arrowWidth);
            // Min, pref and max are all set, which fixes the width. A change of 0.5 or less is
            // ignored, so an unchanged width is not set again.
            if (Math.abs(width - spinner.getPrefWidth()) > 0.5) {
                spinner.setMinWidth(width);
                spinner.setPrefWidth(width);
                spinner.setMaxWidth(width);
            }
        };
        // refit now and whenever font, insets or skin change
        editor.fontProperty().addListener(obs -> fit.run());
        editor.insetsProperty().addListener(obs -> fit.run());
        spinner.insetsProperty().addListener(obs -> fit.run());
        spinner.skinProperty().addListener(obs -> fit.run());
        // First fit for the state at creation; the listeners handle later changes.
        fit.run();
    }

    // extra room added to the measured text width of the spinners
    private static final double SPINNER_TEXT_ALLOWANCE = 4;

    public MenuItem createMenuItem(String text) {
        MenuItem menuItem = new MenuItem(text);
        menuItem.getStyleClass().add("small-menu-item");
        return menuItem;
    }

    /**
     * The label is zero to one pixel tall and grows without limit horizontally, so inside an HBox
     * it takes up the leftover width.
     */
    public Label createExpander() {
        Label label = new Label();
        label.setMinHeight(0);
        label.setMaxHeight(1);
        label.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);
        return label;
    }

    public Pane createSpeakerTypeSymbol(SpeakerType type) {
        Pane pane = new Pane();
        String filterType = getStyleClassForSpeakerType(type);
        pane.getStyleClass().addAll("speaker-type-symbol", filterType);
        pane.setBackground(new Background(new BackgroundFill(Color.BLACK, CornerRadii.EMPTY, Insets.EMPTY)));
        // Max width follows min width and all heights follow the width, which keeps the symbol
        // square at the size the stylesheet sets.
        pane.maxWidthProperty().bind(pane.minWidthProperty());
        pane.prefHeightProperty().bind(pane.widthProperty());
        pane.minHeightProperty().bind(pane.widthProperty());
        pane.maxHeightProperty().bind(pane.widthProperty());
        return pane;
    }

    private String getStyleClassForSpeakerType(SpeakerType type) {
        // Lower-cases the type's text and turns spaces and underscores into hyphens; for example,
        // the text "Sub_Woofer" becomes the style class "sub-woofer".
        return type.toString().toLowerCase().replaceAll(" |_", "-");
    }

}
