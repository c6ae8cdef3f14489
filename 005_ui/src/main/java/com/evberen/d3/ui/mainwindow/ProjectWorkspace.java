package com.evberen.d3.ui.mainwindow;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.fxviewer.RotationCenter;
import com.evberen.common.javafx.components.fxviewer.ViewPoint;
import com.evberen.common.javafx.components.splitpane.CollapsiblePane;
import com.evberen.common.javafx.components.splitpane.CollapsibleSplitPane;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.common.javafx.utils.DialogUtils;
import com.evberen.common.javafx.utils.FxmlLoaderUtils;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.common.ui.base.Disposable;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;
import com.evberen.d3.core.config.ConfigWriterService;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.config.SessionDebugSettings;
import com.evberen.d3.core.optcore.response.wrappers.SplayResults;
import com.evberen.d3.core.services.InputVoicingService;
import com.evberen.d3.core.slice.matlab.D4LineArrayInput;
import com.evberen.d3.core.slice.matlab.D4LineArrayInputFactory;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.groups.CloseGroupsAction;
import com.evberen.d3.ui.base.actions.soundpressure.CancelSPLTaskAction;
import com.evberen.d3.ui.base.actions.system.ForceGarbageCollectionAction;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextCoverageAction;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextLoudspeakersAction;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextRiggingAction;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextSplAction;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextVenueAction;
import com.evberen.d3.ui.base.components.d3viewer.MainViewer;
import com.evberen.d3.ui.base.components.d3viewer.ViewToolbar;
import com.evberen.d3.ui.base.components.d3viewer.handlers.ContextMenuHandler;
import com.evberen.d3.ui.base.components.d3viewer.handlers.Switch2SliceViewHandler;
import com.evberen.d3.ui.base.components.d3viewer.handlers.UserToolActionHandler;
import com.evberen.d3.ui.base.components.d3viewer.services.D3ViewerService;
import com.evberen.d3.ui.base.components.rigging.RiggingPanel;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4SliceActionToolbar;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4SliceViewToolbar;
import com.evberen.d3.ui.base.components.slice.d4.render.MarkersRenderer;
import com.evberen.d3.ui.base.components.slice.d4.render.SliceInteractionManager;
import com.evberen.d3.ui.base.components.slice.d4.render.UserSectionRenderer;
import com.evberen.d3.ui.base.components.toolbar.Toolbar;
import com.evberen.d3.ui.base.components.widgets.WidgetView;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.ProjectWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.components.widgets.base.ToolWidget;
import com.evberen.d3.ui.base.components.widgets.base.Widget;
import com.evberen.d3.ui.base.model.MainViewerModel;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.StatusBarUIService;
import com.evberen.d3.ui.base.services.ToolWidgetUIService;
import com.evberen.d3.ui.base.services.UserToolsUIService;
import com.evberen.d3.ui.base.services.slice.D4SolveSliceTask;
import com.evberen.d3.ui.base.services.slice.D4SolveSplayTask;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.slice.SplaySolveUIService;
import com.evberen.d3.ui.base.services.soundsystem.HeadroomNormalisationService;
import com.evberen.d3.ui.base.services.splay.SplayStaleService;
import com.evberen.d3.ui.base.services.utils.ModelFactoryUIService;
import com.evberen.d3.ui.base.updater.spl.SplCalculationStateModel;
import com.evberen.d3.ui.mainwindow.views.filtereq.InputFilterEqPane;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.face.FaceSelectionPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.quadface.QuadFaceSelectionPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.SpeakerSetupSelectionPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.SubArraySetupSelectionPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.symmetryplane.SymmetryPlaneSelectionPanel;
import com.evberen.d3.ui.mainwindow.views.toolwindows.ToolWidgetPanel;
import com.evberen.d3.ui.mainwindow.views.widgets.coverage.AudienceHeightWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.coverage.CoverageWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.devices.DevicesWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.environment.EnvironmentWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.rigging.RiggingDevicesWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.rigging.RiggingExportsWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.rigging.RiggingSafetyWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.slice.D4OptimisationPanel;
import com.evberen.d3.ui.mainwindow.views.widgets.slice.D4SliceActionToolbarAdapter;
import com.evberen.d3.ui.mainwindow.views.widgets.slice.D4SlicePanel;
import com.evberen.d3.ui.mainwindow.views.widgets.slice.D4SliceViewToolbarAdapter;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.groups.GroupsWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.params.SPLParametersWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.symmetry.SymmetryPlanesWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.venue.VenueShellWidget;
import com.evberen.d3calc.compute.PressureCalculator;
import com.evberen.d3calc.compute.PressureCalculatorException;
import com.evberen.d3calc.concurrent.D3CalcThreadPoolExecutor;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Skin;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Transform;
import javafx.util.Duration;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProjectWorkspace extends StackPane implements Initializable, Disposable {

    // CSS pseudo-class toggled to flash the status message
    private static final PseudoClass STATUS_WARNING_FLASH_PSEUDO_CLASS =
            PseudoClass.getPseudoClass("warning-flash");

    // static
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectWorkspace.class);
    private static final String RESOURCE_BUNDLE = "com/martinaudio/d3/ui/mainwindow/ProjectWorkspace";
    // Renderers valid in normal mode, but not in Slice View
    public static final String[] SLICE_VIEW_INVALID_RENDERERS = new String[]{
            "main-venue-renderer", "coverage-renderer",
            "symmetry-renderer", "spl-renderer", "microphone-renderer"
    };
    private static Map<UIContext, String[]> contextRenderersMap = new HashMap<>();

    // All declared fields starting with the @FXML ...
    // Tabs
    @FXML
    private TabPane mainTabs;
    @FXML
    private Tab viewsTab;
    @FXML
    private Tab venueTab;
    @FXML
    private Tab coverageTab;
    @FXML
    private Tab loudspeakersTab;
    @FXML
    private Tab riggingTab;
    @FXML
    private Tab splTab;

    // Slice View Tabs
    @FXML
    private TabPane sliceViewTabs;
    @FXML
    private Tab sliceViewSliceTab;
    @FXML
    private Tab sliceViewOptimiseTab;

    // Main Viewer Area
    @FXML
    private AnchorPane visualArea;
    @FXML
    private AnchorPane viewerLayer;

    // Panels
    @FXML
    private CollapsibleSplitPane projectWorkspaceSplitPane;
    @FXML
    private CollapsibleSplitPane visualAreaSplitPane;

    // MainViewer
    @FXML
    private MainViewer mainViewer;

    // Main Panels
    @FXML
    private CollapsiblePane contextViewsPanel;
    @FXML
    private CollapsiblePane filterEQPanel;

    @FXML
    private CollapsiblePane sliceViewControlsPanel;

    // Widget Area
    @FXML
    private WidgetView venueView;
    @FXML
    private WidgetView coverageView;
    @FXML
    private WidgetView loudspeakersView;
    @FXML
    private WidgetView riggingView;
    @FXML
    private WidgetView splView;
    private WidgetView groupsWidgetView = new WidgetView();

    // Constants
    private final static double GROUPS_PANE_RIGHT_ANCHOR = 5;
    private final static double GROUPS_PANE_TO_SCALE_GAP = 10;

    // Rigging
    private RiggingPanel riggingPanel;
    private RiggingDevicesWidget riggingDevicesWidget;

    // MainViewer: Toolbar
    private ViewToolbar viewToolbar;
    private javafx.scene.layout.StackPane viewToolbarContainer;

    // Status Bar
    @FXML
    private HBox statusBar;
    @FXML
    private Label messageLabel;
    private final Glyph statusWarningGlyph = new Glyph("FontAwesome", FontAwesome.Glyph.EXCLAMATION_TRIANGLE).size(13);
    private Timeline statusWarningFlash;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Button cancelButton;
    @FXML
    private Label cacheStateLabel;
    @FXML
    private Label gcLabel;
    @FXML
    private Pane gcBar;
    @FXML
    private Button gcButton;

    // MainViewer: Selection panels - visible only when their specific type is selected
    private SpeakerSetupSelectionPanel speakerSetupSelectionPanel;
    private SubArraySetupSelectionPanel subArraySetupSelectionPanel;
    private SymmetryPlaneSelectionPanel symmetryPlaneSelectionPanel;
    private QuadFaceSelectionPanel quadFaceSelectionPanel;
    private FaceSelectionPanel faceSelectionPanel;

    // Slice View Panels (independent of main MainViewer area)
    private D4OptimisationPanel d4OptimisationPanel;

    // Slice View Toolbar (replaces ViewToolbar in anchor area during slice view)
    private javafx.scene.layout.StackPane sliceViewToolbarContainer;
    private Switch2SliceViewHandler switch2SliceViewHandler;
    private D4SlicePanel d4SlicePanel;
    private D4SliceViewToolbarAdapter d4SliceViewToolbarAdapter;
    private D4SliceActionToolbarAdapter d4SliceActionToolbarAdapter;
    private javafx.scene.layout.StackPane sliceActionToolbarContainer;

    // Tool Widget Panel (user tool stack panels on left of viewerLayer)
    private ToolWidgetPanel toolWidgetPanel;

    // Dependencies
    private Injector injector;
    private UIModel uiModel;
    private RendererManagerService rendererManagerService;
    private ActionsRegistry actionsRegistry;
    private UserToolsUIService userToolsUIService;
    private ToolWidgetUIService toolWidgetUIService;
    private SelectionUIService selectionUIService;
    private SPLService splService;
    private StatusBarUIService statusBarUIService;
    private SplaySolveUIService splaySolveService;

    private PositionMarkerUIService positionMarkerUIService;

    private D3AppConfig appConfig;
    private D3UserConfig userConfig;
    private SessionDebugSettings sessionDebugSettings;
    private SliceCommandUIService sliceCmdService;
    private InputVoicingService inputVoicingService;
    private HeadroomNormalisationService headroomNormalisationService;
    private ConfigWriterService configWriterService;

    private SplCalculationStateModel splCalculationStateModel;

    private ChangeListener<Boolean> showFactoryVoicingListener;
    private ChangeListener<Boolean> inputEqEnabledListener;

    /**
     * Watches the {@code inputFilterSet} entity-change on the array being edited by the open
     * input-EQ editor, so a bank replaced behind it rebuilds the open editor onto the fresh bank.
     */
    private PropertyChangedListener inputEqBankSwapListener;
    private SpeakerSetup inputEqBankSwapTarget;

    // Line array input preparation
    private D4LineArrayInputFactory lineArrayInputFactory;

    // Selection mediator for slice view panels
    private SelectionChangedMediator selectionMediator;

    // PositionMarkerUIService listener fields
    private javafx.beans.value.ChangeListener<? super Transform> localToSceneTransformListener;
    private javafx.beans.value.ChangeListener<Number> fxViewerSubSceneWidthListener;

    private UserConfigChangeHandler userConfigChangeHandler = new UserConfigChangeHandler();

    // Listeners for UIModel property changes
    private PropertyChangeListener userConfigListener;
    private ChangeListener<? super Boolean> userConfigBatchUpdateModeListener;
    private ChangeListener<UIContext> contextPropertyListener;
    private ChangeListener<ViewMode> viewModePropertyListener;
    private ListChangeListener<UIModel.SplitPanes> visiblePanesListener;
    private ChangeListener<SpeakerSetup> filterEqTargetListener;
    /** Migrates the open input-EQ editor's target to the new selection so EQ edits follow the user. */
    private ChangeListener<Selectable> filterEqSelectionListener;

    // Split panes: initialise the dividers once each split pane has its skin
    private ChangeListener<? super Skin<?>> horizontalSplitPaneSkinPropertyListener = (observable, oldValue, skin) -> {
        // A null skin only logs a warning, and the dividers are set up on the next non-null skin.
        if (skin != null) {
            initHorizontalPanes();
        } else {
            LOGGER.warn("{}'s skin is {}!", observable, skin);
        }
    };
    private ChangeListener<? super Skin<?>> verticalSplitPaneSkinPropertyListener = (observable, oldValue, skin) -> {
        if (skin != null) {
            initVerticalPanes();
        } else {
            LOGGER.warn("{}'s skin is {}!", observable, skin);
        }
    };

    private static final double FILTER_EQ_DEFAULT_DIVIDER_POSITION = 0.5;
    // Divider positions at or beyond this threshold count as the panel being dragged shut
    private static final double FILTER_EQ_DIVIDER_COLLAPSED_THRESHOLD = 0.98;
    // Fade duration when revealing or hiding the input EQ editor
    private static final Duration FILTER_EQ_FADE_DURATION = Duration.millis(180);

    private InputFilterEqPane inputFilterEqPane;
    /** Where the open editor's divider should sit. Seeded from the saved position at init (so a
     *  preference survives restarts) and updated whenever the panel closes at a usable position. */
    private double filterEqDividerPosition = FILTER_EQ_DEFAULT_DIVIDER_POSITION;
    /**
     * Set while the filter EQ panel is opening with a freshly built editor: the editor is attached
     * and faded in once the divider animation lands.
     */
    private SpeakerSetup pendingFilterEqSetup;
    /** Scroll position captured from the editor being replaced, restored once the new one settles. */
    private double pendingFilterEqScroll;

    // Listener fields, kept so dispose() can detach them
    private ChangeListener<String> warningMessagesPropertyListener;
    private ChangeListener<Selectable> uiModelSelectionPropertyListener;
    private ChangeListener<RotationCenter> rotationCenterPropertyListener;
    private ChangeListener<Boolean> progressWarningListener;

    // Slice View: listener for deferred auto-fit when no slice is available yet
    private ChangeListener<Object> sliceAutoFitListener;

    // Slice View: deferred kickoff that triggers any pending chart render 2 s after a
    // slice model arrives, unless the auto-fit settles first.
    private PauseTransition sliceChartRenderKickoff;

    // Slice View: loading overlay shown over the workspace while the slice view
    // initialises.
    private javafx.scene.layout.StackPane sliceInitOverlay;
    // Idle probe that hides the overlay once a probe fires on time; the hard cap
    // guarantees the spinner can never hang.
    private PauseTransition sliceOverlayIdleCheck;
    private PauseTransition sliceOverlayHardCap;

    // Slice View: reacts to the D4 slice model becoming available or cleared
    private ChangeListener<D4SliceModel> d4SliceModelListener;

    // Status bar: show progress of long-running tasks
    private ChangeListener<Double> progressBarListener = (ob, o, n) -> {
        if (n != null) {
            progressBar.setVisible(true);
            cancelButton.setVisible(true);
            progressBar.setProgress(n);
        } else {
            progressBar.setVisible(false);
            cancelButton.setVisible(false);
            progressBar.setProgress(0);
        }
    };

    /**
     * Observable tool widget listener
     */
    private ChangeListener<Class<? extends ToolWidget>> toolWidgetListener = (ob, o, n) -> {
        // The old tool's panel is cleared and actions are re-evaluated before the new tool
        // disables its exclusive actions. Switching tools therefore never leaves the previous
        // tool's restrictions in place.
        if (o != null) {
            toolWidgetPanel.clear();
            actionsRegistry.evaluateDisableAllActions();
        }
        if (n != null) {
            ToolWidget toolWidget = injector.getInstance(n);
            actionsRegistry.disableAllActions(toolWidget.getExclusiveActions());
            if (toolWidget instanceof ProjectWidget) {
                ProjectWidget projectWidget = (ProjectWidget) toolWidget;
                projectWidget.attach(getProject());
            }
            toolWidgetPanel.setToolWidget(toolWidget);
        }
    };

    /**
     * Transform used to convert from inverse coordinate system to normal system.
     */
    private Transform inverseCoordinateSystemTransform;

    /**
     * Inject the FXMLLoader, taking the appropriate FXML file as input in its
     * constructor.
     * Sets the controller to be the current JavaFX object.
     *
     */
    @Inject
    public ProjectWorkspace(final FXMLLoader fxmlLoader, final Injector injector) throws IOException {
        LOGGER.info("Instantiating ProjectWorkspace...");
        // Dependency Injection: instantiate the services to be used
        this.injector = injector;
        uiModel = injector.getInstance(UIModel.class);
        rendererManagerService = injector.getInstance(RendererManagerService.class);
        actionsRegistry = injector.getInstance(ActionsRegistry.class);
        userToolsUIService = injector.getInstance(UserToolsUIService.class);
        toolWidgetUIService = injector.getInstance(ToolWidgetUIService.class);
        selectionUIService = injector.getInstance(SelectionUIService.class);
        splService = injector.getInstance(SPLService.class);
        appConfig = injector.getInstance(D3AppConfig.class);
        userConfig = injector.getInstance(D3UserConfig.class);
        sessionDebugSettings = injector.getInstance(SessionDebugSettings.class);
        statusBarUIService = injector.getInstance(StatusBarUIService.class);

        positionMarkerUIService = injector.getInstance(PositionMarkerUIService.class);
        sliceCmdService = injector.getInstance(SliceCommandUIService.class);
        inputVoicingService = injector.getInstance(InputVoicingService.class);
        headroomNormalisationService = injector.getInstance(HeadroomNormalisationService.class);
        splCalculationStateModel = injector.getInstance(SplCalculationStateModel.class);
        configWriterService = injector.getInstance(ConfigWriterService.class);
        // A stored divider position that would open the panel shut is replaced by the 0.5 default
        // before first use.
        this.filterEqDividerPosition = sanitisedFilterEqDividerPosition(userConfig.filterEqDividerPosition());
        lineArrayInputFactory = injector.getInstance(D4LineArrayInputFactory.class);
        splaySolveService = injector.getInstance(SplaySolveUIService.class);
        // Instantiate the stale-splay service eagerly; it needs no further wiring here.
        injector.getInstance(SplayStaleService.class);

        // Selection mediator for coordinating selection panel widgets
        selectionMediator = injector.getInstance(SelectionChangedMediator.class);
        // The mediator is attached before the FXML is loaded, so widgets registered during
        // initialize already receive selection changes.
        uiModel.selectionProperty().addListener(selectionMediator);

        // Create tool window when the item will be selected
        uiModel.openedToolWidgetProperty().addListener(toolWidgetListener);

        // Load FXML
        FxmlLoaderUtils.loadFxml(fxmlLoader, "ProjectWorkspace.fxml", this, RESOURCE_BUNDLE);

        // Load CSS Stylesheets
        CssFxUtils.loadCssFile(this, "ProjectWorkspace.css");
        this.getStyleClass().add("project-workspace-root");

        // Internal-build watermark in the status bar
        if (appConfig.isInternalBuildAlertEnabled()) {
            statusBar.setStyle("-fx-background-color: #ff3636;");
            Label internalUseLabel = new Label("INTERNAL USE ONLY");
            internalUseLabel.setStyle("-fx-padding: 0 0 3 10; -fx-font-weight: bold;");
            HBox.setHgrow(internalUseLabel, Priority.ALWAYS);
            internalUseLabel.setMaxWidth(Double.MAX_VALUE);
            statusBar.getChildren().add(0, internalUseLabel);
        }
    }

    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     *
     * @param location  The location used to resolve relative paths for the root
     *                  object, or null if the location is not known.
     * @param resources The resources used to localize the root object, or null if
     *                  the root object was not localized.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LOGGER.info("Initialising ProjectWorkspace...");

        messageLabel.managedProperty().bind(messageLabel.visibleProperty());
        progressBar.managedProperty().bind(progressBar.visibleProperty());
        cancelButton.managedProperty().bind(cancelButton.visibleProperty());
        cacheStateLabel.managedProperty().bind(cacheStateLabel.visibleProperty());
        gcBar.managedProperty().bind(gcBar.visibleProperty());
        messageLabel.textProperty().bind(uiModel.progressMessageProperty());
        progressWarningListener = (ob, o, warning) -> updateStatusWarning(warning);
        uiModel.progressWarningProperty().addListener(progressWarningListener);
        uiModel.progressValueProperty().addListener(progressBarListener);

        // Bind cancel action to button
        ActionsRegistry actionsRegistry = injector.getInstance(ActionsRegistry.class);
        actionsRegistry.bindAction(cancelButton, CancelSPLTaskAction.class);
        cacheStateLabel.textProperty().bind(uiModel.cacheStateMessageProperty());
        gcLabel.textProperty().bind(uiModel.memoryUsageMessageProperty());
        actionsRegistry.bindAction(gcButton, ForceGarbageCollectionAction.class);

        // Initialise the horizontal dividers once the split pane has its skin
        projectWorkspaceSplitPane.skinProperty().addListener(horizontalSplitPaneSkinPropertyListener);
        // Collapse the filter EQ divider once the vertical split pane has its skin
        visualAreaSplitPane.skinProperty().addListener(verticalSplitPaneSkinPropertyListener);

        initTabs();
        initMainViewer();
        initToolbars();
        initWidgets();

        // D4 Slice Model listener: attach toolbar when model becomes available
        d4SliceModelListener = (obs, oldModel, newModel) -> {
            if (newModel != null) {
                onD4SliceModelAvailable(newModel);
            } else {
                onD4SliceModelCleared();
            }
        };
        uiModel.d4SliceModelProperty().addListener(d4SliceModelListener);

        // Once the auto-fit settles, start any pending chart render straight away; the overlay
        // is hidden when no render is pending, or once the chart render completes.
        d4SliceViewToolbarAdapter.setOnFitSettled(() -> {
            if (sliceChartRenderKickoff != null) {
                sliceChartRenderKickoff.stop();
                sliceChartRenderKickoff = null;
            }
            if (!d4OptimisationPanel.renderPendingChart()) {
                hideSliceInitOverlayWhenIdle();
            }
        });
        d4OptimisationPanel.setOnChartRenderComplete(this::hideSliceInitOverlayWhenIdle);

        // Selection & control areas
        initSelectionPanels();
        initToolWidgetPanel();
        initRiggingView();
        updateControls();

        // API: Property listeners
        contextPropertyListener = (observable, oldValue, ctx) -> updateControls();
        uiModel.contextProperty().addListener(contextPropertyListener);

        viewModePropertyListener = (observable, oldValue, mode) -> {
            switchToSliceView(mode);
            updateControls();
        };
        uiModel.viewModeProperty().addListener(viewModePropertyListener);

        visiblePanesListener = c -> {
            while (c.next()) {
                if (c.wasAdded() && c.getAddedSubList().contains(UIModel.SplitPanes.FILTER_EQ))
                    displayFilterEQ(true);
                if (c.wasRemoved() && c.getRemoved().contains(UIModel.SplitPanes.FILTER_EQ))
                    displayFilterEQ(false);
            }
        };
        uiModel.getVisiblePanes().addListener(visiblePanesListener);

        // Input filter EQ panel is per-source: swap its pane to correspond to the target.
        filterEqTargetListener = (obs, oldSetup, newSetup) -> {
            showInputFilterEq(newSetup);
        };
        uiModel.filterEqTargetProperty().addListener(filterEqTargetListener);

        // Keep a user-opened input-EQ editor bound to the current selection: while open, EQ targets
        // the selected array, so clicking another array migrates the target rather than dismissing.
        filterEqSelectionListener = (obs, oldSelection, newSelection) -> {
            // Selection only steers an editor that is already open. With no target, this does
            // nothing, so a selection alone never opens the editor.
            if (uiModel.filterEqTargetProperty().get() == null) return;
            SpeakerSetup selected = selectionUIService.getSelectedModelObject(SpeakerSetup.class);
            if (selected != null) {
                uiModel.filterEqTargetProperty().set(selected);
            } else {
                // Defer the close check to the next pulse, so a SpeakerSetup selection that
                // follows within the same gesture keeps the editor open.
                Platform.runLater(() -> {
                    if (uiModel.filterEqTargetProperty().get() != null
                            && selectionUIService.getSelectedModelObject(SpeakerSetup.class) == null) {
                        uiModel.filterEqTargetProperty().set(null);
                    }
                });
            }
        };
        uiModel.selectionProperty().addListener(filterEqSelectionListener);

        // Factory voicing visibility is a session-only debug toggle: rebuild any open input-EQ editor.
        showFactoryVoicingListener = (obs, wasShown, isShown) ->
                rebuildOpenInputFilterEq("Factory voicing visibility changed");
        sessionDebugSettings.showFactoryVoicingProperty().addListener(showFactoryVoicingListener);
        // flipping the input-EQ enable toggle changes the effective input filter set for every
        // array, so recompute SPL and headroom - whether or not an editor is open
        inputEqEnabledListener = (obs, wasEnabled, isEnabled) -> applyInputEqEnabledChange(isEnabled);
        sessionDebugSettings.inputEqEnabledProperty().addListener(inputEqEnabledListener);

        // API: User Preferences
        userConfigListener = evt -> userConfigChangeHandler.handleUserPropertyChanged(
                evt.getPropertyName(),
                evt.getOldValue(),
                evt.getNewValue()
        );
        userConfig.addPropertyChangeListener(userConfigListener);
        userConfigBatchUpdateModeListener = (obs, oldVal, newVal) -> {
            userConfigChangeHandler.setBatchUpdateMode(newVal);
        };
        userConfig.batchUpdateModeProperty().addListener(userConfigBatchUpdateModeListener);

        // The raw ChangeListener cast lets the String-typed field accept the property's listener.
        // Each new value is published as a status message.
        warningMessagesPropertyListener = (ChangeListener) (observable, oldValue, info) ->
                statusBarUIService.publishMessage((String) info);
        uiModel.warningMessagesProperty().addListener(warningMessagesPropertyListener);

        // Reset all added user tools to a default state
        userToolsUIService.resetToDefaultState();

        ModelFactoryUIService modelFactoryUIService = injector.getInstance(ModelFactoryUIService.class);
        modelFactoryUIService.getChangeProcessor().start();
    }

    @Override
    public void dispose() {
        LOGGER.info("Disposing ProjectWorkspace...");
        // Keep the divider preference across opens and restarts
        rememberFilterEqDividerPosition();
        // Remove property listeners
        uiModel.contextProperty().removeListener(contextPropertyListener);
        uiModel.viewModeProperty().removeListener(viewModePropertyListener);
        uiModel.getVisiblePanes().removeListener(visiblePanesListener);
        uiModel.filterEqTargetProperty().removeListener(filterEqTargetListener);
        uiModel.selectionProperty().removeListener(filterEqSelectionListener);
        sessionDebugSettings.showFactoryVoicingProperty().removeListener(showFactoryVoicingListener);
        sessionDebugSettings.inputEqEnabledProperty().removeListener(inputEqEnabledListener);
        // Close any open input filter EQ pane
        uiModel.filterEqTargetProperty().set(null);
        pendingFilterEqSetup = null;
        disposeInputFilterEqPane();

        uiModel.warningMessagesProperty().removeListener(warningMessagesPropertyListener);

        // Remove selection mediator and tool widget listeners
        uiModel.selectionProperty().removeListener(selectionMediator);
        uiModel.openedToolWidgetProperty().removeListener(toolWidgetListener);

        // Remove PositionMarkerUIService listeners
        uiModel.selectionProperty().removeListener(uiModelSelectionPropertyListener);
        uiModel.getMainViewerModel().rotationCenterProperty().removeListener(rotationCenterPropertyListener);
        if (sliceAutoFitListener != null) {
            uiModel.d4SliceModelProperty().removeListener(sliceAutoFitListener);
            sliceAutoFitListener = null;
        }
        mainViewer.getViewingGroup().localToSceneTransformProperty().removeListener(localToSceneTransformListener);
        mainViewer.widthProperty().removeListener(fxViewerSubSceneWidthListener);

        // Dispose Widgets in the right area
        disposeWidgets(venueView);
        disposeWidgets(coverageView);
        disposeWidgets(loudspeakersView);
        disposeWidgets(riggingView);
        disposeWidgets(splView);
        disposeWidgets(groupsWidgetView);

        // === Null-safe disposal of injection-created nodes ===
        if (riggingPanel != null) riggingPanel.dispose();
        // Unregister selection panel widgets
        selectionMediator.unregisterWidget(speakerSetupSelectionPanel);
        selectionMediator.unregisterWidget(subArraySetupSelectionPanel);
        selectionMediator.unregisterWidget(symmetryPlaneSelectionPanel);
        selectionMediator.unregisterWidget(faceSelectionPanel);
        selectionMediator.unregisterWidget(quadFaceSelectionPanel);
        // Unregister and dispose slice view panels
        selectionMediator.unregisterWidget(d4OptimisationPanel);
        d4OptimisationPanel.dispose();
        selectionMediator.unregisterWidget(d4SlicePanel);
        d4SlicePanel.dispose();
        d4SliceViewToolbarAdapter.dispose();
        d4SliceActionToolbarAdapter.dispose();
        uiModel.d4SliceModelProperty().removeListener(d4SliceModelListener);
        if (sliceChartRenderKickoff != null) { sliceChartRenderKickoff.stop(); sliceChartRenderKickoff = null; }
        hideSliceInitOverlay();

        // === Status bar progress listener ===
        uiModel.progressValueProperty().removeListener(progressBarListener);
        uiModel.progressWarningProperty().removeListener(progressWarningListener);
         // Remove User Configuration listeners
        Platform.runLater(() -> {
            userConfig.removePropertyChangeListener(userConfigListener);
            userConfig.batchUpdateModeProperty().removeListener(userConfigBatchUpdateModeListener);
        });

        // Destroy and clear all objects
        RendererManagerService instance = injector.getInstance(RendererManagerService.class);
        instance.clearRenderers();

        // Stop and clear ModelFactoryUIService
        ModelFactoryUIService modelFactoryUIService = injector.getInstance(ModelFactoryUIService.class);
        modelFactoryUIService.getChangeProcessor().stop();

        // Cleanup PressureCalculator resources when transitioning between projects
        D3CalcThreadPoolExecutor.getInstance().execute(() -> {
            PressureCalculator calculator = PressureCalculator.getInstance();

            try {
                calculator.cleanupPipeline();
            } catch (PressureCalculatorException e) {
                LOGGER.error("Failed to cleanup PressureCalculator pipeline", e);
            }
        });

        // Dispose the MainViewer
        mainViewer.dispose();
    }

    /**
     * Moves the divider positions when the horizontal split pane skin property is initialized
     */
    private void initHorizontalPanes() {
        contextViewsPanel.setCollapsed(false);

        // Divider indices come from the SplitPanes enum and must match the divider order declared
        // in the FXML.
        int dividerIndex = UIModel.SplitPanes.SLICE_CONTROLS.getIndex();
        CollapsibleSplitPane.CollapsibleDivider divider = (CollapsibleSplitPane.CollapsibleDivider) projectWorkspaceSplitPane.getDividers().get(dividerIndex);
        divider.setCollapsed(true);
    }

    /**
     * Moves the divider positions when the vertical split pane skin property is initialized
     */
    private void initVerticalPanes() {
        int dividerIndex = UIModel.SplitPanes.FILTER_EQ.getIndex();
        CollapsibleSplitPane.CollapsibleDivider divider = (CollapsibleSplitPane.CollapsibleDivider) visualAreaSplitPane.getDividers().get(dividerIndex);
        divider.setCollapsed(true);
    }

    /**
     * Tab settings which are not recorded properly in the fxml file.
     */
    private void initTabs() {
        mainTabs.setRotateGraphic(false);
        mainTabs.prefHeightProperty().bind(contextViewsPanel.heightProperty());

        // "Views" tab: transforms text label in a special label
        String tabViewsText = viewsTab.getText();
        Label tabViewsLabel = new Label(tabViewsText);
        viewsTab.setGraphic(tabViewsLabel);
        viewsTab.setText(null);

        // Set the actions to each tab
        actionsRegistry.bindAction(venueTab, ChangeContextVenueAction.class);
        venueTab.getGraphic().getStyleClass().add("tab-graphic");

        actionsRegistry.bindAction(coverageTab, ChangeContextCoverageAction.class);
        coverageTab.getGraphic().getStyleClass().add("tab-graphic");

        actionsRegistry.bindAction(loudspeakersTab, ChangeContextLoudspeakersAction.class);
        loudspeakersTab.getGraphic().getStyleClass().add("tab-graphic");

        actionsRegistry.bindAction(riggingTab, ChangeContextRiggingAction.class);
        riggingTab.getGraphic().getStyleClass().add("tab-graphic");

        actionsRegistry.bindAction(splTab, ChangeContextSplAction.class);
        splTab.getGraphic().getStyleClass().add("tab-graphic");
    }

    /**
     * Initialize the main viewer, to display 3D models.
     */
    private void initMainViewer() {
        injector.injectMembers(mainViewer);
        mainViewer.init();

        // Slice View: register Switch2SliceViewHandler
        switch2SliceViewHandler = injector.getInstance(Switch2SliceViewHandler.class);
        switch2SliceViewHandler.setViewer(mainViewer);
        mainViewer.registerHandler(switch2SliceViewHandler);

        injector.getInstance(D3ViewerService.class).setViewer(mainViewer);

        UserToolActionHandler userActionHandler = injector.getInstance(UserToolActionHandler.class);
        mainViewer.registerHandler(userActionHandler);
        // right click on an object opens the menu
        ContextMenuHandler contextMenuHandler = injector.getInstance(ContextMenuHandler.class);
        mainViewer.registerHandler(contextMenuHandler);

        // model of the main viewer
        MainViewerModel viewerModel = (MainViewerModel) mainViewer.getModel();
        uiModel.setMainViewerModel(viewerModel);

        // Register the renderers
        RendererManagerService rendererManager = injector.getInstance(RendererManagerService.class);
        rendererManager.registerRenderers();

        // PositionMarkerUIService: listen for selection changes to update rotation center
        uiModelSelectionPropertyListener = (observable, oldValue, selection) -> {
            if (selection == null) {
                uiModel.getMainViewerModel().setRotationCenter(new RotationCenter());
            } else if (selection instanceof SpeakerSetupObject) {
                Bounds bounds = ((SpeakerSetupObject) selection).getBoundsInLocal();
                uiModel.getMainViewerModel().setRotationCenter(new RotationCenter(bounds, false));
            }
        };
        uiModel.selectionProperty().addListener(uiModelSelectionPropertyListener);

        // PositionMarkerUIService: listen for rotation center changes
        rotationCenterPropertyListener = (observable, oldValue, newValue) -> {
            // When the rotation centre is reset to the default while a speaker setup is selected,
            // it snaps back to that setup's bounds. A null selection resets it to the default;
            // other selection types leave it unchanged.
            if (newValue.isDefaultRotCenter()) {
                if (uiModel.getSelection() instanceof SpeakerSetupObject) {
                    Bounds bounds = ((SpeakerSetupObject) uiModel.getSelection()).getBoundsInLocal();
                    uiModel.getMainViewerModel().setRotationCenter(new RotationCenter(bounds, false));
                }
            }
        };
        uiModel.getMainViewerModel().rotationCenterProperty().addListener(rotationCenterPropertyListener);

        uiModel.getMainViewerModel().setViewPoint(ViewPoint.ISO1);

        // PositionMarkerUIService
        try {
            // If inversion fails, the field stays null and later camera-position updates in
            // localToSceneTransformListener will fail.
            inverseCoordinateSystemTransform = mainViewer.getCoordinateSystemTransform().createInverse();
        } catch (javafx.scene.transform.NonInvertibleTransformException e) {
            LOGGER.error("Creating the inverse of the mainViewer's coordinateSystemTransform failed!", e);
        }

        // Initialize position marker service listeners
        localToSceneTransformListener = (value, oldValue, newValue) -> {
            positionMarkerUIService.setViewingGroup(mainViewer.getViewingGroup());
            positionMarkerUIService.setCameraProjection(mainViewer.getModel().getProjection());
            positionMarkerUIService.setMetresPerPixel(mainViewer.getModel().getMetresPerPixel());
            Point3D viewingPosition = mainViewer.getModel().getViewingPosition();
            Point3D cameraPosition = inverseCoordinateSystemTransform.transform(viewingPosition);
            positionMarkerUIService.setCameraPosition(cameraPosition);
        };
        mainViewer.getViewingGroup().localToSceneTransformProperty().addListener(localToSceneTransformListener);
        fxViewerSubSceneWidthListener = (observableValue, oldValue, newValue)
                -> positionMarkerUIService.setSubSceneWidth((Double) newValue);
        mainViewer.widthProperty().addListener(fxViewerSubSceneWidthListener);
        // Initialize subSceneWidth for position markers
        positionMarkerUIService.setSubSceneWidth(mainViewer.getWidth());
    }

    /**
     * Initialize the view toolbar (main toolbar anchored in the mainViewer area)
     */
    private void initToolbars() {
        // Main view toolbar
        initViewToolbar();
        // Slice view toolbar
        initSliceViewToolbar();
        // Slice action toolbar (bottom)
        initSliceActionToolbar();
    }

    private void initViewToolbar() {
        viewToolbar = injector.getInstance(ViewToolbar.class);
        viewToolbar.initControls(mainViewer, Toolbar.ButtonsMode.ALL, ViewToolbar.ActionScope.GLOBAL);
        // add the view toolbar in the view panel
        viewToolbarContainer = new javafx.scene.layout.StackPane(viewToolbar);
        viewToolbarContainer.setMaxWidth(Double.MAX_VALUE);
        viewerLayer.getChildren().add(viewToolbarContainer);
        AnchorPane.setTopAnchor(viewToolbarContainer, 10.0);
        AnchorPane.setLeftAnchor(viewToolbarContainer, 10.0);
        AnchorPane.setRightAnchor(viewToolbarContainer, 10.0);
    }

    private void initSliceViewToolbar() {
        d4SliceViewToolbarAdapter = injector.getInstance(D4SliceViewToolbarAdapter.class);

        // When the handler requests a slice fit, fit the camera to the current slice.
        switch2SliceViewHandler.setOnSliceFitRequested(() ->
                d4SliceViewToolbarAdapter.fitToSliceInstant(mainViewer));

        // Container starts empty; populated when a D4SliceModel arrives via listener
        sliceViewToolbarContainer = new javafx.scene.layout.StackPane();
        sliceViewToolbarContainer.setMaxWidth(Double.MAX_VALUE);
        sliceViewToolbarContainer.setVisible(false);
        viewerLayer.getChildren().add(sliceViewToolbarContainer);
        AnchorPane.setTopAnchor(sliceViewToolbarContainer, 10.0);
        AnchorPane.setLeftAnchor(sliceViewToolbarContainer, 10.0);
        AnchorPane.setRightAnchor(sliceViewToolbarContainer, 10.0);
    }

    private void initSliceActionToolbar() {
        d4SliceActionToolbarAdapter = injector.getInstance(D4SliceActionToolbarAdapter.class);

        sliceActionToolbarContainer = new javafx.scene.layout.StackPane();
        sliceActionToolbarContainer.setMaxWidth(Double.MAX_VALUE);
        sliceActionToolbarContainer.setVisible(false);
        viewerLayer.getChildren().add(sliceActionToolbarContainer);
        AnchorPane.setBottomAnchor(sliceActionToolbarContainer, 10.0);
        AnchorPane.setLeftAnchor(sliceActionToolbarContainer, 10.0);
        AnchorPane.setRightAnchor(sliceActionToolbarContainer, 10.0);
    }

    /**
     * Add widgets to their corresponding containers.
     */
    private void initWidgets() {
        // For each tab, there's a WidgetView with the corresponding widgets.
        // The ordering in the tabs is the same as in the view (but a tree structure is more appropriate here)
        createWidget(venueView, EnvironmentWidget.class);
        createWidget(venueView, VenueShellWidget.class);
        // Set a maximum widget height based on the widget view container
        venueView.maxHeightProperty().bind(mainTabs.heightProperty());

        createWidget(coverageView, CoverageWidget.class);
        createWidget(coverageView, AudienceHeightWidget.class);
        coverageView.maxHeightProperty().bind(mainTabs.heightProperty());

        createWidget(loudspeakersView, DevicesWidget.class);
        createWidget(loudspeakersView, SymmetryPlanesWidget.class);
        loudspeakersView.maxHeightProperty().bind(mainTabs.heightProperty());

        riggingDevicesWidget = createWidget(riggingView, RiggingDevicesWidget.class);
        createWidget(riggingView, RiggingSafetyWidget.class);
        createWidget(riggingView, RiggingExportsWidget.class);
        riggingView.maxHeightProperty().bind(mainTabs.heightProperty());

        createWidget(splView, SPLParametersWidget.class);

        // The groups widget is added to the viewerLayer;
        // it is hidden at this stage, shown when triggered.
        groupsWidgetView.setId("groupsWidgetView");
        groupsWidgetView.setVisible(false);

        GroupsWidget groupsWidget = createWidget(groupsWidgetView, GroupsWidget.class);
        groupsWidgetView.setStyle("-fx-background-color: rgba(255,255,255,0.8)");
        groupsWidgetView.getContent().setStyle("-fx-background-color: transparent");
        groupsWidget.setStyle("-fx-background-color: transparent");

        viewerLayer.getChildren().add(groupsWidgetView);
        AnchorPane.setTopAnchor(groupsWidgetView, 10.0);
        AnchorPane.setRightAnchor(groupsWidgetView, GROUPS_PANE_RIGHT_ANCHOR);
        AnchorPane.setBottomAnchor(groupsWidgetView, 12.0);

        SourcesWidget sourcesWidget = createWidget(splView, SourcesWidget.class);
        splView.maxHeightProperty().bind(mainTabs.heightProperty());

        groupsWidgetView.minWidthProperty().bind(sourcesWidget.widthProperty());
        groupsWidgetView.maxWidthProperty().bind(sourcesWidget.widthProperty());

        // Add some space between groups pane and SPL color scale
        mainViewer.splColorScaleRightInsetProperty().bind(
                Bindings.when(groupsWidgetView.visibleProperty()).
                        then(groupsWidgetView.widthProperty().add(15.0)).
                        otherwise(GROUPS_PANE_RIGHT_ANCHOR + GROUPS_PANE_TO_SCALE_GAP + 15.0));

        // -----------------------------------------------------------------
        // Slice View panels
        // -----------------------------------------------------------------
        d4SlicePanel = injector.getInstance(D4SlicePanel.class);
        selectionMediator.registerWidget(d4SlicePanel);
        // Populate slice tab content
        sliceViewSliceTab.setContent(d4SlicePanel);

        d4OptimisationPanel = injector.getInstance(D4OptimisationPanel.class);
        selectionMediator.registerWidget(d4OptimisationPanel);
        // Populate optimise tab content
        sliceViewOptimiseTab.setContent(d4OptimisationPanel);
    }

    /**
     * Initialize the rigging panel for the RIGGING context.
     */
    private void initRiggingView() {
        riggingPanel = injector.getInstance(RiggingPanel.class);
        riggingPanel.init();
        riggingPanel.setVisible(false);
        visualArea.getChildren().add(riggingPanel);
        AnchorPane.setTopAnchor(riggingPanel, 0.0);
        AnchorPane.setBottomAnchor(riggingPanel, 0.0);
        AnchorPane.setLeftAnchor(riggingPanel, 0.0);
        AnchorPane.setRightAnchor(riggingPanel, 0.0);
    }

    /**
     * Switch between mainViewer and rigging panel based on current context.
     */
    private void updateVisualArea(UIContext context) {
        if (riggingPanel == null) return;
        // Rigging swaps the whole viewer layer for the rigging panel and refreshes its data each
        // time the context is entered.
        boolean rigging = UIContext.RIGGING == context;
        viewerLayer.setVisible(!rigging);
        riggingPanel.setVisible(rigging);
        if (rigging) {
            if (riggingDevicesWidget != null) riggingDevicesWidget.refresh();
            riggingPanel.refreshArrays();
        }
    }

    /**
     * Initialize all selection panel widgets (one per selectable type).
     */
    private void initSelectionPanels() {
        speakerSetupSelectionPanel = injector.getInstance(SpeakerSetupSelectionPanel.class);
        viewerLayer.getChildren().add(speakerSetupSelectionPanel);
        AnchorPane.setTopAnchor(speakerSetupSelectionPanel, 10.0);
        AnchorPane.setLeftAnchor(speakerSetupSelectionPanel, 10.0);
        AnchorPane.setBottomAnchor(speakerSetupSelectionPanel, 12.0);
        selectionMediator.registerWidget(speakerSetupSelectionPanel);

        subArraySetupSelectionPanel = injector.getInstance(SubArraySetupSelectionPanel.class);
        viewerLayer.getChildren().add(subArraySetupSelectionPanel);
        AnchorPane.setTopAnchor(subArraySetupSelectionPanel, 10.0);
        AnchorPane.setLeftAnchor(subArraySetupSelectionPanel, 10.0);
        AnchorPane.setBottomAnchor(subArraySetupSelectionPanel, 12.0);
        selectionMediator.registerWidget(subArraySetupSelectionPanel);

        symmetryPlaneSelectionPanel = injector.getInstance(SymmetryPlaneSelectionPanel.class);
        viewerLayer.getChildren().add(symmetryPlaneSelectionPanel);
        AnchorPane.setTopAnchor(symmetryPlaneSelectionPanel, 10.0);
        AnchorPane.setLeftAnchor(symmetryPlaneSelectionPanel, 10.0);
        AnchorPane.setBottomAnchor(symmetryPlaneSelectionPanel, 12.0);
        selectionMediator.registerWidget(symmetryPlaneSelectionPanel);

        faceSelectionPanel = injector.getInstance(FaceSelectionPanel.class);
        viewerLayer.getChildren().add(faceSelectionPanel);
        AnchorPane.setTopAnchor(faceSelectionPanel, 10.0);
        AnchorPane.setLeftAnchor(faceSelectionPanel, 10.0);
        AnchorPane.setBottomAnchor(faceSelectionPanel, 12.0);
        selectionMediator.registerWidget(faceSelectionPanel);

        quadFaceSelectionPanel = injector.getInstance(QuadFaceSelectionPanel.class);
        viewerLayer.getChildren().add(quadFaceSelectionPanel);
        AnchorPane.setTopAnchor(quadFaceSelectionPanel, 10.0);
        AnchorPane.setLeftAnchor(quadFaceSelectionPanel, 10.0);
        AnchorPane.setBottomAnchor(quadFaceSelectionPanel, 12.0);
        selectionMediator.registerWidget(quadFaceSelectionPanel);
    }

    /**
     * Initialize the ToolWidgetPanel (left-anchored stack for user tool windows).
     */
    private void initToolWidgetPanel() {
        toolWidgetPanel = injector.getInstance(ToolWidgetPanel.class);
        viewerLayer.getChildren().add(toolWidgetPanel);
        AnchorPane.setTopAnchor(toolWidgetPanel, 10.0);
        AnchorPane.setLeftAnchor(toolWidgetPanel, 10.0);
    }

    /**
     * Utility method to create and add a widget to its {@code WidgetView}.
     * Guice creates the instance of the given widget class.
     * Attaches any ProjectWidget to the project and registers any SelectionWidget with the SelectionChangedMediator.
     *
     * @param parentWidgetView View containing the widget.
     * @param widgetClass      Class of the widget. Note that an instance is created with Guice.
     * @param <T>              Type of the widget.
     * @return The widget added to the container.
     */
    private <T extends Widget> T createWidget(WidgetView parentWidgetView, Class<T> widgetClass) {
        T widget = injector.getInstance(widgetClass);
        if (widget instanceof ProjectWidget) {
            ((ProjectWidget) widget).attach(getProject());
        }
        // Register selection widgets with the mediator
        if (widget instanceof SelectionWidget) {
            selectionMediator.registerWidget((SelectionWidget) widget);
        }
        parentWidgetView.addWidget((AbstractWidget) widget);
        return widget;
    }

    private <T extends AbstractWidget> void disposeWidgets(WidgetView widgetView) {
        // The widgets are copied first because removeWidget changes the view's list during the
        // loop.
        final List<AbstractWidget> widgets = new ArrayList<>(widgetView.getWidgets());
        for (final AbstractWidget widget : widgets) {
            if (widget instanceof SelectionWidget) {
                selectionMediator.unregisterWidget((SelectionWidget) widget);
            }
            if (widget instanceof ProjectWidget) {
                ((ProjectWidget) widget).detach(getProject());
            }
            widgetView.removeWidget(widget);
        }
    }

    private Project getProject() {
        ProjectModelService modelContentService = injector.getInstance(ProjectModelService.class);
        return modelContentService.getProject();
    }

    /**
     * Recomputes what the input-EQ enable toggle changes - SPL and headroom for every array.
     * Disabling input EQ also closes any open input-EQ editor.
     *
     * @param isEnabled the new enable state
     */
    private void applyInputEqEnabledChange(boolean isEnabled) {
        Project project = getProject();
        // With no project open there is nothing to recompute, so the toggle is only logged.
        if (project == null) {
            LOGGER.debug("[InputEQ] Enable input EQ set to {} with no project open; nothing to recompute", isEnabled);
            return;
        }
        LOGGER.info("[InputEQ] Enable input EQ set to {} - recomputing SPL and headroom", isEnabled);
        // Close any open input-EQ editor when input EQ is disabled
        if (!isEnabled) uiModel.filterEqTargetProperty().set(null);
        for (SpeakerSetup setup : project.getSoundSystem().getSpeakerSetups()) {
            setup.refreshHeadRoom();
        }
        splCalculationStateModel.requestFullRecalc();
    }

    /**
     * Update visual layout and controls based on the selected context and view mode.
     */
    private void updateControls() {
        UIContext context = uiModel.getContext();
        ViewMode viewMode = uiModel.getViewMode();
        // Nothing runs until both context and view mode are set. This guard also keeps
        // updateMainViewer from ever seeing a null context from here.
        if (context == null || viewMode == null) return;
        String contextName = context.name();
        // The context name is stored on the project and also used as the tab id. For example,
        // VENUE selects the tab with id "venue" or "venueTab".
        getProject().setCurrentUIContext(contextName);
        String selectedTabName = contextName.toLowerCase();
        selectTab(selectedTabName);
        // Set renderers active for current context - Slice View mode omits the
        // SLICE_VIEW_INVALID_RENDERERS
        updateRenderers(context, viewMode);
        updateMainViewer(context, viewMode);
        // Swap central visual area between mainViewer and rigging panel
        updateVisualArea(context);
        // Trigger contextual update in selection panels
        selectionUIService.evaluateContextSelection();

        // Input filter EQ is an array-editing panel; it doesn't belong in the rigging context.
        if (context == UIContext.RIGGING && uiModel.filterEqTargetProperty().get() != null) {
            uiModel.filterEqTargetProperty().set(null);
        }

        // Evaluate visibility of tool widget panel when switching the context
        if (toolWidgetPanel.isOpen()) {
            ToolWidget toolWidget = toolWidgetPanel.getToolWidget();
            // A tool window that does not allow the new context is closed.
            if (!toolWidget.getAllowedContexts().contains(context)) {
                toolWidgetUIService.close();
            }
        }
        // Deselect user tool button if changing context
        userToolsUIService.resetToDefaultState();
    }

    // Renderers active in each UI context
    static {
        contextRenderersMap.put(UIContext.VENUE, new String[]{
                "main-venue-renderer",
                "layers-renderer",
                "sound-system-renderer"});
        contextRenderersMap.put(UIContext.COVERAGE, new String[]{
                "main-venue-renderer",
                "layers-renderer",
                "coverage-renderer",
                "sound-system-renderer",
                "section-plane-renderer",
                "position-marker-renderer"});
        String[] loudspeakerRenderers = {
                "main-venue-renderer",
                "layers-renderer",
                "sound-system-renderer",
                "spl-renderer",
                "section-plane-renderer",
                "rigging-renderer",
                "trim-height-renderer",
                "symmetry-renderer",
                "position-marker-renderer"};
        contextRenderersMap.put(UIContext.LOUDSPEAKERS, loudspeakerRenderers);
        // Rigging reuses the loudspeaker renderer set. Both keys share the same array.
        contextRenderersMap.put(UIContext.RIGGING, loudspeakerRenderers);
        contextRenderersMap.put(UIContext.SPL, new String[]{
                "main-venue-renderer",
                "layers-renderer",
                "sound-system-renderer",
                "spl-renderer",
                "section-plane-renderer",
                "microphone-renderer",
                "position-marker-renderer"});
    }

    private void updateRenderers(UIContext context, ViewMode viewMode) {
        String[] activeRenderers = contextRenderersMap.get(context);

        // Slice View: filter out non-essential renderers
        if (viewMode == ViewMode.SLICE) {
            List<String> list = FXCollections.observableArrayList(activeRenderers);
            list.removeAll(Arrays.asList(SLICE_VIEW_INVALID_RENDERERS));
            activeRenderers = list.toArray(new String[list.size()]);
        }

        rendererManagerService.setActiveRenderers(activeRenderers);
    }

    /**
     * Update main viewer state based on current context.
     *
     * @param context
     * @param viewMode
     */
    private void updateMainViewer(UIContext context, ViewMode viewMode) {
        final MainViewerModel viewerModel = uiModel.getMainViewerModel();
        if (context != null) {
            boolean isSplContext = UIContext.SPL.equals(context);
            boolean isSliceViewMode = ViewMode.SLICE.equals(viewMode);
            viewerModel.setSplColorScaleVisible(isSplContext && !isSliceViewMode);
        }
    }

    /**
     * Selects a tab in {@code mainTabs} based on the selected context.
     */
    private void selectTab(String tabId) {
        final Tab tab = mainTabs.getTabs().stream()
                .filter(t -> t.getId().equals(tabId) || t.getId().equals(tabId + "Tab"))
                .findFirst().orElse(null);
        if (tab != null) {
            mainTabs.getSelectionModel().select(tab);
        } else {
            LOGGER.error("Invalid tab id: " + tabId);
        }
    }

    /**
     * Moves a property to a target value, animated when the main viewer has animated transitions
     * enabled, otherwise set directly.
     *
     * @param property        The Divider Position property which will be animated.
     * @param target          The target value of the transition.
     * @param finishedHandler After the transition is finished, execute the handler {@code handle()} method.
     */
    private void animateTransition(DoubleProperty property, double target, EventHandler<ActionEvent> finishedHandler) {
        LOGGER.trace("Animating {} to new value {}", property.getName(), target);

        // With animation off, the value is set at once and the finish handler is called with a
        // null event. Handlers must not rely on the event.
        if (mainViewer.getModel().isAnimatedTransition()) {
            KeyValue keyValue = new KeyValue(property, target);
            final Timeline timeline = new Timeline(
                    new KeyFrame(Duration.seconds(0.5),
                            keyValue));
            timeline.setOnFinished(finishedHandler);
            timeline.play();
        } else {
            property.setValue(target);
            if (finishedHandler != null) {
                finishedHandler.handle(null);
            }
        }
    }

    /**
     * Shows or hides the slice view controls panel in the right side of the mainViewer.
     * This method is called in Slice View mode.
     *
     * @param viewMode The new view mode
     */
    private void toggleSliceViewControlsPanelVisibility(ViewMode viewMode) {
        int dividerIndex = UIModel.SplitPanes.SLICE_CONTROLS.getIndex();
        final CollapsibleSplitPane.CollapsibleDivider divider = (CollapsibleSplitPane.CollapsibleDivider) projectWorkspaceSplitPane.getDividers().get(dividerIndex);
        DoubleProperty property = divider.positionProperty();

        switch (viewMode) {
            case NORMAL: {
                double target = 1;
                animateTransition(property, target, new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // complete the animation, actually hides the panel
                        sliceViewControlsPanel.setCollapsed(true);
                        // collapse the divider handle
                        divider.setCollapsed(true);
                        uiModel.getVisiblePanes().remove(UIModel.SplitPanes.SLICE_CONTROLS);
                    }
                });
                break;
            }
            case SLICE: {
                sliceViewControlsPanel.setCollapsed(false);
                divider.setCollapsed(false);
                uiModel.getVisiblePanes().add(UIModel.SplitPanes.SLICE_CONTROLS);
                // Set divider so that slice view controls stay at fixed width on RHS
                double windowWidth = projectWorkspaceSplitPane.getWidth();
                double fixedRhsWidth = 390;
                // The divider is a fraction of the pane width, so this keeps a 390 px right panel.
                // For example, at 1300 px wide the target is (1300 - 390) / 1300 = 0.7. A pane not
                // yet laid out (width 0) falls back to 0.7, which avoids dividing by zero.
                double target = windowWidth > 0 ? (windowWidth - fixedRhsWidth) / windowWidth : 0.7;
                animateTransition(property, target, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows or hides the entire context views tab pane on the left side of the mainViewer.
     * This gets called when switching to and from Slice View mode.
     *
     * @param viewMode The new view mode
     */
    private void toggleContextViewsTabPaneVisibility(ViewMode viewMode) {
        int dividerIndex = UIModel.SplitPanes.VIEWS_TABS.getIndex();
        final CollapsibleSplitPane.CollapsibleDivider divider = (CollapsibleSplitPane.CollapsibleDivider) projectWorkspaceSplitPane.getDividers().get(dividerIndex);
        DoubleProperty property = divider.positionProperty();

        switch (viewMode) {
            case NORMAL:
                contextViewsPanel.setTransiting(true);
                divider.setCollapsed(false);  // display the divider handle
                uiModel.getVisiblePanes().add(UIModel.SplitPanes.VIEWS_TABS);
                animateTransition(property, originalViewsTabsDividerPosition, new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        contextViewsPanel.setCollapsed(false);
                    }
                });
                break;
            case SLICE:
                // The position is captured before animating to 0, so NORMAL can restore it. If
                // NORMAL runs before any SLICE, this field is still 0.0.
                originalViewsTabsDividerPosition = property.get();  // restored when returning to normal mode
                contextViewsPanel.setTransiting(true);
                double target = 0;
                animateTransition(property, target, new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        contextViewsPanel.setCollapsed(true);
                        divider.setCollapsed(true);
                        uiModel.getVisiblePanes().remove(UIModel.SplitPanes.VIEWS_TABS);
                    }
                });
                break;
            default:
                break;
        }
    }

    private double originalViewsTabsDividerPosition;

    /**
     * Switch view panels based on selected view mode
     *
     * @param mode
     */
    private void switchToSliceView(ViewMode mode) {
        // Animations only run while this flag is set, and it is reset right after. Timelines
        // started in between keep running, but anything animated later in the same mode switch
        // would jump straight to its target.
        mainViewer.getModel().setAnimatedTransition(true);

        // Entering Slice View closes any open input EQ editor and shows the loading overlay
        if (mode == ViewMode.SLICE) {
            uiModel.filterEqTargetProperty().set(null);
            showSliceInitOverlay();
        } else {
            hideSliceInitOverlay();
        }

        closeGroupsWidgetView();
        toggleContextViewsTabPaneVisibility(mode);
        toggleSliceViewControlsPanelVisibility(mode);
        toggleViewToolbarVisibility(mode);
        toggleInspectorLayout(mode);

        mainViewer.getModel().setAnimatedTransition(false);

        // Auto-fit camera to slice when entering Slice View (once model is available)
        if (mode == ViewMode.SLICE) {
            scheduleAutoFitToSlice();
        }
    }

    /**
     * If the D4 slice model is already available, fit after a short delay.
     * Otherwise, install a one-shot listener that fits when the model arrives.
     */
    private void scheduleAutoFitToSlice() {
        // Clean up any previous deferred listener
        if (sliceAutoFitListener != null) {
            uiModel.d4SliceModelProperty().removeListener(sliceAutoFitListener);
            sliceAutoFitListener = null;
        }

        D4SliceModel d4Model = uiModel.getD4SliceModel();
        // A model with an empty slice section is treated as not ready, so the fit waits for the
        // next model.
        if (d4Model != null && !d4Model.getSliceSection().isEmpty()) {
            // Model ready — fit after a short delay
            d4SliceViewToolbarAdapter.fitToSliceDelayed(mainViewer, 0.05);
        } else {
            // Model not available yet — wait for it to arrive, then fit once
            sliceAutoFitListener = new ChangeListener<Object>() {
                @Override
                public void changed(ObservableValue<?> obs, Object oldVal, Object newVal) {
                    if (newVal != null && uiModel.getViewMode() == ViewMode.SLICE) {
                        uiModel.d4SliceModelProperty().removeListener(this);
                        sliceAutoFitListener = null;
                        d4SliceViewToolbarAdapter.fitToSliceDelayed(mainViewer, 0.05);
                    }
                }
            };
            uiModel.d4SliceModelProperty().addListener(sliceAutoFitListener);
        }
    }

    /**
     * Called when a D4SliceModel becomes available.
     * Wires callbacks, populates panels, and shows the appropriate toolbar.
     */
    private void onD4SliceModelAvailable(D4SliceModel model) {
        // Show the overlay immediately; hidden once idle after the fit settles or the chart
        // renders, or by the hard-cap timer.
        showSliceInitOverlay();
        // Create toolbar and insert into anchor area (top)
        D4SliceViewToolbar toolbar = d4SliceViewToolbarAdapter.createToolbar(model);
        sliceViewToolbarContainer.getChildren().setAll(toolbar);

        // Create action toolbar (bottom) + info icon (bottom-right)
        D4SliceActionToolbar actionToolbar = d4SliceActionToolbarAdapter.createToolbar(model);
        Label infoIcon = D4SliceActionToolbar.createInfoIcon();
        javafx.scene.layout.StackPane.setAlignment(infoIcon, javafx.geometry.Pos.BOTTOM_RIGHT);
        javafx.scene.layout.StackPane.setMargin(infoIcon, new Insets(0, 0, 0, 0));
        sliceActionToolbarContainer.getChildren().setAll(actionToolbar, infoIcon);

        // Wire button callbacks to interaction manager + panel
        MainViewer mv = mainViewer;
        SliceInteractionManager interactionManager = mv.getD4SliceExtension().getInteractionManager();
        if (interactionManager != null) {
            d4SliceViewToolbarAdapter.wireCallbacks(interactionManager, switch2SliceViewHandler, mainViewer);
            d4SliceActionToolbarAdapter.wireCallbacks(interactionManager);

            // Wire user section renderer to interaction manager
            UserSectionRenderer userSectionRenderer = mv.getD4SliceExtension().getUserSectionRenderer();
            interactionManager.setUserSectionRenderer(userSectionRenderer);
            // Hover wiring needs an interaction manager, so it sits inside the null check.
            interactionManager.setOnVertexHovered(d4SlicePanel::highlightSegment); // bidirectional hover: 3D to panel

            // Bidirectional hover: slice panel to 3D
            d4SlicePanel.setOnPanelSegmentHovered(interactionManager::highlightVertexByIndex);
        }

        // Populate panels with the model
        d4SlicePanel.setD4SliceModel(model);
        d4OptimisationPanel.setD4SliceModel(model);

        // Open the Optimise tab when a user section exists, otherwise the Slice tab
        if (model.getUserSection() != null && model.getUserSection().getVertexCount() > 0) {
            sliceViewTabs.getSelectionModel().select(sliceViewOptimiseTab);
        } else {
            sliceViewTabs.getSelectionModel().select(sliceViewSliceTab);
        }

        // Wire optimise panel solve callbacks
        d4OptimisationPanel.setOnSolveSplayRequested(onComplete -> {
            // Every solve callback locks first and unlocks in its completion wrapper before
            // handing back to the panel. The lock flag is set on the setup selected when the lock
            // runs, and the unlock clears it on that same setup.
            SpeakerSetup lockedSetup = d4OptimisationPanel.getSelectedSetup();
            setAllSolvesLocked(lockedSetup, true);
            triggerSolveSplay(model, () -> {
                setAllSolvesLocked(lockedSetup, false);
                onComplete.run();
            });
        });
        d4OptimisationPanel.setOnSolveEqRequested(onComplete -> {
            SpeakerSetup lockedSetup = d4OptimisationPanel.getSelectedSetup();
            setAllSolvesLocked(lockedSetup, true);
            triggerSolveEq(model, () -> {
                setAllSolvesLocked(lockedSetup, false);
                onComplete.run();
            });
        });
        d4OptimisationPanel.setOnSolveAllRequested(onComplete -> {
            SpeakerSetup lockedSetup = d4OptimisationPanel.getSelectedSetup();
            setAllSolvesLocked(lockedSetup, true);
            triggerSolveAll(model, () -> {
                setAllSolvesLocked(lockedSetup, false);
                onComplete.run();
            });
        });

        // Wire receiver point chart hover to 3D spatial indicator
        MarkersRenderer markersRenderer = mv.getD4SliceExtension().getMarkersRenderer();
        d4OptimisationPanel.setOnReceiverPointHovered(index -> {
            if (markersRenderer == null) return;
            // A negative index means the hover has ended, so the 3D indicator is cleared. Indices
            // outside the point list are ignored.
            if (index < 0) {
                markersRenderer.clearActiveReceiverPointPosition();
                return;
            }
            final List<D4ReceiverPoint> points = model.getReceiverPoints();
            if (points != null && index < points.size()) {
                final D4ReceiverPoint rp = points.get(index);
                markersRenderer.setActiveReceiverPointPosition(rp.getX(), rp.getZ());
            }
        });

        // Wire 3D-to-panel selection sync for reference position dragging
        if (interactionManager != null) {
            interactionManager.setOnReferencePositionDragged(index ->
                    d4OptimisationPanel.setSelectedReceiverPoint(index));
        }

        // Kick off any pending chart render 2 s in, unless the fit settles first.
        if (sliceChartRenderKickoff != null) sliceChartRenderKickoff.stop();
        // If the auto-fit never settles, this 2 s fallback still starts the pending chart render,
        // or the idle hide. The fit-settled callback cancels it, so the render is not started
        // twice.
        sliceChartRenderKickoff = new PauseTransition(javafx.util.Duration.seconds(2));
        sliceChartRenderKickoff.setOnFinished(e -> {
            // If no render is pending, hide the overlay once idle.
            if (!d4OptimisationPanel.renderPendingChart()) {
                hideSliceInitOverlayWhenIdle();
            }
        });
        sliceChartRenderKickoff.play();
    }

    private void onD4SliceModelCleared() {
        if (sliceChartRenderKickoff != null) {
            sliceChartRenderKickoff.stop();
            sliceChartRenderKickoff = null;
        }
        hideSliceInitOverlay();
        d4SlicePanel.setD4SliceModel(null);
        d4OptimisationPanel.setD4SliceModel(null);
        sliceViewToolbarContainer.getChildren().clear();
        sliceActionToolbarContainer.getChildren().clear();
    }

    /**
     * Shows the slice-view loading overlay (spinner + label). Lazily builds the
     * overlay node on first call, then re-attaches it to the workspace whenever
     * {@link #hideSliceInitOverlay()} previously removed it. Safe to call multiple
     * times in a row.
     *
     * <p>The overlay is added at the workspace level, on top of the whole project area.
     */
    private void showSliceInitOverlay() {
        if (sliceInitOverlay == null) {
            javafx.scene.control.ProgressIndicator spinner = new javafx.scene.control.ProgressIndicator();
            spinner.setMaxSize(48, 48);
            javafx.scene.control.Label label = new javafx.scene.control.Label("Initialising slice view…");
            label.setStyle("-fx-text-fill: white; -fx-font-size: 14px;");
            javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(12, spinner, label);
            content.setAlignment(javafx.geometry.Pos.CENTER);
            sliceInitOverlay = new javafx.scene.layout.StackPane(content);
            // Semi-transparent backdrop so the scene underneath remains faintly visible
            sliceInitOverlay.setStyle("-fx-background-color: rgba(30, 30, 30, 0.45);");
        }
        // The overlay is built once and only re-added when absent, so repeated shows never stack
        // duplicate children. toFront keeps it above nodes added since.
        if (!getChildren().contains(sliceInitOverlay)) {
            getChildren().add(sliceInitOverlay);
        }
        sliceInitOverlay.toFront();

        // Hard cap: tear the overlay down after 15 s regardless, so the spinner can
        // never hang around indefinitely. Each call restarts the cap.
        if (sliceOverlayHardCap != null) sliceOverlayHardCap.stop();
        // A new timer replaces the old one on every show, so the 15 s are counted from the most
        // recent show call.
        sliceOverlayHardCap = new PauseTransition(javafx.util.Duration.seconds(15));
        sliceOverlayHardCap.setOnFinished(e -> hideSliceInitOverlay());
        sliceOverlayHardCap.play();
    }

    /**
     * Delay of each idle probe armed by {@link #hideSliceInitOverlayWhenIdle()}.
     */
    private static final double SLICE_OVERLAY_IDLE_PROBE_MS = 200;

    /**
     * How late a probe may fire and still count as idle; a later probe means the
     * FX thread was busy, so another probe is armed.
     */
    private static final double SLICE_OVERLAY_IDLE_LATENESS_MS = 150;

    /**
     * Removes the slice-view loading overlay once the FX thread is idle: a probe is
     * armed and, if it fires roughly on time, the overlay is hidden; if it fires well
     * late, another probe is armed. The hard cap in {@link #showSliceInitOverlay()}
     * still bounds the wait. Does nothing when the overlay isn't showing.
     */
    private void hideSliceInitOverlayWhenIdle() {
        // Nothing is armed when the overlay was never built or has already been removed, so late
        // callers cannot bring back an idle chain.
        if (sliceInitOverlay == null || !getChildren().contains(sliceInitOverlay)) return;
        if (sliceOverlayIdleCheck != null) sliceOverlayIdleCheck.stop();
        // Arm time, so the probe can measure how late it fired
        final long armedAt = System.nanoTime();
        sliceOverlayIdleCheck = new PauseTransition(javafx.util.Duration.millis(SLICE_OVERLAY_IDLE_PROBE_MS));
        sliceOverlayIdleCheck.setOnFinished(e -> {
            // This is the time elapsed since arming, minus the nominal probe delay. For example, a
            // probe armed at 0 that fires at 420 ms is 220 ms late. That is at least 150 ms, so
            // another probe is armed. A probe that fires at 260 ms is 60 ms late and hides the
            // overlay.
            final double latenessMs = (System.nanoTime() - armedAt) / 1_000_000.0 - SLICE_OVERLAY_IDLE_PROBE_MS;
            if (latenessMs < SLICE_OVERLAY_IDLE_LATENESS_MS) {
                // Fired on time: hide now.
                hideSliceInitOverlay();
            } else {
                // Fired well late: check again.
                hideSliceInitOverlayWhenIdle();
            }
        });
        sliceOverlayIdleCheck.play();
    }

    /** Removes the slice-view loading overlay. Idempotent. */
    private void hideSliceInitOverlay() {
        // Both timers are stopped and cleared before the node is removed. A stale idle probe or
        // hard cap therefore cannot fire after a later show and tear down the new overlay early.
        if (sliceOverlayIdleCheck != null) { sliceOverlayIdleCheck.stop(); sliceOverlayIdleCheck = null; }
        if (sliceOverlayHardCap != null) { sliceOverlayHardCap.stop(); sliceOverlayHardCap = null; }
        if (sliceInitOverlay != null) getChildren().remove(sliceInitOverlay);
    }

    /**
     * Closes the groups widget view.
     */
    private void closeGroupsWidgetView() {
        CloseGroupsAction closeGroupsAction = actionsRegistry.getAction(CloseGroupsAction.class);
        closeGroupsAction.performAction();
    }

    /**
     * Repositions the main viewer and Slice View toolbars when entering or exiting Slice View mode.
     * In Slice View, the MainViewer shifts right to make room for the left inspector area.
     *
     * @param mode The new ViewMode
     */
    private void toggleInspectorLayout(ViewMode mode) {
        if (mainViewer == null || sliceViewToolbarContainer == null) return;

        double viewToolbarLeftOffset = 10.0;
        // The 260 px inspector offsets the viewer, and the toolbars sit 10 px beyond it at 270 px.
        double SLICE_INSPECTOR_WIDTH = 260;
        double sliceInspectorLeftOffset = viewToolbarLeftOffset + SLICE_INSPECTOR_WIDTH;

        switch (mode) {
            case NORMAL:
                // Restore original positions
                AnchorPane.setLeftAnchor(mainViewer, 0.0);
                AnchorPane.setLeftAnchor(sliceViewToolbarContainer, viewToolbarLeftOffset);
                AnchorPane.setLeftAnchor(sliceActionToolbarContainer, viewToolbarLeftOffset);
                break;
            case SLICE:
                // Position mainViewer with inspector width on the left
                AnchorPane.setLeftAnchor(mainViewer, SLICE_INSPECTOR_WIDTH);
                // Toolbars sit right of the inspector
                AnchorPane.setLeftAnchor(sliceViewToolbarContainer, sliceInspectorLeftOffset);
                AnchorPane.setLeftAnchor(sliceActionToolbarContainer, sliceInspectorLeftOffset);
                break;
        }
    }

    /**
     * Shows/Hides the ViewToolbar or slice toolbar based on view mode.
     * In Slice View, the slice toolbar is shown in the viewerLayer anchor area.
     *
     * @param viewMode The new view mode
     */
    private void toggleViewToolbarVisibility(ViewMode viewMode) {
        boolean isSliceMode = viewMode == ViewMode.SLICE;
        viewToolbarContainer.setVisible(!isSliceMode);
        sliceViewToolbarContainer.setVisible(isSliceMode);
        sliceActionToolbarContainer.setVisible(isSliceMode);
    }

    /**
     * Toggles the visibility of Input Filter EQ area in the divider.
     *
     * @param visible
     */
    private void toggleFilterEqPanelVisibility(boolean visible) {
        int dividerIndex = UIModel.SplitPanes.FILTER_EQ.getIndex();
        final CollapsibleSplitPane.CollapsibleDivider divider = (CollapsibleSplitPane.CollapsibleDivider) visualAreaSplitPane.getDividers().get(dividerIndex);
        DoubleProperty property = divider.positionProperty();
        if (visible) {
            filterEQPanel.setCollapsed(false);  // display the Filter EQ content
            divider.setCollapsed(false);        // display the divider handle
            animateTransition(property, filterEqDividerPosition, event -> revealPendingInputFilterEq());
        } else {
            rememberFilterEqDividerPosition();  // remember how high the user had it
            double target = 1;
            animateTransition(property, target, new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // complete the animation, actually hides the panel
                    filterEQPanel.setCollapsed(true);
                    // collapses the divider handle
                    divider.setCollapsed(true);
                }
            });
        }
    }

    /**
     * Adjusts the view when Filter EQ panel is opened or closed.
     *
     * @param visible to adjust the panel in the divider
     */
    private void displayFilterEQ(boolean visible) {
        // important to support transitions
        mainViewer.getModel().setAnimatedTransition(true);
        toggleFilterEqPanelVisibility(visible);
        mainViewer.getModel().setAnimatedTransition(false);
    }

    // --- Input filter EQ panel (per selected array, follows the selection) --------------------

    /**
     * Swaps the input filter EQ pane to correspond to {@code setup} (i.e. follow the selected array).
     * {@code null} closes the panel.
     *
     * <p>If an editor is already showing in the panel, the new one replaces it in place and fades in.
     * Otherwise the panel opens and the new editor is attached and faded in once the divider
     * animation settles.
     */
    private void showInputFilterEq(SpeakerSetup setup) {
        if (setup == null) {
            hideInputFilterEq();
            return;
        }
        // alreadyOpen must be read before disposeInputFilterEqPane, which removes the pane from
        // the panel and nulls the field. Reading it afterwards would always give false.
        boolean alreadyOpen = inputFilterEqPane != null && filterEQPanel.getChildren().contains(inputFilterEqPane);
        // The scroll offset is taken from the old pane before it is disposed, so a rebuild for the
        // same or another array keeps the horizontal scroll position.
        double previousScroll = inputFilterEqPane != null ? inputFilterEqPane.getHScrollValue() : 0.0;
        disposeInputFilterEqPane();              // tear down the old pane before building the new one
        buildInputFilterEqPane(setup);
        if (alreadyOpen) {
            attachAndRevealInputFilterEq(previousScroll);   // panel already open: swap the pane in place
        } else {
            // When the panel is closed, the pane is only built here. It is attached in
            // revealPendingInputFilterEq once the divider animation finishes. Adding FILTER_EQ to
            // the visible panes triggers displayFilterEQ(true) through visiblePanesListener.
            pendingFilterEqSetup = setup;        // opens closed: reveal once the divider animation lands
            pendingFilterEqScroll = previousScroll;
            uiModel.getVisiblePanes().add(UIModel.SplitPanes.FILTER_EQ);   // open the panel
        }
    }

    /**
     * Notes the divider position the user has chosen, for the next open in this session and - via
     * {@link ConfigWriterService} - the next session. Collapsed positions (the close gesture) are never
     * stored, or closing the panel would reopen effectively shut next time.
     */
    private void rememberFilterEqDividerPosition() {
        int dividerIndex = UIModel.SplitPanes.FILTER_EQ.getIndex();
        double position = ((CollapsibleSplitPane.CollapsibleDivider) visualAreaSplitPane.getDividers().get(dividerIndex))
                .positionProperty().get();
        // Positions at 0 or at the 0.98 collapse threshold or above are never stored. This matches
        // sanitisedFilterEqDividerPosition, so a panel closed by dragging reopens at the last
        // usable height.
        if (position <= 0.0 || position >= FILTER_EQ_DIVIDER_COLLAPSED_THRESHOLD) return;
        filterEqDividerPosition = position;
        configWriterService.setFilterEqDividerPosition(position);
    }

    /**
     * A stored divider position at either collapsed end (0 or the threshold) would make the panel
     * open effectively shut, so such values reset to the default.
     *
     * @return the position when usable, else {@link #FILTER_EQ_DEFAULT_DIVIDER_POSITION}
     */
    private static double sanitisedFilterEqDividerPosition(double stored) {
        // For example, 0.98 or 0.0 resets to 0.5, while 0.63 is kept.
        boolean usable = stored > 0.0 && stored < FILTER_EQ_DIVIDER_COLLAPSED_THRESHOLD;
        return usable ? stored : FILTER_EQ_DEFAULT_DIVIDER_POSITION;
    }

    /** Attaches the pending (freshly built) editor and fades it in, if it is still the current target. */
    private void revealPendingInputFilterEq() {
        SpeakerSetup setup = pendingFilterEqSetup;
        pendingFilterEqSetup = null;
        // The target may have changed, or the editor may have been disposed, while the divider was
        // animating. Revealing only when the pending setup is still the current target prevents a
        // stale editor from appearing.
        if (setup == null || inputFilterEqPane == null || uiModel.filterEqTargetProperty().get() != setup) return;
        attachAndRevealInputFilterEq(pendingFilterEqScroll);
    }

    /** Attaches the built editor to the panel and fades it in. */
    private void attachAndRevealInputFilterEq(double scrollToRestore) {
        filterEQPanel.getChildren().setAll(inputFilterEqPane);
        revealInputFilterEq(scrollToRestore);
    }

    /** Fades the pane out, then dismisses the panel (dispose + close). */
    private void hideInputFilterEq() {
        pendingFilterEqSetup = null;
        // If the pane was never attached (still pending, or absent), there is nothing to fade, so
        // it is disposed and the panel is closed immediately.
        if (inputFilterEqPane == null || !filterEQPanel.getChildren().contains(inputFilterEqPane)) {
            disposeInputFilterEqPane();
            uiModel.getVisiblePanes().remove(UIModel.SplitPanes.FILTER_EQ);
            return;
        }
        FadeTransition fadeOut = new FadeTransition(FILTER_EQ_FADE_DURATION, inputFilterEqPane);
        fadeOut.setToValue(0.0);
        // Disposal waits for the fade to finish. If a new target arrives during the fade,
        // showInputFilterEq disposes first, and this handler then disposes whatever pane is
        // current at that point.
        fadeOut.setOnFinished(e -> {
            disposeInputFilterEqPane();
            uiModel.getVisiblePanes().remove(UIModel.SplitPanes.FILTER_EQ);
        });
        fadeOut.play();
    }

    /**
     * Builds the input filter EQ pane for {@code setup} and wires its close
     * callback. The caller attaches it to the panel.
     */
    private void buildInputFilterEqPane(SpeakerSetup setup) {
        inputFilterEqPane = injector.getInstance(InputFilterEqPane.class);
        inputFilterEqPane.initialize(setup);
        inputFilterEqPane.setOpacity(0.0);  // revealed by fading in once attached
        inputFilterEqPane.setOnCloseRequest(() -> uiModel.filterEqTargetProperty().set(null));
        watchForInputEqBankSwap(setup);
    }

    /**
     * Follows the open editor's source array: when its {@code inputFilterSet} is replaced and the
     * editor no longer shows the current bank, rebuilds the open editor onto the fresh bank.
     * Deferred to the FX thread; the current-bank check prevents rebuild loops.
     */
    private void watchForInputEqBankSwap(SpeakerSetup setup) {
        inputEqBankSwapTarget = setup;
        inputEqBankSwapListener = args -> {
            if (!"inputFilterSet".equals(args.getPropertyName())) return;
            // A replacement is ignored while the editor still shows the current bank. Since a
            // rebuild produces an editor showing the current bank, this stops repeated rebuilds.
            if (inputFilterEqPane == null || inputFilterEqPane.isShowingCurrentBank()) return;
            Platform.runLater(() -> {
                // The conditions are re-checked on the FX thread because the editor or the target
                // may have changed between the event and this run.
                if (inputFilterEqPane != null && !inputFilterEqPane.isShowingCurrentBank()
                        && uiModel.filterEqTargetProperty().get() == setup) {
                    LOGGER.debug("[Voicing] Input EQ bank replaced for '{}'; rebuilding the open editor",
                            setup.getName());
                    showInputFilterEq(setup);
                }
            });
        };
        setup.addEntityChangedListener(inputEqBankSwapListener);
    }

    /**
     * The listener is removed from the setup it was added to, not from the new target, so a
     * rebuild for a different array leaves no listener behind on the old one.
     */
    private void stopWatchingForInputEqBankSwap() {
        if (inputEqBankSwapListener != null && inputEqBankSwapTarget != null) {
            inputEqBankSwapTarget.removeEntityChangedListener(inputEqBankSwapListener);
        }
        inputEqBankSwapListener = null;
        inputEqBankSwapTarget = null;
    }

    /** On the next pulse, pins the pane's controls height, restores its scroll offset, then fades it in. */
    private void revealInputFilterEq(double scrollToRestore) {
        // The work is deferred to the next pulse so the freshly attached pane has been laid out
        // before its controls height is pinned and its scroll is restored. The null check is
        // repeated inside because the pane may be disposed before then.
        if (inputFilterEqPane == null) return;
        Platform.runLater(() -> {
            if (inputFilterEqPane == null) return;
            inputFilterEqPane.pinControlsHeight();
            inputFilterEqPane.setHScrollValue(scrollToRestore);
            FadeTransition fadeIn = new FadeTransition(FILTER_EQ_FADE_DURATION, inputFilterEqPane);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.play();
        });
    }

    /**
     * Rebuilds any open editor for the same target, scroll preserved - for mid-session display
     * changes that are not array switches.
     */
    private void rebuildOpenInputFilterEq(String why) {
        SpeakerSetup openTarget = uiModel.filterEqTargetProperty().get();
        if (openTarget == null) return;
        LOGGER.debug("[Input EQ] {}; rebuilding the open editor for '{}'", why, openTarget.getName());
        showInputFilterEq(openTarget);
    }

    private void disposeInputFilterEqPane() {
        stopWatchingForInputEqBankSwap();
        if (inputFilterEqPane != null) {
            inputFilterEqPane.dispose();
            filterEQPanel.getChildren().remove(inputFilterEqPane);
            inputFilterEqPane = null;
        }
    }

    // ─── Solve Callbacks (wired from D4OptimisationPanel) ──────────────────────

    /** Sets the solve-in-progress flag on the given speaker setup, the one selected when the solve was locked. */
    private void setAllSolvesLocked(SpeakerSetup setup, boolean locked) {
        if (setup == null) return;
        setup.setSolveInProgress(locked);
    }

    /** Trigger Solve Splay via the splay solve service. */
    private void triggerSolveSplay(D4SliceModel model, Runnable onComplete) {
        splaySolveService.solveSplay(d4OptimisationPanel.getSelectedSetup(), model, onComplete);
    }

    /** Trigger Solve EQ: Acoustic only after preparing a fresh line-array snapshot. */
    private void triggerSolveEq(D4SliceModel model, Runnable onComplete) {
        // With no selected setup, the solve is skipped but completion still runs, so the caller
        // unlocks.
        SpeakerSetup setup = d4OptimisationPanel.getSelectedSetup();
        if (setup == null) {
            onComplete.run();
            return;
        }
        D4LineArrayInput inLineArray = lineArrayInputFactory.build(setup, model);
        runSolveAcoustic(model, setup, inLineArray, onComplete,
                "Solving EQ...", "EQ solved", "EQ solve failed");
    }

    /**
     * Combined solve: splay first, then acoustic. If the splay is locked, falls
     * through to a bare acoustic solve.
     *
     * The {@code lineArrayInput} handed to Acoustic is rebuilt from the model
     * state <em>after</em> the splay result has been applied, inside the splay's
     * {@code onComplete} callback.
     */
    private void triggerSolveAll(D4SliceModel model, Runnable onComplete) {
        SpeakerSetup setup = d4OptimisationPanel.getSelectedSetup();
        if (setup == null) { onComplete.run(); return; }
        // If the splay is locked, the splay stage is skipped and a single acoustic solve runs.
        if (setup.isSplayLocked()) {
            D4LineArrayInput inLineArray = lineArrayInputFactory.build(setup, model);
            runSolveAcoustic(model, setup, inLineArray, onComplete,
                    "Solving EQ...", "Solve complete", "Solve failed");
            return;
        }
        statusBarUIService.publishMessage("Solving Splay...");
        double rolloff = setup.getSplayRolloff();
        // This input reflects the setup before the splay. The acoustic stage uses a second input
        // built after the splay result is applied.
        D4LineArrayInput inLineArray1 = lineArrayInputFactory.build(setup, model);
        // A one-element holder lets the completion callback read the task that solveSplay returns.
        // The lambda is created before the assignment, so it cannot capture the task directly.
        D4SolveSplayTask[] splayHolder = new D4SolveSplayTask[1];
        splayHolder[0] = sliceCmdService.solveSplay(model, setup, inLineArray1, rolloff, () -> {
            // Splay succeeded → surgical apply + rebuild from new state + acoustic chain
            D4SolveSplayTask splayCompleted = splayHolder[0];
            SplayResults results = splayCompleted.getSplayResults();
            // A result without pin indices is treated as a failure. onComplete still runs, so the
            // solves unlock.
            if (results == null || results.getPinIndices() == null) {
                statusBarUIService.publishMessageWithTimeout("Solve failed");
                DialogUtils.showAlert(Alert.AlertType.ERROR, "Solve All", "Splay returned no result");
                onComplete.run();
                return;
            }
            // Any warning from applying the splay does not stop the chain. It is passed on and
            // replaces the success message at the end.
            String splayWarning = splaySolveService.applySplayResultSurgical(setup, splayCompleted);
            D4LineArrayInput inLineArray2 = lineArrayInputFactory.build(setup, model);
            runSolveAcoustic(model, setup, inLineArray2, onComplete,
                    "Solving EQ...", "Solve complete", "Solve failed", splayWarning);
        }, ex -> {
            try {
                statusBarUIService.publishMessageWithTimeout("Solve failed");
                String msg = (ex != null) ? ex.getMessage() : "Unknown error";
                DialogUtils.showAlert(Alert.AlertType.ERROR, "Solve All failed (splay)", msg);
            } finally {
                onComplete.run();
            }
        });
    }

    /**
     * Shared helper for chains that end with an Acoustic solve.
     */
    private void runSolveAcoustic(D4SliceModel model, SpeakerSetup setup,
                                   D4LineArrayInput lineArrayInput,
                                   Runnable onComplete,
                                   String runningMessage,
                                   String successMessage,
                                   String failureMessage) {
        runSolveAcoustic(model, setup, lineArrayInput, onComplete,
                runningMessage, successMessage, failureMessage, null);
    }

    /**
     * Shared helper for chains that end with an Acoustic solve.
     *
     * @param completionWarning optional non-fatal warning produced by an upstream
     *                          stage (e.g. surgical splay). When non-null the
     *                          chain completes via {@code publishWarningWithTimeout}
     *                          instead of the success message. The auto-save
     *                          snapshot is still created.
     */
    private void runSolveAcoustic(D4SliceModel model, SpeakerSetup setup,
                                   D4LineArrayInput lineArrayInput,
                                   Runnable onComplete,
                                   String runningMessage,
                                   String successMessage,
                                   String failureMessage,
                                   String completionWarning) {
        D4SolveSliceTask[] taskHolder = new D4SolveSliceTask[1];
        statusBarUIService.publishMessage(runningMessage);
        taskHolder[0] = sliceCmdService.solveAcoustic(model, setup, lineArrayInput, () -> {
            try {
                D4SolveSliceTask task = taskHolder[0];
                // The EQ optimiser state is copied before voicing and normalisation change the
                // setup, so the auto-saved snapshot records the solver's output.
                D4EqOptimiserModel eqSnapshot = new D4EqOptimiserModel(model.getEqOptimiser());
                // AMP stack export path only applies to MLA2 arrays
                boolean mla2 = SystemId.SystemFamilyId.MLA2.getLibraryIds().contains(setup.getLibraryId());
                String ampStackPath = mla2 ? task.getAmpStackExportFilePath() : null;
                // Grab the D3OptimExport XML before applying voicing (needed for headroom delta)
                String d3OptimXml = task.getD3OptimExportXml();
                // Apply voicing filter sets to the new pair
                inputVoicingService.applyVoicingToPair(setup);
                // Headroom normalisation after the solve, when enabled
                if (model.getEqOptimiser().isNormaliseHeadroom()) {
                    try {
                        Optional<HeadroomNormalisationService.NormalisationResult> normalisation = headroomNormalisationService.normalise(setup);
                        if (normalisation.isPresent()) {
                            // Apply the same delta to the D3OptimExport XML so the export
                            // carries the normalised levels.
                            d3OptimXml = headroomNormalisationService.applyDeltaToD3OptimExport(
                                    d3OptimXml, normalisation.get().deltaDb());
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Headroom normalisation failed after solve for array '{}'",
                                setup.getName(), e);
                    }
                }
                sliceCmdService.addOrOverwriteAutoSavedSnapshot(setup, task.getOutLineArray(),
                        ampStackPath, d3OptimXml, eqSnapshot, model.getAcoustic2D(), model);
                if (completionWarning == null) {
                    statusBarUIService.publishMessageWithTimeout(successMessage);
                } else {
                    statusBarUIService.publishWarningWithTimeout(completionWarning);
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to create auto-saved snapshot after solve", e);
            } finally {
                onComplete.run();
            }
        }, ex -> {
            try {
                statusBarUIService.publishMessageWithTimeout(failureMessage);
                // Solve failed: mark the acoustic 2D data dirty
                model.getAcoustic2D().markDirty();
                String msg = (ex != null) ? ex.getMessage() : "Unknown error";
                DialogUtils.showAlert(Alert.AlertType.ERROR, "Solve Failed", msg);
            } finally {
                onComplete.run();
            }
        });
    }

    /**
     * Shows or hides the warning icon next to the status message and starts/stops a brief
     * flash. The icon stays while the warning is pending; the flash confirms a new event
     * has just been raised.
     */
    private void updateStatusWarning(boolean warning) {
        // Any running flash is stopped and the pseudo-class is cleared first, so a new warning
        // restarts the flash from the beginning and a cleared warning never stays highlighted.
        if (statusWarningFlash != null) {
            statusWarningFlash.stop();
        }
        messageLabel.pseudoClassStateChanged(STATUS_WARNING_FLASH_PSEUDO_CLASS, false);
        messageLabel.setGraphic(warning ? statusWarningGlyph : null);
        if (!warning) {
            return;
        }
        // On-off-on-off-on-off for ~1.25 s
        statusWarningFlash = new Timeline(
                new KeyFrame(Duration.ZERO,       e -> messageLabel.pseudoClassStateChanged(STATUS_WARNING_FLASH_PSEUDO_CLASS, true)),
                new KeyFrame(Duration.millis(250), e -> messageLabel.pseudoClassStateChanged(STATUS_WARNING_FLASH_PSEUDO_CLASS, false)),
                new KeyFrame(Duration.millis(500), e -> messageLabel.pseudoClassStateChanged(STATUS_WARNING_FLASH_PSEUDO_CLASS, true)),
                new KeyFrame(Duration.millis(750), e -> messageLabel.pseudoClassStateChanged(STATUS_WARNING_FLASH_PSEUDO_CLASS, false)),
                new KeyFrame(Duration.millis(1000),e -> messageLabel.pseudoClassStateChanged(STATUS_WARNING_FLASH_PSEUDO_CLASS, true)),
                new KeyFrame(Duration.millis(1250),e -> messageLabel.pseudoClassStateChanged(STATUS_WARNING_FLASH_PSEUDO_CLASS, false))
        );
        statusWarningFlash.play();
    }

    /**
     * This class handles when user properties change.
     */
    private class UserConfigChangeHandler {

        private boolean batchUpdateMode;
        private boolean splDirty;
        private boolean refreshSpl;
        private boolean invalidateSpeakersData;
        private boolean invalidateReceiverPoints;

        /**
         * The flags are only consumed and reset when batch mode is off. While batch mode is on,
         * they keep accumulating, so several property changes collapse into one invalidation when
         * the mode is switched off.
         */
        private void triggerBatchActions() {
            if (!batchUpdateMode) {
                LOGGER.debug(String.format(
                        "Triggering actions based on User Property state changes: " +
                                "splDirty=%s, refreshSpl=%s, invalidateSpeakersData=%s, batchUpdateMode=%s",
                        splDirty, refreshSpl, invalidateSpeakersData, batchUpdateMode));
                if (splDirty) {
                    uiModel.getIndicators().setSplDirty(true);
                }
                if (invalidateReceiverPoints) {
                    splService.invalidateReceiverPoints();
                }
                if (invalidateSpeakersData) {
                    splService.invalidateSpeakerData();
                }
                splDirty = false;
                refreshSpl = false;
                invalidateReceiverPoints = false;
                invalidateSpeakersData = false;
            }
        }

        /**
         * Each case falls through into the ones below it, so the flags accumulate: a resolution
         * change sets all four flags, a receiver-point display change sets refreshSpl and
         * splDirty, and "compute.acoustic.shaddows" sets only splDirty. Unknown property names set
         * nothing. The return value is splDirty, which may still be true from an earlier call made
         * while batch mode was on.
         */
        private boolean setBatchActionsToTrigger(String propertyName) {
            switch (propertyName) {
                // Most of these properties affect refreshing of the SPL rendering or
                // invalidation of SPL calculation data.
                case "linear.resolution":
                case "linear.resolution.spacing":
                case "base.patch.length":
                case "lod.change.rate":
                case "allow.fast.updates":
                    invalidateReceiverPoints = true;
                    invalidateSpeakersData = true;
                    // fall-through applies to these:
                case "show.receiver.points":
                case "spl.line.mode":
                case "spl.sum.ramp.end.freq":
                    refreshSpl = true;
                    // fall-through applies to these:
                case "compute.acoustic.shaddows":
                    splDirty = true;
                    break;
            }
            return splDirty;
        }

        void handleUserPropertyChanged(String propertyName, Object oldVal, Object newVal) {
            LOGGER.trace(String.format("Handling PropertyChangedEvent for %s - batchUpdateMode=%s",
                    propertyName, batchUpdateMode));
            // The bandwidth-in-Q preference only changes how the open EQ editor displays its bands:
            // rebuild the editor, nothing recalculates.
            if ("inputeq.bandwidth.in.q".equals(propertyName)) {
                if (!Objects.equals(oldVal, newVal)) {
                    rebuildOpenInputFilterEq("Bandwidth-in-Q preference changed");
                }
                return;
            }
            boolean triggerBatchActions = setBatchActionsToTrigger(propertyName);
            if (triggerBatchActions && !batchUpdateMode) {
                triggerBatchActions();
            }
        }

        /**
         * Leaving batch mode flushes whatever accumulated while it was on. Entering batch mode
         * does nothing else.
         */
        public void setBatchUpdateMode(Boolean batchUpdateMode) {
            this.batchUpdateMode = batchUpdateMode;
            if (!batchUpdateMode) {
                triggerBatchActions();
            }
        }
    }
}
