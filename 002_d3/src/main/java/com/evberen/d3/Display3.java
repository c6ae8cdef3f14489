package com.evberen.d3;

import com.gluonhq.ignite.guice.GuiceContext;
import com.evberen.common.javafx.components.menus.MacOsMenuUtils;
import com.evberen.common.javafx.components.splash.SplashScreen;
import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.common.sketchup.SketchupModule;
import com.evberen.common.sketchup.SketchupService;
import com.evberen.common.speaker.library.CommonSpeakerLibraryModule;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.ui.CommonUIModule;
import com.evberen.common.ui.utils.DialogFactoryService;
import com.evberen.common.utils.AppLocale;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.ShellUtils;
import com.evberen.common.utils.reporting.countly.CountlyEventName;
import com.evberen.common.utils.reporting.countly.CountlyLogger;
import com.evberen.d3.core.D3CoreModule;
import com.evberen.d3.core.config.ConfigWriterService;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.OptCoreLifecycleService;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.MatlabCacheCorruptedException;
import com.evberen.d3.core.optcore.exceptions.MatlabRuntimeMissingException;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.reporting.D3ReportingService;
import com.evberen.d3.core.updater.base.ModelUpdater;
import com.evberen.d3.core.updater.base.ModelUpdaterService;
import com.evberen.d3.core.updater.base.ModelUpdaterTaskService;
import com.evberen.d3.core.updater.parameters.HeadroomUpdater;
import com.evberen.d3.model.D3ModelModule;
import com.evberen.d3.ui.D3UIModule;
import com.evberen.d3.ui.base.D3UIBaseModule;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.components.colorchanger.D3ColorChanger;
import com.evberen.d3.ui.base.components.splmesh.SplMeshResolution;
import com.evberen.d3.ui.base.services.D3Install4JService;
import com.evberen.d3.ui.base.services.ProjectUIService;
import com.evberen.d3.ui.base.services.ShortcutService;
import com.evberen.d3.ui.base.services.slice.TFMatrixService;
import com.evberen.d3.ui.base.updater.parameters.ProjectDirtyUpdater;
import com.evberen.d3.ui.base.updater.parameters.SPLAvailableUpdater;
import com.evberen.d3.ui.base.updater.parameters.SPLControlsDisabledUpdater;
import com.evberen.d3.ui.base.updater.spl.SplCalculationStateModel;
import com.evberen.d3.ui.mainwindow.MainWindow;
import com.evberen.d3.utils.ResourceWrapper;
import com.evberen.d3calc.compute.PressureCalculator;
import com.evberen.d3calc.compute.PressureCalculatorException;
import com.evberen.d3calc.concurrent.D3CalcThreadPoolExecutor;
import com.sun.prism.GraphicsPipeline;

import fr.brouillard.oss.cssfx.CSSFX;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;

import org.controlsfx.glyphfont.GlyphFontRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX entry point: builds the Guice context in init(), shows a splash screen while a background
 * task loads native libraries, configuration and the MATLAB Runtime, then builds the main window
 * on the FX thread. A quit requested during start-up is held back until a safe point between
 * native MATLAB calls.
 */
public class Display3 extends Application {
    private static final Logger LOGGER = LoggerFactory.getLogger(Display3.class);

    private static final int SPLASH_WIDTH = 480;

    private static final int SPLASH_HEIGHT = 270;

    private D3UIBaseModule d3UIBaseModule = new D3UIBaseModule();
    /**
     * The module list is supplied lazily and is only read by context.init() in init(). The same
     * d3UIBaseModule instance is kept in a field so that showMainStage() can hand it the host
     * services and the stage after the injector exists.
     */
    private GuiceContext context = new GuiceContext(this, () -> Arrays
            .asList(new D3ModelModule(), new D3CoreModule(), d3UIBaseModule, new D3UIModule(), new CommonUIModule(), new CommonSpeakerLibraryModule(), new SketchupModule()));

    @Inject
    private FXMLLoader fxmlLoader;

    @Inject
    private MacOsMenuUtils macosMenuUtils;

    private D3AppConfig d3AppConfig;

    private D3UserConfig d3UserConfig;

    private D3Install4JService installerService;

    private CommandLineProcessor commandLineProcessor;

    private D3ColorChanger colorChanger;

    private UserConfigChangeHandler userConfigChangeHandler = new UserConfigChangeHandler();
    /**
     * Holding the listener in a field keeps one instance, so stop() can remove the same object
     * that start-up registered.
     */
    private PropertyChangeListener userConfigListener = (evt) -> userConfigChangeHandler.handleUserPropertyChanged(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());

    private boolean underTesting;
    /**
     * Written by the start-up thread and read on the FX thread, hence volatile. Once set,
     * showMainStage() does nothing and later failures show no second dialog.
     */
    private volatile boolean startupAborted;

    /**
     * Recovery advice shown when the MATLAB Runtime cannot be started or is missing.
     */
    private static final String REINSTALL_ADVICE =
            "Please run the Display 3 installer again with the option \"Force MATLAB Runtime installation\" enabled, "
                    + "then start Display 3.";

    /**
     * Set once Display 3 starts shutting down, so the macOS quit handler (set up in {@link #installMacOsQuitHandler()})
     * ignores any further quit requests while one is in flight.
     */
    private final AtomicBoolean quitInProgress = new AtomicBoolean();

    /** True once the main window is being built. A quit requested before this point is deferred (see below). */
    private volatile boolean mainWindowShown;

