/*
 * Shows a modal dialog that plots how SPL levels are spread over the visible faces of the chosen
 * coverage zones, as a bar chart with summary statistics beneath it. The zone checkboxes, the
 * limit and step spinners and the UI model's SPL indicators all lead into reloadSPLData. That
 * method rebuilds the chart title, gathers the faces, asks SPLService for statistics and draws
 * bars coloured by SPLColorService. Coverage events only re-check which zone checkboxes are
 * enabled, and project or input-setting changes only refresh the title. Listeners added in the
 * constructor are removed again in dispose.
 */
package com.evberen.d3.ui.base.components.dialogs.spl;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.HeaderPane;
import com.evberen.common.javafx.utils.ColorFxUtils;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.AbstractCoverageChangedListener;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.spl.SplStatistics;
import com.evberen.d3.model.project.spl.resolution.Resolution;
import com.evberen.d3.model.project.utils.wrappers.ProjectWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.components.dialogs.base.ContextAwareD3Dialog;
import com.evberen.d3.ui.base.components.scale.LinearScaleControl;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SPLColorService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Named;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang3.tuple.Pair;
import org.tbee.javafx.scene.layout.MigPane;

/**
 * All controls and statistics properties are built by createContent during construction, and the
 * listeners and reloadSPLData assume they are non-null from then on.
 */
public class SPLDistributionToolDialog extends ContextAwareD3Dialog {

    /// ATTRIBUTES 
    /// ----------- 

    private Injector injector;         
    private UIModel uiModel; 
    private ProjectModelService projectService; 
    private ControlsFactoryUIService controlsFactory;  
    private CoverageService coverageService;  
    private SPLColorService splColorService; 
    private SPLService splService; 

    private BarChart<String,Number> chart;
    private Spinner<Double> minSplSpinner;
    private Spinner<Double> maxSplSpinner;
    private Spinner<Double> stepSpinner;
    private CheckBox autoLevelsCheckbox;
    /**
     * The chart's only series; reloadSPLData clears it and refills it on each successful reload.
     */
    private XYChart.Series<String, Number> splDataSeries;
    /**
     * These four properties use -1 to mean "no value": their listeners then show the label caption
     * without a number.
     */
    private DoubleProperty averageLevel;
    private SimpleDoubleProperty standardDeviation; 
    private SimpleDoubleProperty includedReceivers; 
    private SimpleDoubleProperty variance90Level; 
    private CheckBox audienceCheckbox;
    private CheckBox avoidCheckbox;
    private CheckBox hardAvoidCheckbox;

    /**
     * Set while reloadSPLData writes computed levels into the min/max spinners, so their value
     * listeners neither clamp nor reload recursively.
     */
    private boolean disableUiListeners;

    /**
     * Held in a field so dispose can detach the same instance from all three indicator properties.
     */
    private ChangeListener<Boolean> splIndicatorListener = (o, oldVal, newVal) -> {reloadSPLData();};

    /// CONSTRUCTOR
    /// -----------

