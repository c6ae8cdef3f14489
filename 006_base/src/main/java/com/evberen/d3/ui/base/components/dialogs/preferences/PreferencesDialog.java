/*
 * Presents a modal preferences dialog that copies user configuration values into form controls and
 * writes them back as one batch of key/value pairs when Save is pressed. The constructor loads the
 * FXML with this object as controller, so JavaFX injects the annotated fields and calls
 * initialize, which wires bindings and handlers; only after that does loadPreferences fill the
 * controls. savePreferences reads every control into a list of string pairs and hands it to
 * D3UserConfig.setProperties in one call, while two session debug flags are set directly on
 * SessionDebugSettings. While the dialog is showing, a property change listener keeps two GPU
 * check boxes in line with changes made to the configuration elsewhere.
 */
package com.evberen.d3.ui.base.components.dialogs.preferences;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.ShellUtils;
import com.evberen.common.utils.StackTraceUtils;
import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.config.SessionDebugSettings;
import com.evberen.d3.ui.base.actions.debug.MergeFacesAction;
import com.evberen.d3.ui.base.components.TextEditTableCell;
import com.evberen.d3.ui.base.components.dialogs.base.AbstractD3Dialog;
import com.evberen.d3.ui.base.model.Shortcut;
import com.evberen.d3.ui.base.services.ShortcutService;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.converter.DefaultStringConverter;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog controller with no result value; all persistence goes through savePreferences rather than
 * the dialog result.
 */