    /**
     * Set when the user requests quit (e.g. ⌘Q) before the main window has been built. Start-up then stops at the
     * next safe point and {@link #showMainStage()} exits instead of building the window, so the process does not
     * exit while the MATLAB Runtime is mid-call.
     */
    private volatile boolean quitRequestedDuringStartup;

    /** Updates the splash screen's status line during start-up. */
    private volatile Consumer<String> splashMessage;

    @Override
    public void init() throws Exception {
        super.init();
        // Injection into this Application happens here, so fxmlLoader and macosMenuUtils are null
        // before init() has run.
        context.init();
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Set before anything else, so failures on any thread during start-up reach the launcher's
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(D3Launcher.exceptionHandler);

        D3ReportingService.initialize();
        D3ReportingService.startSession();

        // Installed before the graphics check and the splash screen, so a ⌘Q while the splash is
        // up is caught and deferred instead of ending the process.
        installMacOsQuitHandler();

        // Check the graphics pipeline before proceeding
        boolean graphicsAvailable = checkGraphicsPipelineAvailable();

        if (!graphicsAvailable) {
            showGraphicsInitializationError(primaryStage);
            // No splash screen and no background task are started, so nothing is left for stop()
            // to tear down apart from the services it fetches from the context.
            return; // Exit early if graphics pipeline is not available
        }

        // Runs on its own thread, not the FX thread. Its message and progress feed the splash
        // screen, and the splash's completion callback decides between showMainStage() and the
        // failure path.
        Task<ObservableList<String>> initTask = new Task<ObservableList<String>>() {
            {
                // Lets the quit handler post a status line to the splash screen:
                splashMessage = (newMessage) -> {
                    // updateMessage() may be called from any thread, which is why the quit handler
                    // can use this consumer while the task is running.
                    updateMessage(newMessage);
                };
            }

            @Override
            protected ObservableList<String> call() throws Exception {
                // Progress goes 1, 2, 3, 5, 6 out of 6. Step 4 is never reported, so the bar jumps
                // from 50% to about 83% when the MATLAB Runtime starts.
                int numTasks = 6;
                try {
                    // SketchUpCommonPreferences is loaded before SketchUpAPI, and both before
                    // jnisketchup. If either library is not on java.library.path, a file named
                    // "SketchUpAPI" in the working directory is loaded by its absolute path
                    // instead. If that fails too, the exception fails the task.
                    System.loadLibrary("SketchUpCommonPreferences");
                    System.loadLibrary("SketchUpAPI");
                } catch (Throwable e) { // fall back to the SketchUpAPI file in the working directory
                    File sketchupAPIFile = new File("SketchUpAPI");
                    System.load(sketchupAPIFile.getCanonicalPath());
                }
                System.loadLibrary("jnisketchup");

                printStartupInfo();
                // The glyph font is registered here, ahead of the main window, whose icons depend
                // on it.
                loadFonts();

                LOGGER.info("Initializing modules...");
                updateMessage("Initializing modules...");
                updateProgress(1, numTasks);
                LOGGER.info("Initializing modules completed.");

                installerService = context.getInstance(D3Install4JService.class);

                updateMessage("Initializing configuration...");
                updateProgress(2, numTasks);
                LOGGER.info("Initializing configuration...");
                d3AppConfig = context.getInstance(D3AppConfig.class);
                LOGGER.debug("D3 App config: {}", d3AppConfig);
                d3UserConfig = context.getInstance(D3UserConfig.class);
                // These user settings are overwritten with the NORMAL values on every start, so
                // whatever was stored in the user configuration is replaced.
                d3UserConfig.setProperty("sketchup.import.face.limit", D3UserConfig.ImportFacelimit.NORMAL.name());
                LOGGER.debug("D3 User config: {}", d3UserConfig);
                d3UserConfig.setProperty("base.patch.length", String.valueOf(SplMeshResolution.NORMAL.getBasePatchLength()));
                d3UserConfig.setProperty("lod.change.rate", String.valueOf(SplMeshResolution.NORMAL.getLodChangeRate()));
                LOGGER.info("Initializing configuration completed.");

                LOGGER.info("Processing command-line switches...");
                commandLineProcessor = context.getInstance(CommandLineProcessor.class);
                // Must run before showMainStage(), which reads commandLineProcessor.getFile()
                // without a null check.
                commandLineProcessor.parse(getParameters());
                LOGGER.info("Processing command-line switches completed.");

                updateProgress(3, numTasks);


                // This is the second initialize/startSession pair, after the one in start().
                D3ReportingService.initialize();
                D3ReportingService.startSession();

                // Don't start the MATLAB Runtime or the PressureCalculator if the user quit during splash-screen
                // loading, so the process does not exit while native MATLAB code is on the stack.
                if (quitDuringStartup("starting the MATLAB Runtime")) return null;

                // When the OptCore is disabled, the MATLAB Runtime is skipped entirely and stop()
                // also skips shutdownCore().
                if (!d3AppConfig.optCoreDisabled()) {
                    OptCoreLifecycleService coreManager = context.getInstance(OptCoreLifecycleService.class);
                    updateMessage("Initializing MATLAB Runtime...");
                    updateProgress(5, numTasks);
                    try {
                        // initialise the runtime core
                        if (ShellUtils.isMacOS()) {
                            // On macOS the MATLAB cache is deleted before every runtime start, not
                            // only after a failure.
                            coreManager.deleteMatlabCache();
                        }
                        coreManager.startUpCore(D3Launcher.LOG_ROOT_DIR);
                        // The runtime call above has returned - a safe point to honour a quit requested meanwhile.
                        if (quitDuringStartup("the MATLAB runtime check")) return null;
                        OptCoreService optCoreService = context.getInstance(OptCoreService.class);
                        // Runs only after the quit check, so a quit that arrives while
                        // startUpCore() is running never leads to another runtime call.
                        optCoreService.verifyRuntimeData();

                    } catch (OptCoreException | MatlabCacheCorruptedException e) {
                        // The runtime or its cache is broken: clear the cache and restart, unless that was already
                        // tried, in which case quit with the reinstall advice.
                        LOGGER.error("Failed to start MATLAB Runtime", e);
                        // clearCacheForRestart() decides whether a restart is still allowed. A
                        // true result leads to a restart, and false means the restart already
                        // happened and the runtime still failed. In both branches startupAborted
                        // is set, and the task then keeps running into the PressureCalculator
                        // steps below.
                        if (coreManager.clearCacheForRestart(D3Launcher.LOG_ROOT_DIR)) {
                            restartAfterCacheClear(e);
                        } else {
                            showFatalStartupErrorAndExit(
                                    "MATLAB Runtime failed to start",
                                    "Display 3 cleared the MATLAB Runtime cache and restarted, and the runtime still failed.\n\n"
                                            + REINSTALL_ADVICE,
                                    e);
                        }

                    } catch (MatlabRuntimeMissingException e) {
                        // The MATLAB Runtime itself is not available - quit with the reinstall advice.
                        LOGGER.error("MATLAB Runtime not available — aborting startup", e);
                        // The dialog and exit are queued on the FX thread, and this task carries
                        // on past this point.
                        showFatalStartupErrorAndExit(e);
                    }
                }

                // This is the last safe point. Beyond it the calculator is started on the
                // calculation pool and the task completes.
                if (quitDuringStartup("initialising the PressureCalculator")) return null;
                // Must come after the configuration has loaded, because the pool task reads
                // fastGpuSpl() when it runs.
                initialisePressureCalculator(); // depends on the user config
                // This writes "enable.fast.gpu.spl", which is a different key from "fast.gpu.spl".
                // That key is the one read by the pressure calculator and watched by the change
                // handler.
                enableFastGpuSpl();

                // The listener is added only after the calculator has been started once, so the
                // start-up configuration writes above do not trigger a second
                // initialisePressureCalculator().
                d3UserConfig.addPropertyChangeListener(userConfigListener);

                updateMessage("Loading main window...");
                updateProgress(6, numTasks);

                // The list result is never used. Both the normal path and the quit paths return
                // null.
                return null;
            }
        };
        Image img = FxUtils.loadImage(Display3.class, "splash.jpg");
        SplashScreen screen = new SplashScreen(SPLASH_WIDTH,SPLASH_HEIGHT, img);
        screen.show(primaryStage, initTask, () -> {
            if (initTask.getState() == Worker.State.FAILED) {
                // A null result is not treated as a failure, so after an early quit return,
                // showMainStage() runs and exits there.
                abortStartupAfterInitFailure(initTask.getException());
            } else {
                showMainStage();
            }
        });

        // The task runs on a plain thread and not a daemon-marked pool, so the same
        // uncaught-exception handler is attached here too.
        Thread thread = new Thread(initTask);
        thread.setUncaughtExceptionHandler(D3Launcher.exceptionHandler);
        thread.start();
    }