    @Inject    
    public SPLDistributionToolDialog(
        @Named("primaryStage") Stage stage, 
        Injector injector, 
        UIModel uiModel
    ) throws Exception
    {                                
        // call super
        super(
            stage, 
            "com/martinaudio/d3/ui/base/components/dialogs/spl/SPLDistributionToolDialog",
            "com/evberen/d3/ui/base/components/dialogs/spl/SPLDistributionToolDialog.css",
            injector, 
            UIContext.SPL
        );
    
        // prepare attributes
        this.injector = injector; 
        // Services are taken from the injector, not from constructor parameters; only the stage,
        // injector and UI model are injected directly.
        this.uiModel = uiModel;
        this.projectService = injector.getInstance(ProjectModelService.class);
        this.controlsFactory = injector.getInstance(ControlsFactoryUIService.class);
        this.coverageService = injector.getInstance(CoverageService.class);
        this.splColorService = injector.getInstance(SPLColorService.class);
        this.splService = injector.getInstance(SPLService.class); 

        // configure dialog     
        setTitle(getBundle().getString("SplDistributionToolDialog.title.text"));
        initStyle(StageStyle.DECORATED);    
        initModality(Modality.APPLICATION_MODAL);
        setResizable(true);
                    
        // buttons
        getDialogPane().getButtonTypes().addAll(                        
            ButtonType.CLOSE
        );            
                    
        // setup content
        Pane content = createContent(); 
        // The content is built before any listener is attached, because every listener path ends
        // in reloadSPLData, which reads the chart and controls.
        getDialogPane().setContent(content);
        getDialogPane().setPadding(new Insets(0));

        // add listeners 
        uiModel.getIndicators().splDirtyProperty().addListener(splIndicatorListener);
        // A change to the dirty, available or controls-disabled indicator re-runs reloadSPLData,
        // which at least refreshes the title even when it skips plotting.
        uiModel.getIndicators().splAvailableProperty().addListener(splIndicatorListener);
        uiModel.getIndicators().splControlsDisabledProperty().addListener(splIndicatorListener);

        // add listeners
        projectService.getCoverage().addListener(coverageListener);
        // Coverage changes update the zone checkboxes; project and input-setting changes update
        // the chart title.
        projectService.getProject().addEntityChangedListener(modelChangedListener);
        projectService.getSoundSystem().getInputSettings().addEntityChangedListener(modelChangedListener);
    
        // setup dialog
        updateAudienceCheckbox(); 
        // The checkboxes are updated before the first reload, so zones with no visible faces are
        // already unchecked when the first plot is built.
        updateAvoidCheckbox();
        updateHardAvoidCheckbox();
        // Draws the initial plot, or shows the recalculate message if SPL is dirty or unavailable.
        reloadSPLData(); 
    }
    
                    
    /// PROTECTED METHODS
    /// -----------------
  
    protected DialogPane createDialogPane() {
        // Returning null from createButtonBar leaves the pane with no button bar. ButtonType.CLOSE
        // is still registered, which lets the window's own close decoration close the dialog, and
        // the panel's Close button calls close() directly.
        DialogPane dialogPane = new DialogPane() {
            
            @Override
            protected Node createButtonBar() {
                return null;
            }                            
        };
        return dialogPane;        
    }
                
    @Override
    protected void dispose() {          
        // Removes exactly the listener instances added in the constructor; without this the
        // services and UI model would keep calling into a closed dialog.
        super.dispose();        
        // remove listeners
        projectService.getCoverage().removeListener(coverageListener);
        projectService.getProject().removeEntityChangedListener(modelChangedListener);
        projectService.getSoundSystem().getInputSettings().removeEntityChangedListener(modelChangedListener);
        uiModel.getIndicators().splDirtyProperty().removeListener(splIndicatorListener);
        uiModel.getIndicators().splAvailableProperty().removeListener(splIndicatorListener);
        uiModel.getIndicators().splControlsDisabledProperty().removeListener(splIndicatorListener);
    }
      
      
    /// PRIVATE METHODS
    /// ---------------
   
    private Pane createContent() {
        
        // Left is the properties panel; right is the toolbar over the chart and statistics. Only
        // the right pane and the chart grow to take extra space.
        HBox layout = new HBox();                
        HeaderPane distrPropertiesPane = createPropertiesPanel();            
        VBox rightPane = new VBox();
        HBox.setHgrow(rightPane, Priority.ALWAYS);                                   
        SPLDistributionToolbar toolbar = injector.getInstance(SPLDistributionToolbar.class); 
        VBox chartAndStatPane = new VBox(0);
        chartAndStatPane.setId("SplDistributionPanel");
        VBox.setVgrow(chartAndStatPane, Priority.ALWAYS);                
        BarChart<String,Number> chart = createChart();
        VBox.setVgrow(chart, Priority.ALWAYS);
        MigPane statisticsPane = createStatisticsPanel();
        chartAndStatPane.getChildren().addAll(
            chart,
            statisticsPane
        );            
        rightPane.getChildren().addAll(
            toolbar,
            chartAndStatPane                
        );
        layout.getChildren().addAll(
            distrPropertiesPane,
            rightPane
        );
        
        return layout;            
    }
        
