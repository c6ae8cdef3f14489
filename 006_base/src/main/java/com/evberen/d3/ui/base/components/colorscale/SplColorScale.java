/*
 * Builds the SPL legend panel: a "Scale" heading, an Auto checkbox, a Max spinner, the color scale
 * and a "dB" label, stacked vertically. The controls write the "auto.spl" and "spl.max" user
 * settings. Config changes and max-SPL changes then rebuild the color scale on the FX thread. The
 * constructor registers three listeners (SPL model, disabled indicator, user config), and dispose
 * removes the same three.
 */
package com.evberen.d3.ui.base.components.colorscale;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.model.project.spl.SPLModel;
import com.evberen.d3.model.project.spl.events.SPLChangedListener;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.components.dialogs.preferences.PreferencesDialog;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.services.SPLColorService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplColorScale extends VBox implements PropertyChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SplColorScale.class);

    private static final int WIDTH = 30;
    private static final int HEIGHT = 380;
    
    private Injector injector;

    private D3UserConfig userConfig;
    private UIModel uiModel;
    private ProjectModelService projectService;
    private SPLService splService;
    private SPLColorService splColorService;
    private ControlsFactoryUIService controlsFactory;

    private CheckBox autoCheckbox;
    private IntSpinner maxSplSpinner;
    
    private ColorScale colorScale;

    /**
     * Disables both controls while the UI indicators say SPL controls are disabled.
     */
    private ChangeListener<Boolean> splControlsDisabledListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean controlsDisabled) {
            autoCheckbox.setDisable(controlsDisabled);
            maxSplSpinner.setDisable(controlsDisabled);
        }
    };

    /**
     * Only max-SPL changes matter here; face-ready events are ignored.
     */
    private SPLChangedListener splBachStateChangedListener = new SPLChangedListener() {

        @Override
        public void handleFaceSplReady(SPLFace splFace) {            
        }

        @Override
        public void handleMaxSplChanged(double maxSpl) {
            // Deferred with runLater because updateScale changes the scene graph, which must
            // happen on the FX thread.
            Platform.runLater(() -> updateScale());
        }
    };

    @Inject
    public SplColorScale(Injector injector, D3UserConfig userConfig, ProjectModelService projectService, UIModel uiModel,
            SPLService splService, SPLColorService splColorService, PreferencesDialog preferencesDialog, 
            ControlsFactoryUIService controlsFactory) {
        super();

        this.injector = injector;

        this.userConfig = userConfig;
        this.projectService = projectService;
        this.uiModel = uiModel;
        this.splColorService = splColorService;
        this.controlsFactory = controlsFactory;
        this.splService = splService;

        setSpacing(3);
        setAlignment(Pos.BASELINE_CENTER);
        setFillWidth(false);

        // Must run before updateScale, which inserts the color scale at child index 5 and so needs
        // the six controls in place.
        createContent();

        // A primary double-click opens the preferences dialog on its SPL tab and blocks until it
        // closes.
        setOnMouseClicked( me -> {
            if (me.getButton() == MouseButton.PRIMARY && me.getClickCount() > 1) {
                preferencesDialog.selectSplTab();
                preferencesDialog.showAndWait();
            }
        });

        SPLModel splModel = projectService.getProject().getSPLModel();
        splModel.addListener(splBachStateChangedListener);

        uiModel.getIndicators().splControlsDisabledProperty().addListener(splControlsDisabledListener);

        userConfig.addPropertyChangeListener(this);
        
        // Builds the first color scale from the current SPL range.
        updateScale();
    }

    /**
     * Removes the listeners added in the constructor; without it the model and config keep calling
     * back into this panel.
     */
    public void dispose() {
        SPLModel splModel = projectService.getProject().getSPLModel();
        splModel.removeListener(splBachStateChangedListener);

        uiModel.getIndicators().splControlsDisabledProperty().removeListener(splControlsDisabledListener);

        userConfig.removePropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the keys below are handled; other properties are ignored.
        switch (evt.getPropertyName()) {
        case "auto.spl":
        case "spl.max":
        case "spl.step":
        case "spl.range":
            // Rebuilds the scale, syncs the spinner with the stored max and refreshes the SPL
            // textures, all on the FX thread.
            Platform.runLater(() -> {
                updateScale();
                // Setting the spinner here does not write back to the config, because its listener
                // only writes when the value differs from userConfig.splMax().
                maxSplSpinner.getValueFactory().setValue(userConfig.splMax());
                injector.getInstance(RendererManagerService.class).refreshSplTextures();
            });
            break;
        // Clears the SPL model's batches when the GPU SPL option changes.
        case "fast.gpu.spl":
            SPLModel splModel = splService.getSPLModel();
            splModel.clearBatches();
            break;
        }
    }

    private void createContent() {
        Label scaleLabel = new Label("Scale");
        scaleLabel.getStyleClass().add("bold-label");

        Label autoLabel = new Label("Auto");

        autoCheckbox = new CheckBox();
        autoCheckbox.setSelected(userConfig.autoSpl());
        autoCheckbox.setOnAction(ae -> userConfig.setProperty("auto.spl", String.valueOf(autoCheckbox.isSelected())));

        Label dbLabel = new Label("dB");

        Label maxLabel = new Label("Max");
        // The Max label and spinner show only when Auto is off; binding managed to visible stops
        // hidden controls from taking space.
        maxLabel.visibleProperty().bind(Bindings.not(autoCheckbox.selectedProperty()));
        maxLabel.managedProperty().bind(maxLabel.visibleProperty());

        maxSplSpinner = controlsFactory.createButtonlessIntSpinner(12, 160);
        maxSplSpinner.setMaxWidth(33.0);
        maxSplSpinner.visibleProperty().bind(maxLabel.visibleProperty());
        maxSplSpinner.managedProperty().bind(maxLabel.managedProperty());
        maxSplSpinner.getValueFactory().setValue(userConfig.splMax());
        maxSplSpinner.getValueFactory().valueProperty().addListener((observable, oldValue, newValue) -> {
            // The comparison stops an endless loop between this listener and the config listener
            // that sets the spinner.
            if (newValue.intValue() != userConfig.splMax()) {
                userConfig.setProperty("spl.max", String.valueOf(newValue));                        
            }
        });

        getChildren().setAll(scaleLabel, autoLabel, autoCheckbox, maxLabel, maxSplSpinner, dbLabel);
    }

    private void updateScale() {
        Pair<Double, Double> splRange = splColorService.getSplRange();

        double minSpl = splRange.getLeft();
        double maxSpl = splRange.getRight();
        double[] marks = genMarks(minSpl, maxSpl);

        // The old scale is removed first so the panel only ever holds one.
        if (colorScale != null) {
            getChildren().remove(colorScale);
        }
        colorScale =  new ColorScale(injector, WIDTH, HEIGHT, minSpl, maxSpl, marks);
    	setMargin(colorScale, new Insets(10, 0, 0, 0));

        // dress up
        DropShadow ds = new DropShadow(5, 2, 2, Color.DARKGRAY);
        colorScale.setEffect(ds);

        // Index 5 places the scale between the spinner and the "dB" label; after the old scale is
        // removed, the "dB" label is back at 5.
        getChildren().add(5, colorScale);
    }

    /**
     * Returns 7 labels from maxSpl down to minSpl in six equal steps, each cut to its whole part.
     * For min 60 and max 120 the step is 10, giving 120, 110, 100, 90, 80, 70, 60.
     */
    private double[] genMarks(double minSpl, double maxSpl) {
        double diff = maxSpl - minSpl;
        double markStep = diff / 6;

        double marks[] = new double[7];
        double value = maxSpl;
        for (int i = 0; i < marks.length; i++) {
            marks[i] = (int)value;
            value -= markStep;
        }

        return marks;
    }
    
}