    /**
     * Builds and shows the main window. Called once the start-up initialisation has finished.
     */
    private void showMainStage() {
        // Start-up was already aborted and an error dialog is being shown - don't build the window.
        if (startupAborted) {
            LOGGER.info("Skipping main window construction — startup was aborted.");
            return;
        }
        // From this point on, a ⌘Q is handled normally by the quit handler.
        mainWindowShown = true;
        // The user asked to quit during start-up; the MATLAB Runtime is no longer mid-call, so exit now.
        if (quitRequestedDuringStartup) {
            LOGGER.info("Quit requested during start-up; exiting now that the MATLAB Runtime is not mid-call.");
            Platform.exit();
            return;
        }
        Stage stage = new Stage(StageStyle.DECORATED);
        LOGGER.info("Loading main window...");

        d3UIBaseModule.setHostServices(getHostServices());
        // Must happen before any context lookup of UI services that need the stage or host
        // services.
        d3UIBaseModule.setStage(stage);

        stage.getIcons().add(FxUtils.loadImage(Display3.class, "d3_48x48.png"));
        stage.getIcons().add(FxUtils.loadImage(Display3.class, "d3_32x32.png"));
        stage.getIcons().add(FxUtils.loadImage(Display3.class, "d3_16x16.png"));

        ShortcutService shortcutService = context.getInstance(ShortcutService.class);
        shortcutService.initShortcuts();

        ActionsRegistry actionsRegistry = context.getInstance(ActionsRegistry.class);
        actionsRegistry.loadActions();

        ModelUpdaterService modelUpdaterService = context.getInstance(ModelUpdaterService.class);
        ModelUpdater modelUpdater1 = context.getInstance(ProjectDirtyUpdater.class);
        ModelUpdater modelUpdater2 = context.getInstance(TFMatrixService.class);
        ModelUpdater modelUpdater3 = context.getInstance(HeadroomUpdater.class);
        ModelUpdater modelUpdater4 = context.getInstance(SPLAvailableUpdater.class);
        ModelUpdater modelUpdater5 = context.getInstance(SPLControlsDisabledUpdater.class);
        ModelUpdater modelUpdater6 = context.getInstance(SplCalculationStateModel.class);
        // All six updaters are registered in a single call. TFMatrixService and
        // SplCalculationStateModel are obtained as ModelUpdater instances here.
        modelUpdaterService.registerModelUpdater(modelUpdater1, modelUpdater2, modelUpdater3, modelUpdater4, modelUpdater5, modelUpdater6);

        LOGGER.info("Constructing main window...");

        URL fxmlFileUrl = MainWindow.class.getResource("MainWindow.fxml");
        fxmlLoader.setLocation(fxmlFileUrl);
        ResourceBundle bundle = ResourceBundle.getBundle("com/martinaudio/d3/ui/mainwindow/MainWindow");
        fxmlLoader.setResources(new ResourceWrapper(bundle));
        Parent root = null;
        try {
            // If loading fails, root stays null and the setId call below throws a
            // NullPointerException.
            root = fxmlLoader.load();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        root.setId("sceneRoot");
        root.getStyleClass().add("root");
        stage.setMaximized(d3UserConfig.maximizeOnStartUp());
        double prefWidth = d3AppConfig.prefWindowWidth();
        double prefHeight = d3AppConfig.prefWindowHeight();
        Scene scene = new Scene(root, prefWidth, prefHeight, true, SceneAntialiasing.BALANCED);
        // The user-agent stylesheet is set application-wide after the scene is created and before
        // it is shown.
        loadGlobalCssFile();
        stage.setScene(scene);

        stage.setOnShown((windowEvent) -> installerService.checkForUpdate());
        // A cancelled closeProject() keeps the window open. On macOS the window also stays open
        // after a successful close, and the application exits only through the quit handler.
        stage.setOnCloseRequest((windowEvent) -> {
            ProjectUIService projectService = context.getInstance(ProjectUIService.class);
            if (!projectService.closeProject()) {
                windowEvent.consume();
                return;
            }
            if (ShellUtils.isMacOS()) {
                // On macOS closing the window does not exit the application.
                windowEvent.consume();
            } else {
                Platform.exit();
            }
        });

        LOGGER.info("Constructing main window completed.");

        stage.show();

        // handle any file specified on the command line
        ProjectUIService projectUIService = context.getInstance(ProjectUIService.class);
        File startUpFile = commandLineProcessor.getFile();
        // A file on the command line takes priority. A file-open request that arrived before this
        // point is used only when there is no command-line file.
        if (startUpFile == null) {
            // otherwise use a file whose open request arrived before the main window was shown
            startUpFile = StartupFileNotification.pollPendingFile();
        }
        if (startUpFile != null) {
            projectUIService.loadProject(startUpFile);
        }
        // Open files requested later, after closing the current project.
        StartupFileNotification.setHandler(incomingFile -> {
            if (projectUIService.closeProject()) {
                projectUIService.loadProject(incomingFile);
            }
        });

        // The controller exists only after fxmlLoader.load() has succeeded.
        MainWindow mainWindow = fxmlLoader.getController();
        mainWindow.updateWindowTitle();
        macosMenuUtils.installNativeMenuBar();
        macosMenuUtils.addModalBehaviour(stage);

        ISpeakerLibrary speakerLibrary = context.getInstance(ISpeakerLibrary.class);
        // In production a failed library initialisation is only logged. Other builds show a dialog
        // that asks for a restart.
        if (!speakerLibrary.initSpeakerLibrary()) {
            if (d3AppConfig.isProduction()) {
                LOGGER.error("Speaker library initialisaiton failed!");
            } else {
                DialogFactoryService dialogFactoryService = context.getInstance(DialogFactoryService.class);
                dialogFactoryService.showWarningDialog("Invalid Speaker Library Path",
                        "Please select the location of the Martin-Audio-Production-Data repository in Settings > Debug > Speaker Library,\n" +
                                "then RESTART the app!");
            }
        }

        // The development aids below are active only in non-production builds.
        if (!d3AppConfig.isProduction()) {
            // Enable CSS hot reload support:
            LOGGER.debug("Starting CSS files reloading support (CssFx)...");
            CSSFX.start();

            // Alt+C to show the color changer:
            KeyCodeCombination combination = new KeyCodeCombination(KeyCode.C, KeyCombination.ALT_DOWN);
            scene.getAccelerators().put(combination, (Runnable) () -> {
                if (colorChanger == null) {
                    colorChanger = new D3ColorChanger(stage, d3UserConfig);
                }
                colorChanger.show();
            });
        }
    }

    /**
     * Registers a macOS quit handler so that Cmd-Q and Dock > Quit go through
     * {@link ProjectUIService#closeProject()}, which prompts to save unsaved changes and can be cancelled.
     * The OS quit itself is always cancelled; the application exits through {@link Platform#exit()} instead.
     *
     * No-op on other platforms.
     */
    private void installMacOsQuitHandler() {
        // Only macOS has a platform quit handler here. Elsewhere, quitting goes through the window
        // close request.
        if (!ShellUtils.isMacOS()) {
            return;
        }
        try {
            // Without APP_QUIT_HANDLER support, the quit action skips closeProject() and no
            // deferral happens during start-up.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                LOGGER.warn("No macOS quit handler available; Dock > Quit will not shut down cleanly.");
                return;
            }
            // Runs on an AWT thread, not the FX thread, so project work is passed through
            // Platform.runLater().
            Desktop.getDesktop().setQuitHandler((QuitEvent event, QuitResponse response) -> {
                LOGGER.info("macOS quit requested.");

                // The main window doesn't exist yet: defer the quit until start-up reaches a safe point.
                if (!mainWindowShown) {
                    // The flag is set first and mainWindowShown is read again afterwards. This
                    // pairs with showMainStage(), which sets mainWindowShown before it reads the
                    // flag, so any interleaving is seen by at least one side.
                    quitRequestedDuringStartup = true;
                    // Check again, the main window may have been started meanwhile:
                    if (!mainWindowShown) {
                        LOGGER.info("Quit requested during start-up; quitting once the MATLAB Runtime is not mid-call.");
                        Consumer<String> message = splashMessage;
                        if (message != null) {
                            message.accept("Quit requested - please wait while Display 3 shuts down...");
                        }
                        // The OS quit is refused, and the process exits later through
                        // showMainStage() calling Platform.exit().
                        response.cancelQuit();
                        return;
                    }
                    // Fall through: the main window now exists. Proceed with the normal quit flow below.
                }

                // Ignore repeat quit requests while one is already in progress.
                if (!quitInProgress.compareAndSet(false, true)) {
                    LOGGER.info("A quit is already in progress; leaving it to complete.");
                    response.cancelQuit();
                    return;
                }
                // Close the project on the FX thread:
                try {
                    Platform.runLater(() -> {
                        boolean proceed;
                        try {
                            proceed = context.getInstance(ProjectUIService.class).closeProject();
                        } catch (RuntimeException e) {
                            LOGGER.error("Closing the project failed; leaving the application up.", e);
                            // The flag is reset so that a later quit request can try again.
                            quitInProgress.set(false);
                            return;
                        }
                        if (proceed) {
                            // closeProject was successful, no cancel by the user, exit proceeds.
                            Platform.exit();
                        } else {
                            // allow a later quit request
                            LOGGER.info("macOS quit cancelled by the user.");
                            quitInProgress.set(false);
                        }
                    });
                } catch (IllegalStateException e) {
                    /* ignore - FX Toolkit not running */
                    LOGGER.info("FX toolkit is unavailable; ignoring this quit request.");
                }

                // The application exits through Platform.exit() above, never through the OS quit.
                response.cancelQuit();
            });
            LOGGER.info("Registered the macOS quit handler.");
        } catch (Throwable t) {
            LOGGER.warn("Could not register the macOS quit handler: {}", t.toString());
        }
    }

