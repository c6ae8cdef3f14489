package com.evberen.d3.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.core.concurency.TaskContext;
import com.evberen.common.sketchup.SketchupModule;
import com.evberen.common.speaker.library.CommonSpeakerLibraryModule;
import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.ui.CommonUIModule;
import com.evberen.d3.core.D3CoreModule;
import com.evberen.d3.core.optcore.OptCoreLifecycleService;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.updater.base.ModelUpdaterService;
import com.evberen.d3.model.D3ModelModule;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.GroupWrapper;
import com.evberen.d3.ui.base.services.CommandUIService;
import com.evberen.d3.ui.D3UIModule;
import com.evberen.d3.ui.base.D3UIBaseModule;
import com.evberen.d3.ui.base.services.slice.TFMatrixService;
import com.evberen.d3calc.compute.PressureCalculator;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import java.lang.reflect.Constructor;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Test support: the injector built from the modules Display3 installs, with the user home moved to a
 * temporary folder (the user config and d3 home live there) and the FX toolkit started, since the
 * services hand work to the FX thread. The speaker library is the shipped one (speaker-library/ at
 * the repo root, the production path relative to the working directory).
 */
final class D3TestContext {

    /**
     * One injector is shared by every test in the JVM. It is built on first use and never rebuilt.
     */
    private static Injector injector;

    private D3TestContext() {
    }

    /**
     * Synchronized so two first callers cannot both move user.home, start the toolkit and build an
     * injector.
     */
    static synchronized Injector injector() throws Exception {
        if (injector == null) {
            Path home = Files.createTempDirectory("d3-home");
            // This must come before the injector exists, since the user config and d3 home are
            // placed under user.home.
            System.setProperty("user.home", home.toString());
            startFx();
            // as Display3.showMainStage(): the base module gets the host services and the main stage
            D3UIBaseModule base = new D3UIBaseModule();
            // HostServices has no public constructor. Reflection builds one over an Application
            // whose start does nothing.
            Constructor<HostServices> hs = HostServices.class.getDeclaredConstructor(Application.class);
            hs.setAccessible(true);
            base.setHostServices(hs.newInstance(new Application() {
                @Override
                public void start(Stage stage) {
                }
            }));
            // A Stage may only be created on the FX thread. The empty 800 by 600 scene gives the
            // services a stage with a scene.
            base.setStage(onFx(() -> {
                Stage stage = new Stage();
                stage.setScene(new Scene(new Group(), 800, 600));
                return stage;
            }));
            injector = Guice.createInjector(new D3ModelModule(), new D3CoreModule(), base, new D3UIModule(),
                    new CommonUIModule(), new CommonSpeakerLibraryModule(), new SketchupModule());
            // the acoustic core is started as Display3 starts it (without -no-optcore)
            injector.getInstance(OptCoreLifecycleService.class).startUpCore(home.resolve("logs").toString());
            // initSpeakerLibrary reports failure by returning false, so it is turned into an
            // exception here.
            if (!injector.getInstance(ISpeakerLibrary.class).initSpeakerLibrary()) {
                throw new IllegalStateException("speaker library did not initialise");
            }
        }
        return injector;
    }

    /** A fresh empty project, as every load and import starts with. */
    static Injector newProject() throws Exception {
        Injector in = injector();
        // Only the project is replaced. The services of the shared injector keep their other state
        // between tests.
        onFx(() -> {
            ProjectService ps = in.getInstance(ProjectService.class);
            ps.closeProject();
            ps.createNewProject();
            return null;
        });
        return in;
    }

    /** A fresh empty project on the fast SPL path, whose speakers get their TF matrices as Display3 starts them. */
    static Injector newFastPathProject() throws Exception {
        Injector in = injector();
        onFx(() -> {
            // Registered before the project is created, so the speakers of the new project get TF
            // matrices.
            in.getInstance(ModelUpdaterService.class).registerModelUpdater(in.getInstance(TFMatrixService.class));
            return null;
        });
        newProject();
        // PressureCalculator is a singleton, and the fast path needs it initialised.
        assertTrue(PressureCalculator.getInstance().initialize());
        return in;
    }

    /** A quad face as audience and an initialised speaker of the library id, once its TF matrix is built. */
    static SpeakerSetup audienceFaceWith(Injector in, String libraryId) throws Exception {
        SpeakerSetup speaker = onFx(() -> {
            in.getInstance(CommandUIService.class).insertQuadFace();
            var project = in.getInstance(ProjectService.class).getProject();
            // The first face of the venue root is the quad just inserted.
            in.getInstance(CoverageService.class).addAudienceFace(new GroupWrapper(project.getVenueShell().getRoot()).getAllFaces().get(0));
            SpeakerSetup setup = in.getInstance(SoundSystemService.class).addSpeakerSetup(libraryId);
            setup.setInitialised(true);
            return setup;
        });
        // This waits at most 100 times 100 ms, about 10 s. The speaker comes back even if its TF
        // matrix is not ready by then.
        for (int i = 0; i < 100 && !speaker.isTFReady(); i++) {
            Thread.sleep(100);
        }
        return speaker;
    }

    static TaskContext taskContext() {
        // The task is never run; only its context is used.
        return new BkgTask<Void>("test") {
            @Override
            protected Void call() {
                return null;
            }
        }.getContext();
    }

    static <T> T onFx(java.util.concurrent.Callable<T> c) throws Exception {
        // On the FX thread the call runs directly, since queuing it and then waiting there would
        // block forever.
        if (Platform.isFxApplicationThread()) {
            return c.call();
        }
        FutureTask<T> f = new FutureTask<>(c);
        Platform.runLater(f);
        // The timeout is 60 s, twice that of startFx.
        return f.get(60, TimeUnit.SECONDS);
    }

    private static void startFx() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        try {
            Platform.startup(latch::countDown);
        } catch (IllegalStateException alreadyStarted) {
            latch.countDown();
        }
        Platform.setImplicitExit(false);
        latch.await(30, TimeUnit.SECONDS);
    }
}
