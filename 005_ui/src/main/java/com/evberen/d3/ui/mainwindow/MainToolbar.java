/*
 * Controller for the main window's toolbar. Its @FXML fields come from the FXML loader and its
 * @Inject fields from the injector. initialize binds each button to an action class through the
 * ActionsRegistry and fills the demo menu with one-shot project-load actions. It also inserts the
 * mapping-quality label, resolution switch and separators into the context toolbar, then hides
 * every context item. After that, each change of the UI context runs updateToolbar, which shows
 * the nodes suited to that context and then applies the stricter auto-recalc rule. The user config
 * listener added in initialize stays registered until dispose is called.
 */
package com.evberen.d3.ui.mainwindow;

import com.evberen.common.javafx.components.buttons.IconButton;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.common.ui.base.Disposable;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.coverage.ClearAllZonesAction;
import com.evberen.d3.ui.base.actions.coverage.OpenCoverageToolDialogAction;
import com.evberen.d3.ui.base.actions.groups.OpenGroupsAction;
import com.evberen.d3.ui.base.actions.helpmenu.CheckForUpdateAction;
import com.evberen.d3.ui.base.actions.history.OpenHistoryDialog;
import com.evberen.d3.ui.base.actions.imports.D2ImportSliceAction;
import com.evberen.d3.ui.base.actions.imports.SketchupImportAction;
import com.evberen.d3.ui.base.actions.project.load.LoadProjectInFileAction;
import com.evberen.d3.ui.base.actions.selection.RemoveSelectedEntityAction;
import com.evberen.d3.ui.base.actions.settings.ShowSettingsDialogAction;
import com.evberen.d3.ui.base.actions.soundpressure.ExecuteSPLCalculationAction;
import com.evberen.d3.ui.base.actions.soundpressure.OpenSPLDistributionToolDialogAction;
import com.evberen.d3.ui.base.actions.soundpressure.OpenSPLFreqResponseToolDialogAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.DuplicateSpeakerSetupAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.InsertAudioDeviceAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.InsertSubArraySetupAction;
import com.evberen.d3.ui.base.actions.venue.DuplicateQuadFaceAction;
import com.evberen.d3.ui.base.actions.venue.InsertQuadFaceAction;
import com.evberen.d3.ui.base.actions.venue.RemoveQuadFaceAction;
import com.evberen.d3.ui.base.components.splmesh.SplMeshResolutionSwitch;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.demoprojects.Demo;
import com.evberen.d3.ui.base.model.demoprojects.DemoList;
import com.evberen.d3.ui.base.services.ProjectUIService;

import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.Glyph;

class MainToolbar implements Initializable, Disposable {

    @FXML
    private HBox rootPane;

    @FXML
    private HBox globalToolbar;

    @FXML
    private HBox contextToolbar;

    @FXML
    private HBox sideToolbar;

    @FXML
    private Button updatesButton;

    @FXML
    private Button settingsButton;

    @FXML
    private Button sketchupImportButton;

    @FXML
    private Button d2ImportButton;

    @FXML
    private MenuButton demoButton;

    @FXML
    private IconButton addFaceButton;

    @FXML
    private IconButton duplicateFaceButton;

    @FXML
    private Button removeFaceButton;

    @FXML
    private Button openCoverageToolButton;

    @FXML
    private Button clearAllButton;

    @FXML
    private IconButton addSpeakerButton;

    @FXML
    private IconButton addSubArrayButton;

    @FXML
    private Button removeLoudspeakerButton;

    @FXML
    private IconButton duplicateButton;

    @FXML
    private IconButton runSPLButton;

    @FXML
    private CheckBox autoCalcCheckBox;

    /**
     * Not declared in the FXML. It is created partway through initialize, so it is null before
     * then.
     */
    private Separator autoCalcSeparator;

    @FXML
    private Button openSPLDistributionToolButton;

    @FXML
    private Button openSPLFreqResponseToolButton;

    @FXML
    private Button openGroupsButton;

    @FXML
    private Button openHistoryButton;

    @Inject
    private ActionsRegistry actionsRegistry;

    @Inject
    private UIModel uiModel;

    @Inject
    private ProjectUIService projectService;

    @Inject
    private D3UserConfig userConfig;

    /**
     * Not part of the FXML. initialize styles it, tags it for the SPL context and inserts it into
     * the context toolbar next to the Run SPL button.
     */
    @Inject
    private SplMeshResolutionSwitch splMeshResSwitch;

    // -------------------------------------------------------------------------

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Load CSS
        CssFxUtils.loadCssFile(this.getClass(), rootPane, "MainToolbar.css");

        // The listener only fires on later changes, so the call below sets the initial visibility.
        uiModel.getIndicators().updateAvailableProperty().addListener(evt -> {
            updateButtonVisible();
        });
        updateButtonVisible();

        // Add a listener which will change the visible buttons accordingly...
        uiModel.contextProperty().addListener((observable, oldValue, newValue) -> updateToolbar());

        // Setup Actions