    /**
     * During start-up the user can request quitting; the quit is honoured at these safe points so the native MATLAB
     * Runtime is never mid-call when the process exits.
     *
     * @param nextStep the step that would otherwise have run
     * @return true when start-up must stop here because the user asked to quit.
     */
    private boolean quitDuringStartup(String nextStep) {
        // Reading the volatile flag means the start-up thread sees a request set on the AWT
        // thread.
        if (quitRequestedDuringStartup) {
            LOGGER.info("Quit requested during start-up; stopping before {}.", nextStep);
            return true;
        }
        return false;
    }

    /**
     * Restarts Display 3 after the MATLAB Runtime cache was cleared, then exits this process. If the restart could
     * not be launched, shows a fatal error dialog asking the user to start Display 3 again.
     *
     * @param cause the failure that triggered the restart.
     */
    private void restartAfterCacheClear(Throwable cause) {
        // Set first, so the splash completion callback does not build the main window or show a
        // second dialog.
        startupAborted = true;
        LOGGER.info("Restarting Display 3 with a fresh MATLAB Runtime cache...");
        // The callback ends the reporting session before the new instance is started.
        boolean launcherRan = installerService.restartApplication(() -> {
            // End the reporting session before restarting:
            D3ReportingService.endSession();
            D3ReportingService.dispose();
        });
        // If the launcher did not run, the fatal dialog takes over and the exit status is 2.
        if (!launcherRan) {
            showFatalStartupErrorAndExit("MATLAB Runtime failed to start",
                    "Display 3 cleared the MATLAB Runtime cache but could not restart itself.\n\n"
                            + "Please start Display 3 again.",
                    cause);
            return;
        }
        // The launcher should have shut this process down by now; exit explicitly so it does not outlive the
        // restarted instance.
        LOGGER.warn("The restart launcher did not shut this instance down; exiting so it does not outlive the restarted one");
        D3ReportingService.endSession();
        D3ReportingService.dispose();
        Platform.exit();
        // Exit status 3 marks the case where the restart launcher ran but this instance was still
        // alive. The reporting session is ended again here.
        System.exit(3);
    }