    private HeaderPane createPropertiesPanel() {
        
        // Holds the zone selection, the level limits and the Close button.
        HeaderPane pane = new HeaderPane("Distribution Properties");
        pane.getStyleClass().add("properties");
        // Two columns, so label and spinner pairs share a row, while items added with "span" take
        // a whole row.
        MigPane layout = new MigPane(
            new LC().insets("10").gridGapY(String.valueOf(11.0)).wrapAfter(2)
        );
        layout.setRowConstraints(new AC().align("center"));
        pane.setContent(layout);    
        
        // Surfaces section
        Button selectAllButton = new Button("Select All");
        selectAllButton.setOnAction(ae -> {
            // A disabled checkbox counts as satisfied, so a zone with no visible faces does not
            // stop the "all selected" state.
            boolean allSelected = 
                (audienceCheckbox.isDisable() || audienceCheckbox.isSelected())
             && (avoidCheckbox.isDisable() || avoidCheckbox.isSelected())
             && (hardAvoidCheckbox.isDisable() || hardAvoidCheckbox.isSelected()); 
            
            // This toggles. With every enabled box checked, Avoid and Hard Avoid are cleared and
            // Audience stays. Otherwise every enabled box is checked; for example Audience
            // checked, Avoid disabled and Hard Avoid unchecked gives Audience and Hard Avoid
            // checked.
            if (allSelected) {
                // deselect all except audience
                avoidCheckbox.setSelected(false); 
                hardAvoidCheckbox.setSelected(false);
            } else {
                if (!audienceCheckbox.isDisable()) audienceCheckbox.setSelected(true);
                if (!avoidCheckbox.isDisable()) avoidCheckbox.setSelected(true);
                if (!hardAvoidCheckbox.isDisable()) hardAvoidCheckbox.setSelected(true);
            }
            reloadSPLData();
        });        
        audienceCheckbox = new CheckBox(Coverage.Zone.AUDIENCE.getName());
        // Only Audience starts selected; the update methods may still clear it if the zone has no
        // visible faces.
        audienceCheckbox.setSelected(true);
        audienceCheckbox.setOnAction(ae -> reloadSPLData());
        avoidCheckbox = new CheckBox(Coverage.Zone.AVOID.getName());
        avoidCheckbox.setSelected(false);
        avoidCheckbox.setOnAction(ae -> reloadSPLData());
        hardAvoidCheckbox = new CheckBox(Coverage.Zone.HARD_AVOID.getName());
        hardAvoidCheckbox.setSelected(false);
        hardAvoidCheckbox.setOnAction(ae -> reloadSPLData());
        // The Select All button is disabled only when all three zone checkboxes are disabled.
        selectAllButton.disableProperty().bind(Bindings.and(
            audienceCheckbox.disableProperty(), Bindings.and(    
            avoidCheckbox.disableProperty(), 
            hardAvoidCheckbox.disabledProperty()
        )));
        layout.add(controlsFactory.createHeaderLabel("Surfaces to Include"), "gapy 6, span")
              .add(selectAllButton, "span")   
              .add(audienceCheckbox, "span")
              .add(avoidCheckbox, "span")
              .add(hardAvoidCheckbox, "span");
                    
        // Limits section      
        autoLevelsCheckbox = new CheckBox("Auto");
        autoLevelsCheckbox.setSelected(true);
        autoLevelsCheckbox.setOnAction(ae -> reloadSPLData());
        // Editable spinner from 0 to 200 in steps of 1, starting at 108; in auto mode
        // reloadSPLData overwrites it with the computed maximum.
        maxSplSpinner = controlsFactory.createEditableDoubleSpinner(0, 200, 1);            
        // Both limit spinners are greyed out while Auto is checked; reloadSPLData can still set
        // their values programmatically.
        maxSplSpinner.disableProperty().bind(autoLevelsCheckbox.selectedProperty());      
        maxSplSpinner.getValueFactory().setValue(108.0);
        maxSplSpinner.valueProperty().addListener((ChangeListener<Double>)(o, oldVal, newVal) -> {
            // Skips the change while reloadSPLData is writing auto levels.
            if (disableUiListeners) return;
            // Keeps max strictly above min: with min 78, typing 70 sets max to 79. That set fires
            // this listener again, where the value now passes.
            if (newVal <= minSplSpinner.getValue()) {
                maxSplSpinner.getValueFactory().setValue(minSplSpinner.getValue()+1.0);                    
            }
            reloadSPLData();
        });
        minSplSpinner = controlsFactory.createEditableDoubleSpinner(0, 200, 1);
        minSplSpinner.disableProperty().bind(autoLevelsCheckbox.selectedProperty());            
        minSplSpinner.getValueFactory().setValue(78.0);
        minSplSpinner.valueProperty().addListener((ChangeListener<Double>)(o, oldVal, newVal) -> {
            if (disableUiListeners) return;
            // Keeps min strictly below max: with max 108, typing 110 sets min to 107.
            if (newVal >= maxSplSpinner.getValue()) {
                minSplSpinner.getValueFactory().setValue(maxSplSpinner.getValue()-1.0);                    
            }
            reloadSPLData();
        });        
        // Step sets the bin width passed to calcSplStatistics, from 1 to 10.
        stepSpinner = controlsFactory.createDoubleSpinner(1, 10, 1);
        stepSpinner.getValueFactory().setValue(1.0);
        stepSpinner.valueProperty().addListener((ChangeListener<Double>)(o, oldVal, newVal) -> {                
            reloadSPLData();
        });
        layout.add(controlsFactory.createHeaderLabel("Limits"), "gapy 6, span")
              .add(autoLevelsCheckbox, "span")
              .add(controlsFactory.createLabel("Max level"))
              .add(maxSplSpinner)
              .add(controlsFactory.createLabel("Min level"))
              .add(minSplSpinner)
              .add(controlsFactory.createLabel("Step"))
              .add(stepSpinner, "gapy 4");
        
        Button closeButton = new Button("Close");
        closeButton.setOnAction(ae -> {close();});
        // "push" gives the Close button the remaining vertical space, so it sits at the bottom of
        // the panel.
        layout.add(closeButton, "span, alignx center, aligny bottom, push");
                
        return pane;
    }
    