public class PreferencesDialog extends AbstractD3Dialog<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreferencesDialog.class);

    @FXML
    private Tab splTab;

    @FXML
    private Tab debugTab;

    @FXML
    private IntSpinner maxNumRecentProjectsSpinner;

    @FXML
    private CheckBox backupOnSaveCheckBox;

    @FXML
    private TextField backupSubdirectoryField;

    @FXML
    private CheckBox backupTimestampedCheckBox;

    @FXML
    private IntSpinner backupKeepCountSpinner;

    @FXML
    private RadioButton metricRadioButton;

    @FXML
    private RadioButton imperialRadioButton;

    @FXML
    private UnitsSpinner defaultHeightFlownArraySpinner;

    @FXML
    private UnitsSpinner defaultHeightFlownClusterSpinner;

    @FXML
    private UnitsSpinner defaultHeightLoudspeakerSpinner;

    @FXML
    private UnitsSpinner defaultHeightSubArraySpinner;

    @FXML
    private UnitsSpinner defaultHeightOtherSpinner;

    @FXML
    private ComboBox<D3UserConfig.ImportFacelimit> sketchupImportFaceLimitCombo;

    @FXML
    private CheckBox bandwidthInQCheckBox;

    @FXML
    private CheckBox receiveMinorUpdatesCheckBox;

    @FXML
    private CheckBox allowUsageReportingCheckBox;

    @FXML
    private Hyperlink viewPrivacyPolicyHyperlink;

    @FXML
    private TabPane preferencesTabPane;

    @FXML
    private TextField audienceLayerMapping;

    @FXML
    private TextField avoidLayerMapping;

    @FXML
    private TextField hardavoidLayerMapping;

    @FXML
    private TableView<Shortcut> shortcutTable;

    @FXML
    private Label windowsShortcutNote;

    @FXML
    private Label macOsShortcutNote;

    @FXML
    private TableColumn<Shortcut, String> prefIdColumn;

    @FXML
    private TableColumn<Shortcut, String> keyColumn;

    @FXML
    private UnitsSpinner audienceSeatingHeightSpinner;

    @FXML
    private UnitsSpinner audienceStandingHeightSpinner;

    @FXML
    private Pane gpuCheckboxContainer;

    @FXML
    private CheckBox fastGpuSplCheckBox;

    /**
     * Tooltip set on the fast GPU SPL box itself, shown while that box is enabled.
     */
    private final Tooltip fastGpuSplEnabledTooltip = new Tooltip("Use fast SPL calculation (on GPU)");
    /**
     * Installed on the surrounding gpuCheckboxContainer instead of the box while the fast GPU SPL
     * box is disabled, so the explanation can still appear over a control that is not reacting to
     * the mouse.
     */
    private final Tooltip fastGpuSplDisabledTooltip = new Tooltip("Fast (GPU) SPL is currently disabled, likely due to an error.\n" +
            "To re-enable this option, please restart Display3");

    @FXML
    private CheckBox splValidationCheckBox;

    @FXML
    private CheckBox gpuAutoRecalcCheckBox;

    @FXML
    private IntSpinner gpuAutoRecalcDelayMsSpinner;

    @FXML
    private IntSpinner maxSplSpinner;

    @FXML
    private IntSpinner stepSplSpinner;

    @FXML
    private IntSpinner rangeSplSpinner;

    @FXML
    private CheckBox allowFastUpdatesCheckBox;

    @FXML
    private CheckBox acousticShadowsCheckBox;

    @FXML
    private CheckBox linearResolutionCheckBox;

    @FXML
    private UnitsSpinner linearResolutionSpacingSpinner;

    @FXML
    private CheckBox summationBlendCheckBox;

    @FXML
    private IntSpinner complexStopFreqSpinner;

    @FXML
    private CheckBox enableMatlabDumpsCheckBox;

    @FXML
    private CheckBox javaTfCalculationCheckBox;

    @FXML
    private TextField speakerLibraryPathField;

    @FXML
    private Button speakerLibrarySelectButton;

    @FXML
    private CheckBox venueLineModeCheckBox;

    @FXML
    private CheckBox cleanFacesOnSketchupImportCheckBox;

    @FXML
    private Button mergeFacesButton;

    @FXML
    private UnitsSpinner mergeFacesConThresholdSpinner;

    @FXML
    private CheckBox splLineModeCheckBox;

    @FXML
    private CheckBox showRecPointsCheckBox;

    @FXML
    private CheckBox singleColorPerStepCheckBox;

    @FXML
    private CheckBox quickShadowCompCheckBox;

    @FXML
    private IntSpinner splSumRampEndSpinner;

    @FXML
    private IntSpinner sliceInterspacingSpinner;

    @FXML
    private CheckBox dumpSolveInputXmlCheckBox;

    @FXML
    private CheckBox inputEqEnabledCheckBox;

    @FXML
    private CheckBox showFactoryVoicingCheckBox;

    @FXML
    private UnitsSpinner basePatchLengthSpinner;

    @FXML
    private UnitsSpinner lodChangeRateSpinner;

    @FXML
    private CheckBox splWindowsTdrDelayCheckBox;

    @FXML
    private CheckBox disableFastGpuSplCheckBox;

    @FXML
    private TextField maxGpuSplDimensionsProductField;

    /**
     * Kept after construction because the merge faces button asks it for a new MergeFacesAction on
     * each click.
     */
    private Injector injector;
    private D3AppConfig d3Config;
    private D3UserConfig userConfig;
    private SessionDebugSettings sessionDebugSettings;
    private ShortcutService shortcutService;
    private HostServices hostServices;
    /**
     * Last ramp end frequency the user picked while summation blend was on; null until one is
     * recorded, in which case re-enabling blend falls back to 300.
     */
    private Integer lastUserSumRampEndFreq;
    /**
     * Created in initialize and shown by hand next to the usage reporting box rather than
     * installed, so it appears as soon as the box is toggled.
     */
    private Tooltip restartD3Tooltip;
    /**
     * Same manual tooltip pattern as restartD3Tooltip, shown next to the TDR delay box after the
     * registry file has been applied.
     */
    private Tooltip restartWindowsTooltip;

    /**
     * Collaborators are pulled from the injector rather than injected one by one; only the primary
     * stage is a named binding.
     */
    @Inject
    public PreferencesDialog(@Named("primaryStage") Stage stage, Injector injector) throws Exception {

        super(stage, "com/martinaudio/d3/ui/base/components/dialogs/preferences/PreferencesDialog");
        this.injector = injector;
        d3Config = injector.getInstance(D3AppConfig.class);
        userConfig = injector.getInstance(D3UserConfig.class);
        sessionDebugSettings = injector.getInstance(SessionDebugSettings.class);
        shortcutService = injector.getInstance(ShortcutService.class);
        hostServices = injector.getInstance(HostServices.class);
        FXMLLoader fxmlLoader = injector.getInstance(FXMLLoader.class);

        // Style and modality must be set before the dialog is first shown; application modal
        // blocks input to every other window of the application while preferences are open.
        initStyle(StageStyle.UTILITY);
        initModality(Modality.APPLICATION_MODAL);
        setTitle(getBundle().getString("dialog.title"));

        try {
            // Root is the existing dialog pane and controller is this object, so FXMLLoader fills
            // the @FXML fields and calls initialize() before load() returns.
            fxmlLoader.setLocation(getClass().getResource("PreferencesDialog.fxml"));
            fxmlLoader.setRoot(getDialogPane());
            fxmlLoader.setController(this);
            fxmlLoader.setResources(getBundle());
            fxmlLoader.load();

            // APPLY and CANCEL_CLOSE data let the button bar place the buttons in the platform's
            // usual order.
            ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.APPLY);
            ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            getDialogPane().getButtonTypes().addAll(saveButtonType, cancelButtonType);

            Button saveButton = (Button) getDialogPane().lookupButton(saveButtonType);
            // Only Save has an action handler here; Cancel writes nothing, so edits made in the
            // controls are simply left behind.
            saveButton.setOnAction(ae -> savePreferences());

            // Ids let the buttons be found with lookup("#saveButton") or styled through CSS id
            // selectors.
            getDialogPane().lookupButton(saveButtonType).setId("saveButton");
            getDialogPane().lookupButton(cancelButtonType).setId("cancelButton");

            // Must run after load(), since the control fields are null until FXML injection has
            // happened.
            loadPreferences();

        } catch (IOException e) {
            // A failed FXML load is only logged; the dialog object is still created.
            LOGGER.error("Cannot open properties dialog!!!", e);
        }
    }

    public void initialize() {
        // Timestamped backups can only be chosen while backup on save is ticked; the keep count
        // additionally needs timestamping, e.g. backup on but timestamped off leaves the count
        // disabled.
        backupTimestampedCheckBox.disableProperty().bind(backupOnSaveCheckBox.selectedProperty().not());
        backupKeepCountSpinner.disableProperty().bind(backupOnSaveCheckBox.selectedProperty().not()
                .or(backupTimestampedCheckBox.selectedProperty().not()));

        // Putting both radio buttons in one group makes them exclusive, so selecting one clears
        // the other.
        ToggleGroup unitsGroup = new ToggleGroup();
        metricRadioButton.setToggleGroup(unitsGroup);
        imperialRadioButton.setToggleGroup(unitsGroup);

        // Every face limit constant is offered; selecting the first is only a starting value that
        // loadPreferences replaces with the stored one.
        sketchupImportFaceLimitCombo.getItems().addAll(D3UserConfig.ImportFacelimit.values());
        sketchupImportFaceLimitCombo.getSelectionModel().selectFirst();

        shortcutTable.setEditable(true);
        keyColumn.setEditable(true);
        keyColumn.setCellFactory(column -> TextEditTableCell.createStringEditCell());

        // Key cells normalise the typed text on commit and accept a value only when it is a valid
        // shortcut whose normalised form is not already used by another shortcut.
        keyColumn.setCellFactory(column -> new TextEditTableCell<Shortcut, String>(new DefaultStringConverter()) {

            @Override
            public void commitEdit(String newValue) {

                // Normalising here means the table and service always store the canonical spelling
                // of a key, whatever the user typed.
                super.commitEdit(shortcutService.normalizeShortcut(newValue));
            }

            @Override
            protected boolean validate(String item) {

                if (shortcutService.validateShortcut(item)) {
                    String newKey = shortcutService.normalizeShortcut(item);
                    Shortcut shortcut = getTableRow().getItem();
                    // Compares against every shortcut the service knows, not just the user
                    // shortcuts shown in the table; the row's own shortcut is skipped by identity
                    // so re-entering its current key is accepted.
                    boolean keyExists = shortcutService.getShortcuts().stream().anyMatch(sh -> sh != shortcut && sh.getKey().equals(newKey));
                    return !keyExists;
                }

                return false;
            }
        });

        // Rows are added once at initialisation; loadPreferences does not refresh this table.
        shortcutTable.getItems().addAll(shortcutService.getUserShortcutsSorted());

        // Exactly one platform note is shown; the other is taken out of layout with
        // setManaged(false) so it leaves no empty space.
        if (ShellUtils.isMacOS()) {
            macOsShortcutNote.setVisible(true);
            windowsShortcutNote.setManaged(false);
        } else {
            windowsShortcutNote.setVisible(true);
            macOsShortcutNote.setManaged(false);
        }

        // The spacing spinner appears only while linear resolution is ticked, but its value is
        // still saved either way.
        linearResolutionSpacingSpinner.visibleProperty().bind(linearResolutionCheckBox.selectedProperty());

        // Ticking blend restores the last user ramp end or 300, unticking forces 20000. Example:
        // user sets 500 with blend on, so lastUserSumRampEndFreq becomes 500; unticking sets 20000
        // without recording it, since the box is already cleared; re-ticking brings back 500.
        summationBlendCheckBox.setOnAction(ae -> {
            if (summationBlendCheckBox.isSelected()) {
                if (lastUserSumRampEndFreq != null) {
                    splSumRampEndSpinner.getValueFactory().setValue(lastUserSumRampEndFreq);
                } else {
                    splSumRampEndSpinner.getValueFactory().setValue(300);
                }
            } else {
                splSumRampEndSpinner.getValueFactory().setValue(20000);
            }
        });

        // Bidirectional binding keeps the two ramp end spinners on one value, so setting either
        // one sets the other.
        complexStopFreqSpinner.getValueFactory().valueProperty()
                .bindBidirectional(splSumRampEndSpinner.getValueFactory().valueProperty());

        // Records a value only while blend is ticked, so the forced 20000 of the unticked state
        // never overwrites the user's choice.
        complexStopFreqSpinner.getValueFactory().valueProperty()
                .addListener((obs, oldVal, newVal) -> {
                    if (summationBlendCheckBox.isSelected()) {
                        lastUserSumRampEndFreq = newVal;
                    }
                });

        // Fires on every toggle, but the tooltip is not shown again while it is still visible; it
        // sits 30 px right of and 5 px below the box's screen bounds.
        restartD3Tooltip = new Tooltip("Please restart Display 3 for the changes to take effect.");
        allowUsageReportingCheckBox.setOnAction(ae -> {
            if (!restartD3Tooltip.isShowing()) {
                Window window = allowUsageReportingCheckBox.getScene().getWindow();
                Bounds bounds = allowUsageReportingCheckBox.getBoundsInLocal();
                Bounds screenBounds = allowUsageReportingCheckBox.localToScreen(bounds);
                restartD3Tooltip.show(window, screenBounds.getMinX() + 30, screenBounds.getMaxY() + 5);
            }
        });

        restartWindowsTooltip = new Tooltip("Please reboot your computer for the changes to take effect.");
        // Applies the registry change immediately on toggle, before Save; the saved
        // spl.windows.tdrdelay flag only records the choice for the next load.
        splWindowsTdrDelayCheckBox.setOnAction(ae -> {
            File pathToRegFile;
            if (splWindowsTdrDelayCheckBox.isSelected()) {
                // A relative file name is resolved against the process working directory, and its
                // canonical path is quoted so spaces in it survive the command line.
                pathToRegFile = new File("TdrDelay_20secs.reg");
            } else {
                pathToRegFile = new File("TdrDelay_reset.reg");
            }

            try {
                // regedit /s imports the chosen .reg file silently without a confirmation prompt.
                String setWindowsTdrDelayCommand = "regedit /s \"" + pathToRegFile.getCanonicalPath() + "\"";
                ShellUtils.execute(setWindowsTdrDelayCommand);
            } catch (IOException e) {
                // A failure to resolve the path or run the command is only logged; the reboot hint
                // below is shown regardless.
                LOGGER.error(StackTraceUtils.getStackTrace(e));
            }

            if (!restartWindowsTooltip.isShowing()) {
                Window window = splWindowsTdrDelayCheckBox.getScene().getWindow();
                Bounds bounds = splWindowsTdrDelayCheckBox.getBoundsInLocal();
                Bounds screenBounds = splWindowsTdrDelayCheckBox.localToScreen(bounds);
                restartWindowsTooltip.show(window, screenBounds.getMinX() + 30, screenBounds.getMaxY() + 5);
            }
        });

        // Opens the privacy policy page in the system browser through HostServices.
        viewPrivacyPolicyHyperlink.setOnAction(ae -> {
            hostServices.showDocument("https://vendor.example/en/privacy-policy");
        });

        // Production builds lose the whole debug tab, and the SPL validation box is hidden and
        // unmanaged so it takes no layout space.
        if (d3Config.isProduction()) {
            preferencesTabPane.getTabs().remove(debugTab);
            splValidationCheckBox.setVisible(false);
            splValidationCheckBox.setManaged(false);
        }

        // Validation and auto recalculation only make sense with fast GPU SPL ticked, so both
        // follow its selection state.
        splValidationCheckBox.disableProperty().bind(fastGpuSplCheckBox.selectedProperty().not());
        gpuAutoRecalcCheckBox.disableProperty().bind(fastGpuSplCheckBox.selectedProperty().not());
        showFactoryVoicingCheckBox.disableProperty().bind(inputEqEnabledCheckBox.selectedProperty().not());

        // Unticking fast GPU SPL also clears auto recalculation, so a disabled auto recalc box is
        // never left ticked and saved as true.
        fastGpuSplCheckBox.selectedProperty().addListener((obs, oldVal, selected) -> {
            if (!selected) {
                gpuAutoRecalcCheckBox.setSelected(false);
            }
        });

        fastGpuSplCheckBox.setTooltip(fastGpuSplEnabledTooltip);
        // loadPreferences may disable the box from config; this listener swaps the container
        // tooltip on each change, and the call below handles the state already present.
        fastGpuSplCheckBox.disableProperty().addListener((obs, oldVal, isDisabled) -> setFastGpuSplDisabledTooltip(isDisabled));
        setFastGpuSplDisabledTooltip(fastGpuSplCheckBox.isDisable());

        // The config listener is attached only while the dialog is visible and removed when it is
        // hidden, so a hidden dialog does not react to config changes.
        addEventHandler(DialogEvent.DIALOG_SHOWN, e -> {
            userConfig.addPropertyChangeListener(userConfigListener);
        });

        addEventHandler(DialogEvent.DIALOG_HIDDEN, e -> {
            userConfig.removePropertyChangeListener(userConfigListener);
        });

        // The TDR delay option drives regedit, so it is hidden on macOS; it is still loaded and
        // saved like the others.
        if (ShellUtils.isMacOS()) {
            splWindowsTdrDelayCheckBox.setVisible(false);
        }

        // The chooser opens in the current path when that path is an existing directory;
        // cancelling returns null and leaves the field unchanged.
        speakerLibrarySelectButton.setOnAction(event -> {
            DirectoryChooser dirChooser = new DirectoryChooser();

            File dir = new File(speakerLibraryPathField.getText().trim());
            if (dir.isDirectory() && dir.exists()) {
                dirChooser.setInitialDirectory(dir);
            }

            File newDir = dirChooser.showDialog(getOwner());
            if (newDir != null && newDir.exists()) {
                speakerLibraryPathField.setText(newDir.getAbsolutePath());
            }
        });

        // Default connection threshold for merging; this spinner is not loaded from or saved to
        // config.
        mergeFacesConThresholdSpinner.getValueFactory().setValue(1.0);
        // Runs the merge at once with the spinner's value, independently of Save; each click gets
        // a new action instance from the injector.
        mergeFacesButton.setOnAction(ae -> {
            double connectionThreshold = mergeFacesConThresholdSpinner.getValue();
            MergeFacesAction mergeFacesAction = injector.getInstance(MergeFacesAction.class);
            mergeFacesAction.setConnectionThreshold(connectionThreshold);
            mergeFacesAction.performAction();
        });

        // Selecting the first tab at initialisation means the dialog opens on the general tab.
        preferencesTabPane.getSelectionModel().select(0);
    }

    /**
     * Reloading first discards any unsaved edits, so the SPL tab shows the stored values.
     */
    public void selectSplTab() {

        loadPreferences();
        preferencesTabPane.getSelectionModel().select(splTab);
    }

    /**
     * Tooltip.install attaches the hint to the pane, which receives mouse events even while the
     * box inside it is disabled.
     */
    private void setFastGpuSplDisabledTooltip(boolean fastGpuSplDisabled) {
        if (fastGpuSplDisabled) {
            Tooltip.install(gpuCheckboxContainer, fastGpuSplDisabledTooltip);
        } else {
            Tooltip.uninstall(gpuCheckboxContainer, fastGpuSplDisabledTooltip);
        }
    }

    /**
     * Copies each config value into its control; setSelected does not fire onAction handlers, so
     * the blend and TDR handlers do not run here, but property listeners and bindings do.
     */
    private void loadPreferences() {

        maxNumRecentProjectsSpinner.getValueFactory().setValue(userConfig.maxNumRecentProjects());

        backupOnSaveCheckBox.setSelected(userConfig.backupOnSave());
        backupSubdirectoryField.setText(userConfig.backupSubdirectory());
        backupTimestampedCheckBox.setSelected(userConfig.backupTimestamped());
        backupKeepCountSpinner.getValueFactory().setValue(userConfig.backupKeepCount());

        // Any units value other than METRIC selects imperial.
        boolean metric = userConfig.distanceUnits().equals(DistanceUnits.METRIC);
        metricRadioButton.setSelected(metric);
        imperialRadioButton.setSelected(!metric);

        bandwidthInQCheckBox.setSelected(userConfig.inputEqBandwidthInQ());

        defaultHeightFlownArraySpinner.getValueFactory().setValue(userConfig.defaultHeightFlownArray());
        defaultHeightFlownClusterSpinner.getValueFactory().setValue(userConfig.defaultHeightFlownCluster());
        defaultHeightLoudspeakerSpinner.getValueFactory().setValue(userConfig.defaultHeightLoudspeaker());
        defaultHeightSubArraySpinner.getValueFactory().setValue(userConfig.defaultHeightSubArray());
        defaultHeightOtherSpinner.getValueFactory().setValue(userConfig.defaultHeightOther());

        D3UserConfig.ImportFacelimit importFaceLimit = userConfig.sketchupImportFaceLimit();
        sketchupImportFaceLimitCombo.getSelectionModel().select(importFaceLimit);

        receiveMinorUpdatesCheckBox.setSelected(userConfig.receiveMinorUpdates());
        allowUsageReportingCheckBox.setSelected(userConfig.allowUsageReporting());

        audienceLayerMapping.setText(userConfig.layerMappingAudience());
        avoidLayerMapping.setText(userConfig.layerMappingAvoid());
        hardavoidLayerMapping.setText(userConfig.layerMappingHardAvoid());

        audienceStandingHeightSpinner.getValueFactory().setValue(userConfig.audienceHeightStanding());
        audienceSeatingHeightSpinner.getValueFactory().setValue(userConfig.audienceHeightSeating());

        fastGpuSplCheckBox.setSelected(userConfig.fastGpuSpl());
        // The fast GPU SPL box is disabled whenever the config has fast GPU SPL turned off at the
        // enable level; that state also drives the tooltip swap.
        fastGpuSplCheckBox.setDisable(!userConfig.enableFastGpuSpl());
        splValidationCheckBox.setSelected(userConfig.splValidationMode());
        gpuAutoRecalcCheckBox.setSelected(userConfig.gpuAutoRecalc());
        // The stored delay is narrowed to int because the spinner holds Integer values.
        gpuAutoRecalcDelayMsSpinner.getValueFactory().setValue((int) userConfig.gpuAutoRecalcDelayMs());
        maxSplSpinner.getValueFactory().setValue(userConfig.splMax());
        stepSplSpinner.getValueFactory().setValue(userConfig.splStep());
        rangeSplSpinner.getValueFactory().setValue(userConfig.splRange());

        allowFastUpdatesCheckBox.setSelected(userConfig.allowFastUpdates());
        acousticShadowsCheckBox.setSelected(userConfig.computeAcousticShadows());
        splWindowsTdrDelayCheckBox.setSelected(userConfig.splWindowsTdrDelay());

        linearResolutionCheckBox.setSelected(userConfig.linearResolution());
        linearResolutionSpacingSpinner.getValueFactory().setValue(userConfig.linearResolutionSpacing());
        // Blend is set before the ramp end value so the ramp listener sees the stored blend state;
        // with blend on, the loaded frequency becomes lastUserSumRampEndFreq.
        summationBlendCheckBox.setSelected(userConfig.summationBlend());
        // Through the bidirectional binding this also sets splSumRampEndSpinner, which is set
        // again to the same value further down.
        complexStopFreqSpinner.getValueFactory().setValue(userConfig.splSumRampEndFreq());
        speakerLibraryPathField.setText(userConfig.speakerLibraryDevPath());

        enableMatlabDumpsCheckBox.setSelected(userConfig.enableMatlabDumps());
        javaTfCalculationCheckBox.setSelected(userConfig.javaTfCalculation());

        venueLineModeCheckBox.setSelected(userConfig.venueLineMode());
        cleanFacesOnSketchupImportCheckBox.setSelected(userConfig.cleanFacesOnSketchupImport());

        splLineModeCheckBox.setSelected(userConfig.splLineMode());
        showRecPointsCheckBox.setSelected(userConfig.showReceiverPoints());
        singleColorPerStepCheckBox.setSelected(userConfig.singleColorPerStep());

        quickShadowCompCheckBox.setSelected(userConfig.quickShadowComputation());
        splSumRampEndSpinner.getValueFactory().setValue(userConfig.splSumRampEndFreq());
        sliceInterspacingSpinner.getValueFactory().setValue(userConfig.sliceInterspacingConstant());
        dumpSolveInputXmlCheckBox.setSelected(userConfig.dumpSolveInputXml());

        // These two flags come from session debug settings, not from the persisted user config.
        inputEqEnabledCheckBox.setSelected(sessionDebugSettings.isInputEqEnabled());
        showFactoryVoicingCheckBox.setSelected(sessionDebugSettings.isShowFactoryVoicing());

        basePatchLengthSpinner.getValueFactory().setValue(userConfig.basePatchLength());
        lodChangeRateSpinner.getValueFactory().setValue(userConfig.lodChangeRate());

        // The debug box is the inverse of enableFastGpuSpl, matching how savePreferences writes
        // enable.fast.gpu.spl.
        disableFastGpuSplCheckBox.setSelected(!userConfig.enableFastGpuSpl());
        maxGpuSplDimensionsProductField.setText(Long.toString(userConfig.maxGpuSplDimensionsProduct()));
    }

    /**
     * Builds an ordered list of config key and string value pairs from the controls, then applies
     * them in one setProperties call at the end.
     */
    private void savePreferences() {

        List<Pair<String, String>> configChanges = new ArrayList<>();

        configChanges.add(new Pair<>("maxNumRecentProjects", maxNumRecentProjectsSpinner.getValue().toString()));

        configChanges.add(new Pair<>("backup.on.save", Boolean.toString(backupOnSaveCheckBox.isSelected())));
        configChanges.add(new Pair<>("backup.subdirectory", backupSubdirectoryField.getText()));
        configChanges.add(new Pair<>("backup.timestamped", Boolean.toString(backupTimestampedCheckBox.isSelected())));
        configChanges.add(new Pair<>("backup.keep.count", backupKeepCountSpinner.getValue().toString()));

        // Writes the enum's toString form, which loadPreferences compares back against
        // DistanceUnits.METRIC.
        String units = metricRadioButton.isSelected() ? DistanceUnits.METRIC.toString() : DistanceUnits.IMPERIAL.toString();
        configChanges.add(new Pair<>("units.distance", units));

        configChanges.add(new Pair<>("inputeq.bandwidth.in.q", Boolean.toString(bandwidthInQCheckBox.isSelected())));

        configChanges.add(new Pair<>("default.height.flown.array", defaultHeightFlownArraySpinner.getValue().toString()));
        configChanges.add(new Pair<>("default.height.flown.cluster", defaultHeightFlownClusterSpinner.getValue().toString()));
        configChanges.add(new Pair<>("default.height.loudspeaker", defaultHeightLoudspeakerSpinner.getValue().toString()));
        configChanges.add(new Pair<>("default.height.sub_array", defaultHeightSubArraySpinner.getValue().toString()));
        configChanges.add(new Pair<>("default.height.other", defaultHeightOtherSpinner.getValue().toString()));

        D3UserConfig.ImportFacelimit faceImportLimit = sketchupImportFaceLimitCombo.getSelectionModel().getSelectedItem();
        // Stored by constant name, so renaming a constant breaks reading older saved values.
        configChanges.add(new Pair<>("sketchup.import.face.limit", faceImportLimit.name()));

        configChanges.add(new Pair<>("allow.minor.updates", Boolean.toString(receiveMinorUpdatesCheckBox.isSelected())));
        configChanges.add(new Pair<>("allow.usage.reporting", Boolean.toString(allowUsageReportingCheckBox.isSelected())));

        configChanges.add(new Pair<>("layer.mapping.audience", audienceLayerMapping.getText()));
        configChanges.add(new Pair<>("layer.mapping.avoid", avoidLayerMapping.getText()));
        configChanges.add(new Pair<>("layer.mapping.hardavoid", hardavoidLayerMapping.getText()));

        configChanges.add(new Pair<>("audience.height.standing", audienceStandingHeightSpinner.getValue().toString()));
        configChanges.add(new Pair<>("audience.height.seating", audienceSeatingHeightSpinner.getValue().toString()));

        // Fast GPU SPL is saved as on only when ticked and not turned off by the debug box, e.g.
        // ticked plus disable ticked gives false.
        configChanges.add(new Pair<>("fast.gpu.spl", Boolean.toString(fastGpuSplCheckBox.isSelected() && !disableFastGpuSplCheckBox.isSelected())));
        configChanges.add(new Pair<>("spl.validation.mode", Boolean.toString(splValidationCheckBox.isSelected())));
        configChanges.add(new Pair<>("gpu.auto.recalc.mode", Boolean.toString(gpuAutoRecalcCheckBox.isSelected())));
        configChanges.add(new Pair<>("gpu.auto.recalc.delay", gpuAutoRecalcDelayMsSpinner.getValue().toString()));
        configChanges.add(new Pair<>("spl.max", maxSplSpinner.getValue().toString()));
        configChanges.add(new Pair<>("spl.step", stepSplSpinner.getValue().toString()));
        configChanges.add(new Pair<>("spl.range", rangeSplSpinner.getValue().toString()));

        configChanges.add(new Pair<>("allow.fast.updates", Boolean.toString(allowFastUpdatesCheckBox.isSelected())));
        configChanges.add(new Pair<>("compute.acoustic.shaddows", Boolean.toString(acousticShadowsCheckBox.isSelected())));

        configChanges.add(new Pair<>("linear.resolution", Boolean.toString(linearResolutionCheckBox.isSelected())));
        configChanges.add(new Pair<>("linear.resolution.spacing", linearResolutionSpacingSpinner.getValue().toString()));
        configChanges.add(new Pair<>("summation.blend", Boolean.toString(summationBlendCheckBox.isSelected())));
        // This key appears again below from splSumRampEndSpinner; the binding keeps both spinners
        // equal, so both entries carry the same value.
        configChanges.add(new Pair<>("spl.sum.ramp.end.freq", complexStopFreqSpinner.getValue().toString()));
        configChanges.add(new Pair<>("speaker.library.dev.path", speakerLibraryPathField.getText()));

        configChanges.add(new Pair<>("spl.enable.matlab.dumps", Boolean.toString(enableMatlabDumpsCheckBox.isSelected())));
        configChanges.add(new Pair<>("spl.java.tf.calculation", Boolean.toString(javaTfCalculationCheckBox.isSelected())));

        configChanges.add(new Pair<>("venue.line.mode", Boolean.toString(venueLineModeCheckBox.isSelected())));
        configChanges.add(new Pair<>("clean.faces.on.sketchup.import", Boolean.toString(cleanFacesOnSketchupImportCheckBox.isSelected())));

        configChanges.add(new Pair<>("spl.line.mode", Boolean.toString(splLineModeCheckBox.isSelected())));
        configChanges.add(new Pair<>("show.receiver.points", Boolean.toString(showRecPointsCheckBox.isSelected())));
        configChanges.add(new Pair<>("single.color.per.step", Boolean.toString(singleColorPerStepCheckBox.isSelected())));

        configChanges.add(new Pair<>("quick.shadow.computation", Boolean.toString(quickShadowCompCheckBox.isSelected())));
        configChanges.add(new Pair<>("spl.sum.ramp.end.freq", splSumRampEndSpinner.getValue().toString()));
        configChanges.add(new Pair<>("slice.interspacing.constant", sliceInterspacingSpinner.getValue().toString()));
        configChanges.add(new Pair<>("slice.dump.solve.input.xml", Boolean.toString(dumpSolveInputXmlCheckBox.isSelected())));

        configChanges.add(new Pair<>("base.patch.length", basePatchLengthSpinner.getValue().toString()));
        configChanges.add(new Pair<>("lod.change.rate", lodChangeRateSpinner.getValue().toString()));

        configChanges.add(new Pair<>("spl.windows.tdrdelay", Boolean.toString(splWindowsTdrDelayCheckBox.isSelected())));

        // Inverse of the debug box: ticked means fast GPU SPL is disabled at the enable level.
        configChanges.add(new Pair<>("enable.fast.gpu.spl", Boolean.toString(!disableFastGpuSplCheckBox.isSelected())));

        // Negative input is clamped to 0 and unparsable input keeps the stored value, e.g. " 4096
        // " gives 4096, "-5" gives 0, and "" or "abc" keep the current setting.
        long maxGpuSplProduct = 0L;
        try {
            maxGpuSplProduct = Math.max(0L, Long.parseLong(maxGpuSplDimensionsProductField.getText().trim()));
        } catch (NumberFormatException e) {
            maxGpuSplProduct = userConfig.maxGpuSplDimensionsProduct();
        }
        configChanges.add(new Pair<>("max.gpu.spl.dimensions.product", Long.toString(maxGpuSplProduct)));

        // Session flags change immediately and are not part of the config batch.
        sessionDebugSettings.setInputEqEnabled(inputEqEnabledCheckBox.isSelected());
        sessionDebugSettings.setShowFactoryVoicing(showFactoryVoicingCheckBox.isSelected());

        // All collected pairs are applied together only after every control has been read.
        userConfig.setProperties(configChanges);
    }

    /**
     * Reacts to two config keys changed while the dialog is shown; other property names are
     * ignored.
     */
    private final PropertyChangeListener userConfigListener = evt -> {
        switch (evt.getPropertyName()) {

            case "gpu.auto.recalc.mode":
                // runLater moves the update onto the JavaFX application thread whichever thread
                // fires the change, and reads the current config value instead of the event's new
                // value.
                Platform.runLater(() -> gpuAutoRecalcCheckBox.setSelected(userConfig.gpuAutoRecalc()));
                break;

            case "fast.gpu.spl":
                // Changing this selection also runs the fast GPU listener, so a config change to
                // false clears auto recalculation as well.
                Platform.runLater(() -> fastGpuSplCheckBox.setSelected(userConfig.fastGpuSpl()));
        }
    };
}