    /**
     * Informs the user that Display 3 cannot start because the MATLAB Runtime is unavailable, then shuts the app down.
     */
    private void showFatalStartupErrorAndExit(MatlabRuntimeMissingException cause) {
        // Uses the default "Required component missing" title.
        showFatalStartupErrorAndExit(
                "MATLAB Compiler Runtime is not available",
                "Display 3 requires MATLAB Runtime v9.9.\n\n" + REINSTALL_ADVICE,
                cause);
    }

    /**
     * Handles a failed start-up initialisation: shows a fatal error dialog and quits, or under testing builds the
     * main window anyway.
     *
     * @param cause the start-up initialisation failure.
     */
    private void abortStartupAfterInitFailure(Throwable cause) {
        LOGGER.error("Display 3 start-up failed", cause);
        // Under tests, the window is built even after a failed start-up, and showMainStage() may
        // then meet null configuration fields.
        if (underTesting) {
            LOGGER.warn("Under testing: building the main window despite the failed start-up initialisation.");
            showMainStage();
            return;
        }
        // If start-up was already aborted, its own error dialog is being shown.
        if (!startupAborted) {
            // LinkageError covers missing classes and native libraries, and gets its own header
            // text.
            String header = cause instanceof LinkageError
                    ? "Display 3 couldn't load one of its required components, so it can't start."
                    : "Display 3 hit an error while starting up, so it can't start.";
            showFatalStartupErrorAndExit(
                    "Display 3 could not start",
                    header,
                    "Reinstalling Display 3 may fix this. If Windows security policy blocked the component, "
                            + "your IT administrator or Martin Audio support can help.",
                    cause);
        }
    }

