/*
 * Builds the control strip for the SPL frequency response dialog: smoothing choice, dB-axis
 * scaling with auto/manual bounds, plot layout choice, screenshot and export buttons, scan-mode
 * controls and an exit button. Each listener and handler installed here looks up the currently
 * opened SPLFreqResponseToolDialog through the scene manager when it runs and pushes the new
 * setting into it, so the toolbar keeps no dialog reference of its own. After construction,
 * refreshControls is queued on the FX thread to copy the dialog's current state back into the
 * controls. The accumulate toggle has no listener; its state is read from outside through
 * isAccumulateEnabled.
 */
package com.evberen.d3.ui.base.components.dialogs.spl;

import com.google.inject.Injector;
import com.evberen.common.core.config.types.charts.AxisKey;
import com.evberen.common.core.config.types.charts.RangeOptions;
import com.evberen.common.core.config.types.charts.fr.SPLFreqResponseChartType;
import com.evberen.common.core.config.types.charts.fr.SmoothingMethod;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.exports.spl.SPLFreqResponseExportFileAction;
import com.evberen.d3.ui.base.actions.screenshots.spl.SPLFreqResponseScreenshotClipboardAction;
import com.evberen.d3.ui.base.actions.screenshots.spl.SPLFreqResponseScreenshotFileAction;
import com.evberen.d3.ui.base.actions.soundpressure.SPLScanAction;
import com.evberen.d3.ui.base.components.toolbar.Toolbar;
import com.evberen.d3.ui.base.services.SceneManagerUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