    private BarChart<String, Number> createChart() {
        final CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel("Level / dB");
        final NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Distribution / %");       
        // A bar gap of 0 lets neighbouring level bins touch, and disabling animation makes each
        // reload appear at once.
        chart = new BarChart<>(xAxis,yAxis);
        chart.setVerticalGridLinesVisible(false);        
        chart.setLegendVisible(false);
        chart.setAnimated(false);
        chart.setBarGap(0.0);
        chart.setCategoryGap(1);
        
        // The series is attached to the chart here, before any data is added, so each data point's
        // bar node exists right after it is added in reloadSPLData.
        splDataSeries = new XYChart.Series<>();                
        chart.getData().add(splDataSeries);             

        return chart;
    }
       
    private MigPane createStatisticsPanel() {
                      
        // Three columns: the scale spans two rows on the left, and the three labels fill the cells
        // beside it.
        MigPane layout = new MigPane(
            new LC().insets("0", "30", "20", "0").fillX().gridGapY(String.valueOf(11.0)).wrapAfter(3)
        ); 
        layout.setRowConstraints(new AC().align("center"));
        NumberFormat f = new DecimalFormat("0.#");
        Label averageLevelLabel = controlsFactory.createLabel("");
        averageLevel = new SimpleDoubleProperty(); 
        // Each label is rebuilt whenever its property changes. Only values of 0 or more are
        // formatted with one optional decimal, so 87.25 shows as "87.2 dB" or "87.3 dB" depending
        // on DecimalFormat's rounding mode.
        averageLevel.addListener((ChangeListener<Number>)(o, oldVal, newVal) -> {                
            StringBuilder str = new StringBuilder("Average Level = ");                
            if (newVal.doubleValue() >= 0) {
                str.append(f.format(newVal)+" dB");
            }
            averageLevelLabel.setText(str.toString());                
        });
        Label stDevLabel = controlsFactory.createLabel("");
        standardDeviation = new SimpleDoubleProperty(); 
        standardDeviation.addListener((ChangeListener<Number>)(o, oldVal, newVal) -> {                
            StringBuilder str = new StringBuilder("Standard Deviation = ");                
            if (newVal.doubleValue() >= 0) {
                str.append(f.format(newVal)+" dB");
            }
            stDevLabel.setText(str.toString());                
        });
        Label incRecLabel = controlsFactory.createLabel("");
        includedReceivers = new SimpleDoubleProperty(); 
        includedReceivers.addListener((ChangeListener<Number>)(o, oldVal, newVal) -> {                
            StringBuilder str = new StringBuilder("Included Receivers = ");                
            if (newVal.doubleValue() >= 0) {
                str.append(f.format(newVal)+" %");
            }
            incRecLabel.setText(str.toString());                
        });
        // The range runs half a unit beyond the 0 to 12 marks, so the end marks do not sit on the
        // edges.
        LinearScaleControl variance90Scale = new LinearScaleControl(-0.5, 12.5, true);
        variance90Scale.setMarks(0.0,3.0,6.0,9.0,12.0);
        variance90Scale.setLabels(0.0,3.0,6.0,9.0,12.0);
        variance90Scale.setText("90% of Selection is within");
        variance90Scale.setWidth(160);
        variance90Level = new SimpleDoubleProperty();
        // Forwards the spread value to the scale; -1 lies below the scale's -0.5 lower bound.
        variance90Level.addListener((ChangeListener<Number>)(o, oldVal, newVal) -> {
            variance90Scale.setValue(newVal.doubleValue());
        });
        layout.add(variance90Scale, "spany 2")
              .add(averageLevelLabel)
              .add(stDevLabel)
              .add(incRecLabel);        
        return layout;
    }
    