        // - New Devices
        actionsRegistry.bindAction(addSpeakerButton, InsertAudioDeviceAction.class, "Speaker");
        actionsRegistry.bindAction(addSubArrayButton, InsertSubArraySetupAction.class, "Sub Array");

        // global commands

        actionsRegistry.bindAction(this.settingsButton, ShowSettingsDialogAction.class, null);
        actionsRegistry.bindAction(this.updatesButton, CheckForUpdateAction.class);

        // Import
        actionsRegistry.bindAction(sketchupImportButton, SketchupImportAction.class, "SketchUp");
        actionsRegistry.bindAction(d2ImportButton, D2ImportSliceAction.class, "D2");

        actionsRegistry.bindAction(addFaceButton, InsertQuadFaceAction.class);
        actionsRegistry.bindAction(duplicateFaceButton, DuplicateQuadFaceAction.class);

        actionsRegistry.bindAction(removeFaceButton, RemoveQuadFaceAction.class);
        actionsRegistry.bindAction(openCoverageToolButton, OpenCoverageToolDialogAction.class, "Coverage Tool...");

        actionsRegistry.bindAction(removeLoudspeakerButton, RemoveSelectedEntityAction.class);

        actionsRegistry.bindAction(runSPLButton, ExecuteSPLCalculationAction.class);
        actionsRegistry.bindAction(duplicateButton, DuplicateSpeakerSetupAction.class);
        actionsRegistry.bindAction(clearAllButton, ClearAllZonesAction.class);
        actionsRegistry.bindAction(openSPLDistributionToolButton, OpenSPLDistributionToolDialogAction.class, "Distribution");
        actionsRegistry.bindAction(openSPLFreqResponseToolButton, OpenSPLFreqResponseToolDialogAction.class, "Freq. Response" );

        actionsRegistry.bindAction(openHistoryButton, OpenHistoryDialog.class, "History");
        actionsRegistry.bindAction(openGroupsButton, OpenGroupsAction.class, "Groups");

        // The glyph of the "Run SPL" button always follows its text fill
        runSPLButton.textFillProperty().addListener((observable, oldValue, newValue) -> {
            // The graphic is cast to Glyph, so this assumes the button's graphic is either a Glyph
            // or absent; with no graphic, there is nothing to recolor.
            Glyph selectedGlyph = ((Glyph) runSPLButton.getGraphic());
            if(selectedGlyph == null) return;
            // The text fill must be a plain Color for this cast to succeed.
            Color color = (Color) runSPLButton.getTextFill();
            selectedGlyph.color(color);
        });

        // Add all available demos as menu items
        DemoList demoList = projectService.loadDemoList();
        // The loop index is kept so each demo's action gets its own registry name, for example
        // "LoadDemoAction_2" for the third demo.
        List<Demo> demos = demoList.getDemos();
        for(int i = 0; i < demos.size(); i++) {

            Demo demo = demos.get(i);

            // Create GUI objects for current demo
            Label label = new Label(demo.getName());
            label.setTooltip(new Tooltip(demo.getTooltip()));
            // Fixed width keeps every demo entry the same width in the menu.
            label.setPrefWidth(130);

            // A CustomMenuItem wraps the Label because a plain MenuItem is not a Node and cannot
            // carry the tooltip set above.
            CustomMenuItem menuItem = new CustomMenuItem(label);

            // Bind demo name and filename to new menu item
            LoadProjectInFileAction loadPredefinedAction = actionsRegistry.createOneShotAction(
                    LoadProjectInFileAction.class, "LoadDemoAction_" + i);
            // Each one-shot action is set up with the demo's display name and the file it loads.
            loadPredefinedAction.setText(demo.getName());
            loadPredefinedAction.setFileName(demo.getFilename());

            // Bind current action to menu item
            actionsRegistry.bindAction(menuItem, loadPredefinedAction);

            // Menu order follows the order of the loaded demo list.
            demoButton.getItems().add(menuItem);
        }

        // Setup GPU and Auto-Recalc checkbox
        autoCalcCheckBox.setSelected(userConfig.gpuAutoRecalc());
        // The selection is written back as "true" or "false" under the gpu.auto.recalc.mode key.
        // That write also reaches userConfigListener, which re-reads the value into the checkbox
        // on the FX thread.
        autoCalcCheckBox.setOnAction(ae ->
                userConfig.setProperty("gpu.auto.recalc.mode",
                        String.valueOf(autoCalcCheckBox.isSelected())));

        // The listener registered here is the one removed in dispose.
        userConfig.addPropertyChangeListener(userConfigListener);

        // Add "Mapping quality" components
        final Label mappingQualityLabel = new Label(resources.getString("mappingQualityLabel.text"));
        mappingQualityLabel.getStyleClass().add("main-toolbar");
        // A user data value of "SPL" makes updateToolbar show this node only when the context name
        // is contained in that string.
        mappingQualityLabel.setUserData("SPL");

        // override for styling
        splMeshResSwitch.getStyleClass().add("main-toolbar");
        splMeshResSwitch.setUserData("SPL");