//**************************************************************************************************
public class SPLFreqResponseToolbar extends Toolbar
//**************************************************************************************************
{
    /**
     * Shared by all listeners to find the open dialog at event time rather than at construction
     * time.
     */
    private SceneManagerUIService sceneManager;
    private ComboBox<SmoothingMethod> smoothingComboBox;
    private ToggleButton autoScaleButton;
    private Spinner<Double> minDbTextSpinner;
    private Spinner<Double> maxDbTextSpinner;
    private ComboBox<SPLFreqResponseChartType> plotsComboBox;
    private ToggleButton accumulateToggle;

    private boolean splThirdOctaveOnly = false;

    //==============================================================================================
    @Inject
    public SPLFreqResponseToolbar(
            ActionsRegistry actionsRegistry,
            Injector injector
            ) {
    //==============================================================================================
        super(actionsRegistry);
        setAlignment(Pos.TOP_LEFT);

        // Services are pulled from the injector here instead of being injected as constructor
        // parameters.
        ControlsFactoryUIService controlsFactory =
                injector.getInstance(ControlsFactoryUIService.class);
        this.sceneManager =
                injector.getInstance(SceneManagerUIService.class);
        D3AppConfig d3Config =
                injector.getInstance(D3AppConfig.class);

        // ==== Smoothing ====//

        Label smoothingLabel = new Label("Smoothing");
        // Smoothing options combobox
        smoothingComboBox = controlsFactory.createComboBox();
        smoothingComboBox.setMaxWidth(100);
        List<SmoothingMethod> smoothingOptions = new ArrayList<>();
        // The NONE option is offered only outside production, so a production build lists four
        // smoothing choices and a non-production build lists five.
        if (!d3Config.isProduction()) {
            smoothingOptions.add(SmoothingMethod.NONE);
        }
        smoothingOptions.add(SmoothingMethod.OCTAVE);
        smoothingOptions.add(SmoothingMethod.THIRD_OCTAVE);
        smoothingOptions.add(SmoothingMethod.SIXTH_OCTAVE);
        smoothingOptions.add(SmoothingMethod.TWELFTH_OCTAVE);
        smoothingComboBox.setItems(FXCollections.observableArrayList(smoothingOptions));
        smoothingComboBox.setValue(SPLFreqResponseToolDialog.DEFAULT_SMOOTHING_METHOD);
        Tooltip.install(smoothingComboBox,
                new Tooltip("Select octave smoothing value for frequency axis"));
        smoothingComboBox.valueProperty().addListener(new ChangeListener<SmoothingMethod>() {
            @Override
            public void changed(ObservableValue<? extends SmoothingMethod> ov,
                    SmoothingMethod old_val, SmoothingMethod new_val) {
                // The dialog is only told about a smoothing change when the value really differs.
                if (old_val != new_val) {
                    updateSmoothingMethod(sceneManager, new_val);
                }
            }
        });

        // ==== AutoScaling ====//

        autoScaleButton = controlsFactory.createToggleButton("AutoScale");
        autoScaleButton.setSelected(true);
        Tooltip.install(autoScaleButton,
                new Tooltip("Turn autoscaling of the dB axis on or off"));
        // Switching auto-scale sends the current spinner bounds along with the new flag, so
        // turning auto-scale off applies the manual min and max at once.
        autoScaleButton.selectedProperty().addListener((obs, oldVal, newVal) -> {
            updateRangeOptions(sceneManager, newVal, minDbTextSpinner.getValue(),
                    maxDbTextSpinner.getValue());
          });

        // Min dB
        Label minDbLabel = controlsFactory.createLabel("Min dB");
        minDbTextSpinner =
                controlsFactory.createEditableDoubleSpinner(RangeOptions.MIN_DB, RangeOptions.MAX_DB, 1.0);
        // While auto-scale is selected, both spinners are disabled through this binding, so the
        // user can only edit bounds in manual mode.
        minDbTextSpinner.disableProperty().bind(autoScaleButton.selectedProperty());
        minDbTextSpinner.getValueFactory().setValue(RangeOptions.DEFAULT_MIN_DB);
        minDbTextSpinner.setMinWidth(50);
        minDbTextSpinner.setMaxWidth(75);
        Tooltip.install(minDbTextSpinner,
                new Tooltip("Choose the minimum value on the dB axis (manual scaling only)"));
        minDbTextSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Keeps min strictly below max. For example, with max at 0, entering 5 resets min to
            // -1.0. That setValue fires this listener again with -1.0, which passes the check and
            // sends the update. The return stops the rejected value from being sent as well.
            if (newVal >= maxDbTextSpinner.getValue()) {
                minDbTextSpinner.getValueFactory().setValue(maxDbTextSpinner.getValue() - 1.0);
                // The corrected value has already been applied by the nested change event
                return;
            }
            // In auto mode the bounds are not sent, so values set from code while auto-scale is on
            // do not override the dialog's auto range.
            if (!autoScaleButton.isSelected()) {
                updateRangeOptions(sceneManager, autoScaleButton.isSelected(), newVal,
                        maxDbTextSpinner.getValue());
            }
        });

        // Max dB
        Label maxDbLabel = controlsFactory.createLabel("Max dB");
        maxDbTextSpinner =
                controlsFactory.createEditableDoubleSpinner(RangeOptions.MIN_DB, RangeOptions.MAX_DB, 1.0);
        maxDbTextSpinner.disableProperty().bind(autoScaleButton.selectedProperty());
        maxDbTextSpinner.getValueFactory().setValue(RangeOptions.DEFAULT_MAX_DB);
        maxDbTextSpinner.setMinWidth(50);
        maxDbTextSpinner.setMaxWidth(75);
        Tooltip.install(maxDbTextSpinner,
                new Tooltip("Choose the maximum value on the dB axis (manual scaling only)"));
        maxDbTextSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Mirror of the min rule, keeping max strictly above min. With min at 40, entering 30
            // resets max to 41.0, and the nested event sends that value.
            if (newVal <= minDbTextSpinner.getValue()) {
                maxDbTextSpinner.getValueFactory().setValue(minDbTextSpinner.getValue() + 1.0);
                // The corrected value has already been applied by the nested change event
                return;
            }
            if (!autoScaleButton.isSelected()) {
                updateRangeOptions(sceneManager, autoScaleButton.isSelected(),
                        minDbTextSpinner.getValue(), newVal);
            }
        });

        // ==== Plots ====//

        plotsComboBox = controlsFactory.createComboBox();
        List<SPLFreqResponseChartType> plotOptions = new ArrayList<>();
        plotOptions.add(SPLFreqResponseChartType.NO_PHASE);
        plotOptions.add(SPLFreqResponseChartType.DUAL_PLOT);
        plotOptions.add(SPLFreqResponseChartType.OVER_PLOT);
        plotsComboBox.setItems(FXCollections.observableArrayList(plotOptions));
        // NO_PHASE is the initial selection until refreshControls copies the dialog's chosen type.
        plotsComboBox.setValue(SPLFreqResponseChartType.NO_PHASE);
        plotsComboBox.setMaxWidth(100);
        Tooltip.install(plotsComboBox, new Tooltip("Select between displaying no phase plot, "
                + "an overlayed phase plot, or magnitude & phase on separate plots"));
        plotsComboBox.valueProperty().addListener(new ChangeListener<SPLFreqResponseChartType>() {
            @Override
            public void changed(ObservableValue<? extends SPLFreqResponseChartType> ov,
                    SPLFreqResponseChartType old_val, SPLFreqResponseChartType new_val) {
                // Forwards the chosen chart type straight to the open dialog, which must exist
                // when the selection changes.
                SPLFreqResponseToolDialog dialog =
                        sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
                dialog.setSelectedChartType(new_val);
            }
        });

        // These controls are appended in this order, ahead of the separator and the action buttons
        // added below.
        getChildren().addAll(
                smoothingLabel, smoothingComboBox,
                autoScaleButton, minDbLabel, minDbTextSpinner, maxDbLabel, maxDbTextSpinner,
                plotsComboBox
        );

        // ==== Screenshot Buttons ====//

        getChildren().add(new Separator(Orientation.VERTICAL));

        // addActionButton returns the created button, which is kept only so a tooltip can be
        // attached to it.
        Button screenshotClipboardButton =
                addActionButton(SPLFreqResponseScreenshotClipboardAction.class);
        Button screenshotFileButton =
                addActionButton(SPLFreqResponseScreenshotFileAction.class);
        Button exportFileButton =
                addActionButton(SPLFreqResponseExportFileAction.class);

        Tooltip.install(screenshotClipboardButton,
                new Tooltip("Create screenshot of currently displayed plots into system clipboard"));
        Tooltip.install(screenshotFileButton,
                new Tooltip("Create screenshot of currently displayed plots into file"));
        Tooltip.install(exportFileButton,
                new Tooltip("Export currently displayed plots into individual files per plot"));

        // ==== Scan Mode Controls ====//

        getChildren().add(new Separator(Orientation.VERTICAL));

        ToggleButton scanModeButton = controlsFactory.createToggleButton("Scan Mode");
        // The toggle's activation is routed to SPLScanAction through the registry binding, not
        // through a local handler.
        getActionsRegistry().bindAction(scanModeButton, SPLScanAction.class);
        scanModeButton.setSelected(true);
        // Trigger the bound scan action immediately
        scanModeButton.fire();

        accumulateToggle = controlsFactory.createToggleButton("Accumulate");
        accumulateToggle.setSelected(false);
        // Taking these buttons out of focus traversal keeps keyboard focus from landing on them.
        accumulateToggle.setFocusTraversable(false);
        Tooltip.install(accumulateToggle,
                new Tooltip("When enabled, clicking in 3D adds a new trace instead of replacing the existing one"));

        Button clearTracesButton = controlsFactory.createButton("Clear");
        clearTracesButton.setFocusTraversable(false);
        Tooltip.install(clearTracesButton,
                new Tooltip("Clear all accumulated scan traces from the chart"));
        // Clearing does nothing when no frequency response dialog is open.
        clearTracesButton.setOnAction(event -> {
            SPLFreqResponseToolDialog dialog =
                sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
            if (dialog != null) {
                dialog.clearAllScanTraces();
            }
        });

        ToggleButton legendToggle = controlsFactory.createToggleButton("Legend");
        legendToggle.setSelected(false);
        legendToggle.setFocusTraversable(false);
        Tooltip.install(legendToggle,
                new Tooltip("Show/hide the trace legend panel"));
        // Legend visibility follows the toggle state directly, whether it was turned on or off.
        legendToggle.selectedProperty().addListener((obs, oldVal, newVal) -> {
            SPLFreqResponseToolDialog dialog =
                sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
            if (dialog != null) {
                dialog.setLegendVisible(newVal);
            }
        });

        // ==== Exit Button ====//

        Button exitButton = controlsFactory.createButton("Exit");
        exitButton.setStyle("-fx-background-color: #cc3333; -fx-text-fill: white;");
        exitButton.setFocusTraversable(false);
        Tooltip.install(exitButton,
                new Tooltip("Close the frequency response dialog"));
        // The dialog is hidden, not disposed, so the same dialog instance can be found again
        // through the scene manager.
        exitButton.setOnAction(event -> {
            SPLFreqResponseToolDialog dialog =
                sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
            if (dialog != null) {
                dialog.hide();
            }
        });

        getChildren().addAll(scanModeButton, accumulateToggle, clearTracesButton,
                legendToggle, new Separator(Orientation.VERTICAL), exitButton);

        // Refresh controls from dialog state
        Platform.runLater(() -> refreshControls());
    }

    //----------------------------------------------------------------------------------------------
    private void refreshControls()
    //----------------------------------------------------------------------------------------------
    {
        // This runs after the constructor, deferred with Platform.runLater. If no dialog is open
        // by then, the controls keep the defaults set in the constructor.
        SPLFreqResponseToolDialog dialog =
                sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
        if (dialog == null) {
            return;
        }

        if (splThirdOctaveOnly) {
            updateSmoothingMethod(sceneManager, SmoothingMethod.NONE);
        }

        // Setting the combo box fires its listener, which calls back into the dialog only when the
        // value differs from the one shown.
        smoothingComboBox.setValue(dialog.getCurrentSmoothingMethod());
        RangeOptions rangeOptions = dialog.getRangeOptions(AxisKey.MAG);
        // The auto-scale state is applied before the spinners. Its listener, if fired, sends the
        // spinner values as they were before the next two lines update them.
        autoScaleButton.setSelected(rangeOptions.isAutoRange());
        // Min is set before max, so the min listener checks against the spinner's previous max.
        // For example, with max at 0 and a dialog lower bound of 10, min becomes -1.0 before max
        // is set.
        minDbTextSpinner.getValueFactory().setValue(rangeOptions.getLowerBound());
        maxDbTextSpinner.getValueFactory().setValue(rangeOptions.getUpperBound());
        plotsComboBox.setValue(dialog.getSelectedChartType());
    }

    //----------------------------------------------------------------------------------------------
    private void updateSmoothingMethod(SceneManagerUIService sceneManager,
            SmoothingMethod smoothingMethod) {
    //----------------------------------------------------------------------------------------------
        SPLFreqResponseToolDialog dialog = sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
        // Needs an open dialog, since the looked-up dialog is used without a null check.
        dialog.setCurrentSmoothingMethod(smoothingMethod);
    }

    //----------------------------------------------------------------------------------------------
    private void updateRangeOptions(SceneManagerUIService sceneManager, Boolean autoRange,
            Double minDb, Double maxDb) {
    //----------------------------------------------------------------------------------------------
        SPLFreqResponseToolDialog dialog = sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
        // Each call sends a fresh RangeOptions for AxisKey.MAG built from the given flag and
        // bounds, instead of changing the dialog's existing options.
        dialog.setRangeOptions(new RangeOptions(AxisKey.MAG, autoRange, minDb, maxDb,
                5.0));
    }

    /**
     * Whether accumulate mode is active (new traces add rather than replace).
     */
    public boolean isAccumulateEnabled() {
        // Reads the toggle at call time. No change events are sent, so callers get the current
        // state only when they ask.
        return accumulateToggle.isSelected();
    }
}