    private void updateChartTitle() {
              
        // The title has two lines: project, resolution and frequency, then spectrum, weighting and
        // the included zones.
        ProjectWrapper prjWrapper = new ProjectWrapper(projectService.getProject());
        Resolution resolution = uiModel.getSplSettings().getResolution();
        InputSettings inputSettings = projectService.getSoundSystem().getInputSettings();
        
        StringBuilder str = new StringBuilder(); 
        // The ".d3" suffix is removed from the project name shown in the title.
        str.append(prjWrapper.getProjectName().replace(".d3", ""));        
        str.append(" SPL Distribution at ");
        str.append(uiModel.getSplSettings().getResolution());
        str.append(" resolution, ");
        // Broadband shows the input frequency span, and other resolutions show the centre
        // frequency. Casting to int truncates, so 50.7 Hz shows as 50.
        if (resolution == Resolution.BROADBAND) {
            int fromFreq = (int) inputSettings.getFreqStart(); 
            int toFreq = (int) inputSettings.getFreqStop(); 
            str.append("over "+fromFreq+"-"+toFreq+" Hz");
        } else {
            int centFreq = (int) uiModel.getSplSettings().getCenterFrequency(); 
            str.append("at "+centFreq+" Hz");
        }
        str.append("\n");
        str.append("Input Spectrum [ "+inputSettings.getSpectrumType()+" ], ");
        str.append("SPL Weighting [ "+inputSettings.getWeighting().getShortName()+" ], ");
        
        List<String> zones = new ArrayList<>(); 
        if (audienceCheckbox.isSelected()) zones.add("Audience");
        if (avoidCheckbox.isSelected()) zones.add("Avoid");
        if (hardAvoidCheckbox.isSelected()) zones.add("Hard Avoid");
        // Selected zone names are joined with " | ", for example "Audience | Avoid".
        if (!zones.isEmpty()) {
            str.append("Includes [ ");
            str.append(zones.stream().collect(Collectors.joining(" | ")));
        }
        
        str.append(" ]");
        // When SPL is dirty or unavailable, the whole title is replaced by the recalculate prompt.
        if (uiModel.getIndicators().isSplDirty() || !uiModel.getIndicators().isSplAvailable()) {
            str = new StringBuilder("\nPlease recalculate SPL to update plot");
        }
        chart.setTitle(str.toString()); 
    }
    
    /**
     * Disables and unchecks Audience when the zone has no visible faces. Re-enabling does not
     * re-check it, and the plot is not reloaded here.
     */
    private void updateAudienceCheckbox() {        
        List<Face> faces = coverageService.getAllVisibleFacesInZone(Coverage.Zone.AUDIENCE);
        if (faces.isEmpty()) {
            audienceCheckbox.setDisable(true);
            audienceCheckbox.setSelected(false);
        } else {
            audienceCheckbox.setDisable(false);
        }
    }
    