        // separator after the mapping quality components
        final Separator mappingQualitySeparator = new Separator(Orientation.VERTICAL);
        mappingQualitySeparator.getStyleClass().add("main-toolbar");
        mappingQualitySeparator.setUserData("SPL");

        // add the auto calc separator
        autoCalcSeparator = new Separator(Orientation.VERTICAL);
        autoCalcSeparator.getStyleClass().add("main-toolbar");
        autoCalcSeparator.setUserData("SPL");

        // The three new nodes go right after the Run SPL button, in order. For example, if the
        // button is at index 4, the label lands at 5, the switch at 6 and the separator at 7. If
        // the button were missing, indexOf gives -1 and the inserts start at index 0.
        int runSplIdx = contextToolbar.getChildren().indexOf(runSPLButton);
        // add mapping quality label
        contextToolbar.getChildren().add(runSplIdx + 1, mappingQualityLabel);
        // add resolution switch
        contextToolbar.getChildren().add(runSplIdx + 2, splMeshResSwitch);
        // add mapping quality separator
        contextToolbar.getChildren().add(runSplIdx + 3, mappingQualitySeparator);

        // add auto calc separator
        int autoCalcIdx = contextToolbar.getChildren().indexOf(autoCalcCheckBox);
        // This index is looked up after the three inserts above, so it already reflects the
        // shifted positions.
        contextToolbar.getChildren().add(autoCalcIdx + 1, autoCalcSeparator);


        // Normally no items are visible, until a model is loaded and context is set
        for(Node node : contextToolbar.getChildren()) {
            // This covers the nodes inserted above as well. Nothing in the context toolbar shows
            // until a context change triggers updateToolbar.
            FxUtils.toggleControl(node, false);
        }
    }

    /**
     * Only the user config listener is removed here. The listeners added to uiModel in initialize
     * remain attached.
     */
    public void dispose() {
        //dispose of listeners
        userConfig.removePropertyChangeListener(userConfigListener);
    }

    // -------------------------------------------------------------------------

    private void updateToolbar() {

        // A null context means no project context is active, and the loop then hides every node.
        String contextName = null;
        if(uiModel.getContext() != null) {
            contextName = uiModel.getContext().name();
        }

        // Show only items which supports current context
        for(Node node : contextToolbar.getChildren()) {

            // Context not selected -> hide all
            if(contextName == null) {
                FxUtils.toggleControl(node, false);
                continue;
            }

            // Nodes without user data are shown in every non-null context.
            if(node.getUserData() == null) {
                FxUtils.toggleControl(node, true);
                continue;
            }

            // If context is contained in UserData -> visible
            String allowedContext = (String) node.getUserData();
            // This is a substring test on the user data string. A value such as "SPL" matches the
            // context named SPL, and a string containing several context names would match each of
            // them. The user data must be a String, or the cast fails.
            FxUtils.toggleControl(node, allowedContext.contains(contextName));
        }

        // This runs after the loop so the checkbox and its separator end up following the stricter
        // SPL-plus-fast-GPU rule, whatever the loop set for them.
        updateAutoCalcVisibility();
    }

    /**
     * Updates visibility of the auto calculation checkbox(Fast GPU mode). It should be visible only
     * when the application is running in Fast GPU SPL mode and is in the SPL context.
     */
    private void updateAutoCalcVisibility() {

        // should not happen...
        if(autoCalcCheckBox == null) return;

        // The context is matched by its name, so only the constant named SPL counts.
        boolean inSplContext = uiModel.getContext() != null && "SPL".equals(uiModel.getContext().name());
        boolean visible = inSplContext && userConfig.fastGpuSpl();
        FxUtils.toggleControl(autoCalcCheckBox, visible);
        // The separator is created only partway through initialize, so it may still be null here.
        if (autoCalcSeparator != null) {
            FxUtils.toggleControl(autoCalcSeparator, visible);
        }
    }

    /**
     * Makes the "new update available" button visible when needed.
     */
    private void updateButtonVisible() {
        // Visibility and managed state change together, so a hidden button also gives up its space
        // in the HBox.
        boolean value = uiModel.getIndicators().isUpdateAvailable();
        updatesButton.setVisible(value);
        updatesButton.setManaged(value);
    }

    /**
     * Listens to user config changes and updates the autocalc checkbox and its visibility
     * when the user config changes.
     */
    private final PropertyChangeListener userConfigListener = evt -> {
        // Only the two keys below are handled; every other property change is ignored.
        switch(evt.getPropertyName())
        {
            // The config change may arrive off the FX thread, so the checkbox is updated through
            // Platform.runLater.
            case "gpu.auto.recalc.mode":
                // always run the update on the FX Application Thread
                Platform.runLater(() -> {
                    // update the auto calc checkbox state when the value changes from the user config
                    autoCalcCheckBox.setSelected(userConfig.gpuAutoRecalc());
                });
                break;

            // Switching fast GPU mode on or off re-evaluates the checkbox and separator
            // visibility, again on the FX thread.
            case "fast.gpu.spl":
                Platform.runLater(() -> {
                    // update the auto calc visibility when the fast gpu mode changes
                    updateAutoCalcVisibility();
                });
                break;
        }
    };
}