    /** Shows the fatal-error dialog with the default "Required component missing" title. */
    private void showFatalStartupErrorAndExit(String header, String advice, Throwable cause) {
        showFatalStartupErrorAndExit("Display 3 — Required component missing", header, advice, cause);
    }

    /**
     * Shows a blocking fatal-error dialog {@code header} followed by {@code advice} and a boiled-down summary of
     * {@code cause}, then shuts the app down with exit status {@code 2}.
     * The {@code cause} detail is one short line truncated so the dialog stays readable.
     */
    private void showFatalStartupErrorAndExit(String title, String header, String advice, Throwable cause) {
        // Set on the calling thread before the dialog is queued, so startupAborted is already true
        // when showMainStage() or abortStartupAfterInitFailure() checks it. If two fatal paths
        // both reach this point, two dialogs are queued.
        startupAborted = true; // suppress any parallel failure dialog
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(header);
            // boil it down to what went wrong (and for errors without a message, the kind of error).
            Throwable rootCause = cause.getCause();
            String detail = firstLine(rootCause != null ? rootCause.getMessage() : cause.getMessage());
            // With no message, the simple class name is shown instead, for example
            // "UnsatisfiedLinkError". Longer lines are cut to 300 characters and an ellipsis is
            // added.
            if (detail.isEmpty()) {
                detail = (rootCause != null ? rootCause : cause).getClass().getSimpleName();
            } else if (detail.length() > 300) {
                detail = detail.substring(0, 300) + "…";
            }
            alert.setContentText(advice + "\n\nTechnical detail:\n" + detail);
            // Blocks until the user closes the dialog. Only after that does the process exit with
            // status 2, without waiting for stop() to run its own System.exit(0).
            alert.showAndWait();

            D3ReportingService.endSession();
            D3ReportingService.dispose();
            Platform.exit();
            System.exit(2);
        });
    }

    /** Returns {@code message} cut off at its first newline, stripped, and never {@code null}, for dialogs. */
    private static String firstLine(String message) {
        if (message == null) {
            return "";
        }
        int newline = message.indexOf('\n');
        // "  abc\nxyz" gives "abc", and a null message gives "".
        return (newline < 0 ? message : message.substring(0, newline)).strip();
    }

    @Override
    public void stop() {
        // Suppress newly started quit attempts:
        quitInProgress.set(true);
        try {
            // A null d3UserConfig means the configuration was never loaded, so there are no
            // settings to save and no listener or calculator to remove.
            if (d3UserConfig == null) {
                // start-up failed before the user configuration was loaded
                LOGGER.info("Start-up never loaded the user configuration; skipping the configuration shutdown steps.");
            } else {
                LOGGER.info("Saving configuration...");
                ConfigWriterService instance = context.getInstance(ConfigWriterService.class);
                instance.persistUserConfig();
                LOGGER.info("Saving configuration completed.");

                d3UserConfig.removePropertyChangeListener(userConfigListener);

                // The shutdown is queued on the calculation pool before the pool shuts down, so it
                // runs after any calculator initialisation already queued there.
                D3CalcThreadPoolExecutor.getInstance().execute(() -> {
                    if (d3UserConfig.fastGpuSpl()) {
                        LOGGER.info("Shutting down PressureCalulator...");
                        PressureCalculator calculator = PressureCalculator.getInstance();
                        calculator.shutdown();
                    }
                });
            }

            LOGGER.info("Shutting down the calculation thread pool...");
            // shutdown() lets queued tasks run, and this includes the calculator shutdown just
            // queued above.
            D3CalcThreadPoolExecutor.getInstance().shutdown();
            LOGGER.info("Shutting down the calculation thread pool completed.");

            LOGGER.info("Disposing services...");
            if (d3AppConfig != null && !d3AppConfig.optCoreDisabled()) {
                OptCoreLifecycleService coreManager = context.getInstance(OptCoreLifecycleService.class);
                // d3AppConfig can be null here when start-up failed before the configuration
                // loaded, and that case is skipped.
                if (coreManager != null) {
                    coreManager.shutdownCore();
                }
            }

            LOGGER.info("Disposing SketchUp...");
            SketchupService sketchupService = context.getInstance(SketchupService.class);
            sketchupService.dispose();
            LOGGER.info("Disposing SketchUp completed.");

            LOGGER.info("Disposing the model updater task service...");
            ModelUpdaterTaskService updaterTaskService = context.getInstance(ModelUpdaterTaskService.class);
            updaterTaskService.dispose();
            LOGGER.info("Disposing the model updater task service completed.");

            LOGGER.info("Shutting down the TF matrix service...");
            TFMatrixService tfMatrixService = context.getInstance(TFMatrixService.class);
            tfMatrixService.shutdown();
            LOGGER.info("Shutting down the TF matrix service completed.");

            LOGGER.info("Disposing services completed.");
        } catch (Throwable t) {
            // Log and continue with the exit below.
            LOGGER.error("Failure during shutdown; continuing to exit.", t);
        } finally {
            LOGGER.info("Ending the reporting session...");
            D3ReportingService.endSession();
            D3ReportingService.dispose();
            LOGGER.info("Ending the reporting session completed.");

            // Under tests the JVM is left running for the test harness. Otherwise System.exit(0)
            // ends the process even if non-daemon threads are still alive.
            if (!underTesting) {
                LOGGER.info("Shutdown complete; exiting.");
                System.exit(0);
            }
        }
    }


    private void enableFastGpuSpl() {
        // Enable Fast (GPU) SPL
        List<Pair<String, String>> configChanges = new ArrayList<>();
        // The key written here is "enable.fast.gpu.spl", not "fast.gpu.spl".
        configChanges.add(new Pair<>("enable.fast.gpu.spl", "true"));
        d3UserConfig.setProperties(configChanges);
    }

    private void initialisePressureCalculator() {
        // Runs on the calculation pool, so initialisation, shutdown and later re-runs from
        // configuration changes are all ordered by that executor and kept off the FX thread.
        D3CalcThreadPoolExecutor.getInstance().execute(() -> {

            // Report whether Fast (GPU) SPL is enabled
            CountlyLogger.logEvent(CountlyEventName.WEBGPU, Map.of("GPU_SPL_ENABLED", "" + d3UserConfig.fastGpuSpl()));

            PressureCalculator calculator = PressureCalculator.getInstance();
            // The setting is read again inside the pool task, so the value used is the one at run
            // time, not at the time the task was queued.
            if (d3UserConfig.fastGpuSpl()) {
                // initialize the calculator
                LOGGER.info("Initialising PressureCalculator...");
                try {
                    // If it fails with PressureCalculatorException, the error is only logged and
                    // the setting stays enabled.
                    calculator.initialize();

                    String countlySystemAdapterInfo = calculator.getInfo();
                    // Report the GPU adapter info
                    CountlyLogger.logEvent(CountlyEventName.WEBGPU, Map.of("GPU_SPL_ADAPTERS", countlySystemAdapterInfo));
                } catch (PressureCalculatorException e) {
                    LOGGER.error("Failed to initialise PressureCalculator", e);
                } catch (LinkageError e) {
                    // The Fast (GPU) SPL components could not be loaded (e.g. NoClassDefFoundError,
                    // UnsatisfiedLinkError): fall back to Legacy SPL.
                    LOGGER.warn("Fast (GPU) SPL components could not be loaded - falling back to Legacy SPL", e);
                    CountlyLogger.logEvent(CountlyEventName.WEBGPU, "GPU_SPL_LOAD_FAILED", String.valueOf(e.getMessage()));
                    // Setting "fast.gpu.spl" to false fires the change listener once it is
                    // registered, which queues another run that then shuts the calculator down.
                    disableFastGpuSplAfterLoadFailure(e);
                }
            } else {
                // shutdown the calculator
                LOGGER.info("Shutting down PressureCalulator...");
                // When the setting is off, the calculator is shut down on every run, including the
                // first run at start-up.
                calculator.shutdown();
                // SPL validation mode is turned off along with the calculator.
                d3UserConfig.setProperty("spl.validation.mode", "false");
            }
        });
    }

    /**
     * Disables the Fast (GPU) SPL and SPL validation mode settings and shows a warning dialog with a short reason,
     * so users understand what happened.
     */
    private void disableFastGpuSplAfterLoadFailure(LinkageError cause) {
        List<Pair<String, String>> configChanges = new ArrayList<>();
        // Both keys are written in one setProperties() call.
        configChanges.add(new Pair<>("fast.gpu.spl", "false"));
        configChanges.add(new Pair<>("spl.validation.mode", "false"));
        d3UserConfig.setProperties(configChanges);

        String reason = firstLine(cause.getMessage());
        // With no message, the simple class name is used. Longer lines are cut to 150 characters
        // and an ellipsis is added.
        if (reason.isEmpty()) {
            reason = cause.getClass().getSimpleName();
        } else if (reason.length() > 150) {
            reason = reason.substring(0, 150) + "…";
        }
        String message = "Display 3 couldn't load its Fast (GPU) SPL components and will use "
                + "Legacy (CPU) SPL.\n" + reason;
        // Called from a pool thread, so the dialog is moved onto the FX thread.
        Platform.runLater(() -> context.getInstance(DialogFactoryService.class)
                .showWarningDialog("Fast (GPU) SPL unavailable", message));
    }

    protected void printStartupInfo() {
        LOGGER.info("System Info:\n"
                        + " Locale: {} (system format: {}, system display: {})\n"
                        + " Java version: {}\n"
                        + " Javafx runtime version: {}\n"
                        + " Logging into directory: {}",
                Locale.getDefault(),
                AppLocale.getSystemLocale(),
                AppLocale.getSystemDisplayLocale(),
                System.getProperty("java.version"),
                System.getProperty("javafx.runtime.version"),
                D3Launcher.LOG_ROOT_DIR);

        String value = System.getProperty("java.library.path");
        LOGGER.debug("java.library.path: {}", value);

        // The arguments are joined with no separator, so "-a" and "b" are logged as "-ab".
        String appArgs = getParameters().getRaw().stream().collect(Collectors.joining());
        LOGGER.debug("Command line args: {}", appArgs);
    }

    private void loadFonts() {
        MAFont mafont = new MAFont();
        GlyphFontRegistry.register(mafont);
    }

    private void loadGlobalCssFile() {
        URL globalCssFile = getClass().getResource("styles/Global.css");
        // Assumes styles/Global.css sits next to this class. A missing resource causes a
        // NullPointerException here.
        Application.setUserAgentStylesheet(globalCssFile.toExternalForm());
    }

    public GuiceContext getContext(){
        return context;
    }

    /**
     * Marks the application as running under tests: a failed start-up initialisation still builds the main window,
     * and {@link #stop()} does not call {@code System.exit()}.
     */
    public void setUnderTesting() {
        this.underTesting = true;
    }

    /**
     * Checks if the graphics pipeline is available and working properly.
     *
     * This is particularly important for:
     * - Virtual machines without proper GPU passthrough
     * - Systems with outdated or missing graphics drivers
     * - macOS systems with missing OpenGL/Metal support
     *
     * @return true if graphics pipeline is available, false otherwise
     */
    private boolean checkGraphicsPipelineAvailable() {
        try {
            // Log environment information for debugging
            StringBuilder env = new StringBuilder();
            env.append("\n OS: ").append(System.getProperty("os.name")).append('\n');
            env.append(" OS Version: ").append(System.getProperty("os.version")).append('\n');
            env.append(" Java Version: ").append(System.getProperty("java.version")).append('\n');
            env.append(" JavaFX Version: ").append(System.getProperty("javafx.version"));

            LOGGER.info(env.toString());

            GraphicsPipeline pipeline = GraphicsPipeline.getPipeline();

            if (pipeline == null) {
                // Graphics pipeline is NULL - this indicates graphics initialization failure
                StringBuilder error = new StringBuilder();
                error.append("Graphics Pipeline: NULL - Graphics initialization failed").append('\n');
                error.append(" This typically indicates missing graphics drivers or OpenGL/Metal support");
                LOGGER.error(error.toString());
                return false;
            }

            // Log successful pipeline details
            StringBuilder info = new StringBuilder();
            info.append("\n Graphics Pipeline: AVAILABLE").append('\n');
            info.append(" Pipeline Type: ").append(pipeline.getClass().getSimpleName()).append('\n');
            info.append(" 3D Supported: ").append(pipeline.is3DSupported());

            LOGGER.info(info.toString());
            return true;

        } catch (Exception e) {
            // Could not access graphics pipeline
            StringBuilder error = new StringBuilder();
            error.append("Graphics Pipeline: ERROR - Failed to access graphics pipeline").append('\n');
            error.append(" Exception type: ").append(e.getClass().getName()).append('\n');
            error.append(" Exception message: ").append(e.getMessage());
            LOGGER.error(error.toString(), e);
            return false;
        }
    }

    /**
     * Logs a detailed error and shows a user-friendly error dialog when graphics initialization fails.
     *
     * @param primaryStage the primary stage
     */
    private void showGraphicsInitializationError(Stage primaryStage) {
        // Build a comprehensive error message
        StringBuilder error = new StringBuilder();
        error.append("===== GRAPHICS INITIALIZATION FAILED =====").append('\n');
        error.append("The application cannot start because the graphics system failed to initialize.").append('\n');
        error.append("This is typically caused by:").append('\n');
        error.append("  - Outdated or missing graphics drivers").append('\n');
        error.append("  - Missing OpenGL or Metal framework support (macOS)").append('\n');
        error.append("  - Running in a headless or virtual machine environment without GPU access").append('\n');
        error.append("  - Corrupted JavaFX installation").append('\n');
        error.append('\n');
        error.append("Suggested solutions:").append('\n');
        error.append("  1. Update your graphics drivers to the latest version").append('\n');
        error.append("  2. Update macOS to the latest version (if on Mac)").append('\n');
        error.append("  3. Ensure your system meets the minimum requirements").append('\n');
        error.append("  4. Try running with software rendering: -Dprism.order=sw").append('\n');
        error.append("=============================================");

        // Log the detailed error
        LOGGER.error(error.toString());

        // Try to show an error dialog if JavaFX is still functional
        try {
            Platform.runLater(() -> {
                try {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Graphics Initialization Failed");
                    alert.setHeaderText("Cannot Start Application");
                    alert.setContentText(
                        "The graphics system failed to initialize.\n\n" +
                        "Possible causes:\n" +
                        "• Outdated graphics drivers\n" +
                        "• Missing OpenGL/Metal support (macOS)\n" +
                        "• Running without GPU acceleration\n\n" +
                        "Please update your graphics drivers and system software.\n\n" +
                        "For more details, check the application logs in:\n" +
                        D3Launcher.LOG_ROOT_DIR
                    );

                    alert.showAndWait();
                } catch (Exception e) {
                    LOGGER.warn("Could not display error dialog", e);
                }
            });

            // Give JavaFX a moment to show the dialog
            Thread.sleep(500);
        } catch (Exception e) {
            LOGGER.error("Failed to show error dialog", e);
        }
    }

    /**
     * Reacts to changes of the user configuration.
     */
    private class UserConfigChangeHandler {
        void handleUserPropertyChanged(String propertyName, Object oldVal, Object newVal) {
            // Only "fast.gpu.spl" is acted on. Each change queues another calculator
            // initialisation or shutdown on the calculation pool.
            switch (propertyName) {
                case "fast.gpu.spl":
                    initialisePressureCalculator();
                    break;
                default:
                    break;
            }
        }
    }
}