    private void updateAvoidCheckbox() {
        List<Face> faces = coverageService.getAllVisibleFacesInZone(Coverage.Zone.AVOID);
        if (faces.isEmpty()) {
            avoidCheckbox.setDisable(true);    
            avoidCheckbox.setSelected(false);
        } else {
            avoidCheckbox.setDisable(false);    
        }
    }
    
    private void updateHardAvoidCheckbox() {
        List<Face> faces = coverageService.getAllVisibleFacesInZone(Coverage.Zone.HARD_AVOID);
        if (faces.isEmpty()) {
            hardAvoidCheckbox.setDisable(true);        
            hardAvoidCheckbox.setSelected(false);
        } else {
            hardAvoidCheckbox.setDisable(false);    
        }
    }
    
    /**
     * Rebuilds the chart and statistics from the current controls. Called from the constructor,
     * every control handler and the SPL indicator listener.
     */
    private void reloadSPLData() {         
        updateChartTitle();
        
        // Returning here leaves the previous bars and labels in place, because the clearing below
        // has not run yet; only the title shows the new state.
        if (uiModel.getIndicators().isSplControlsDisabled() || !uiModel.getIndicators().isSplAvailable() || uiModel.getIndicators().isSplDirty()) {
            return;
        }
        
        // Clears the bars and marks every statistic as missing, so an early return below leaves an
        // empty chart with number-less labels.
        splDataSeries.getData().clear();  
        averageLevel.set(-1); 
        standardDeviation.set(-1); 
        includedReceivers.set(-1); 
        variance90Level.set(-1);
        boolean autoLevels = autoLevelsCheckbox.isSelected();             
        double minSpl, maxSpl;        
        if (autoLevels) {
            minSpl = 0;
            maxSpl = 200;
        } else {
            minSpl = minSplSpinner.getValue();
            maxSpl = maxSplSpinner.getValue();            
        }
        // Moves the limits onto half-dB boundaries, inward. Min 78 becomes 78.5 and max 108
        // becomes 107.5; auto's 0 to 200 becomes 0.5 to 199.5.
        minSpl = Math.ceil(minSpl+0.5)-0.5;
        maxSpl = Math.floor(maxSpl-0.5)+0.5;
        
        // After rounding, limits 1 dB apart collapse: min 107 and max 108 both become 107.5, so
        // nothing is plotted.
        if (minSpl >= maxSpl) {
            return;
        }
        double step = stepSpinner.getValue(); 
        
        // based on which zones are selected as visible, determine the list 
        // of faces that should take part into the calculation
        List<Face> faceList = new LinkedList<>();
        // Faces from every checked zone are pooled into one list, so the statistics describe the
        // selected zones together.
        if (audienceCheckbox.isSelected()) {
            faceList.addAll(coverageService.getAllVisibleFacesInZone(Coverage.Zone.AUDIENCE));
        }
        if (avoidCheckbox.isSelected()) {
            faceList.addAll(coverageService.getAllVisibleFacesInZone(Coverage.Zone.AVOID));
        }
        if (hardAvoidCheckbox.isSelected()) {
            faceList.addAll(coverageService.getAllVisibleFacesInZone(Coverage.Zone.HARD_AVOID));
        }        
        
        // calculate stats
        SplStatistics stat = splService.calcSplStatistics(faceList, minSpl, maxSpl, step);    
        // A null result leaves the chart empty and the labels without numbers.
        if (stat == null) {
            return;
        }
        
        // in auto levels mode, show the calculated min/max levels in the spinners
        if (autoLevels) {
            // The try/finally clears the flag even if setting a value throws, so the spinners'
            // listeners keep working afterwards.
            try {
                disableUiListeners = true;
                minSplSpinner.getValueFactory().setValue(stat.getMinSpl());
                maxSplSpinner.getValueFactory().setValue(stat.getMaxSpl());
            } finally {
                disableUiListeners = false;
            }
        }
        
        // calculate start and end indices for the displayed range
        int startIndex = 0;
        // Without auto levels, the full distribution is shown, including empty bins at either end.
        int endIndex = stat.getDistribution().length-1;
        
        // if autoLevels then skip all the zeroes from the front and back of the
        // distribution vector
        if (autoLevels) {
            // Trims zero bins from both ends. If every bin is zero, startIndex reaches the length
            // while endIndex stays at length-1, so no bars are added.
            while (startIndex < stat.getDistribution().length && stat.getDistribution()[startIndex] == 0) {
                startIndex++;
            }
            while (endIndex > startIndex && stat.getDistribution()[endIndex] == 0) {
                endIndex--;
            } 
        }
               
        // take out color levels...
        Pair<Double,Double> splRange = splColorService.getSplRange();
        // The colour scale range comes from SPLColorService, so bars use the same colours as that
        // service's SPL display rather than the chart's range.
        double minScaleSpl = splRange.getLeft(); 
        double maxScaleSpl = splRange.getRight();
        
        // recalculate and visualize the result...
        NumberFormat levelFormat = new DecimalFormat("0.##");
        // Each bin becomes one bar whose category is its level, formatted with up to two decimals,
        // and whose height is its share in percent.
        for (int i = startIndex; i<=endIndex; i++) {
            float splLevel = stat.getSplLevels()[i];
            // Distribution entries are fractions; a value of 0.125 becomes a 12.5 % bar.
            float distrib = stat.getDistribution()[i]*100;                  
            XYChart.Data<String, Number> data = new XYChart.Data<>(levelFormat.format(splLevel), distrib);                
            splDataSeries.getData().add(data);      
            Color color = splColorService.convertSPL2Color(splLevel, minScaleSpl, maxScaleSpl);
            // The bar node exists only because the data was already added to a series in the
            // chart; the inline style overrides the default bar fill.
            Node node = data.getNode();                
            node.setStyle("-fx-bar-fill: " + ColorFxUtils.toRGB(color) + ";");                                                                     
        }
                
        // update the labels
        averageLevel.set(stat.getAverage()); 
        standardDeviation.set(stat.getStandardDeviation()); 
        // Included receivers is also a fraction, shown as a percentage.
        includedReceivers.set(stat.getIncludedReceivers()*100); 
        variance90Level.set(stat.getVariance90Level()); 
    }
    
        
    
    /// EVENT HANDLING
    /// --------------
    
    private CoverageChangedListener coverageListener = new AbstractCoverageChangedListener() {
        
        @Override
        public void handleCoverageExtended(Coverage.Zone zone, AbstractEntity entity) {
            // Only Composite entities trigger an update, and only the checkbox of the affected
            // zone is re-evaluated; zones outside these three cases are ignored.
            if (entity instanceof Composite) {
                switch (zone) {
                    case AUDIENCE:
                        updateAudienceCheckbox();
                        break;
                    case AVOID:
                        updateAvoidCheckbox();
                        break;
                    case HARD_AVOID:
                        updateHardAvoidCheckbox();
                        break;
                }
            }
        }

        @Override
        public void handleCoverageShrunk(Coverage.Zone zone, AbstractEntity entity) {
            // Same handling as extension: shrinking can empty a zone, which disables and unchecks
            // its checkbox.
            if (entity instanceof Composite) {
                switch (zone) {
                    case AUDIENCE:
                        updateAudienceCheckbox();
                        break;
                    case AVOID:
                        updateAvoidCheckbox();
                        break;
                    case HARD_AVOID:
                        updateHardAvoidCheckbox();
                        break;
                }
            }
        }
               
    };
    
    private PropertyChangedListener modelChangedListener = new PropertyChangedListener() {

        @Override
        public void handleEntityChangedEvent(PropertyChangedArgs args) {
            // Only the properties shown in the title cause a refresh; other property changes are
            // ignored, and none of them reload the plot.
            switch (args.getPropertyName()) {                            
                case "projectFile":                                           
                case "freqStart":                    
                case "freqStop":
                case "weighting":                    
                case "spectrumType": 
                    updateChartTitle(); 
                    break;                    
            }
        }
    };
    
}
