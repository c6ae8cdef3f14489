/*
 * Starts the program as the launcher would and polls the FX windows until one whose scene root has
 * id sceneRoot shows. It then checks the start view, its demo entries and that no other window is
 * still showing. onFx runs each query on the FX thread through a FutureTask and waits at most 30
 * seconds for it.
 */
package com.evberen.d3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.application.ParametersImpl;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.MenuButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts the program as the launcher does (logging, then Display3's init and start on a fresh stage) and checks
 * that the splash gives way to the main window with the start workspace, with no other window (error dialog) open.
 */
class Display3StartTest {

    @Test
    @Timeout(120)
    void startShowsMainWindowWithStartWorkspace() throws Exception {
        // user.home is moved to a fresh temporary folder before logging and init, so anything
        // resolved against it lands there and not in the real home.
        System.setProperty("user.home", Files.createTempDirectory("start-home").toString());
        D3Launcher.initLogging();
        startFx();

        Display3 app = new Display3();
        app.setUnderTesting();
        // Application.launch is bypassed, so the parameters (none here) are registered by hand
        // before init, as launch would do.
        ParametersImpl.registerParameters(app, new ParametersImpl(new String[0]));
        app.init();
        onFx(() -> {
            app.start(new Stage());
            return null;
        });

        Window main = null;
        // Up to 600 polls, 100 ms apart, give the splash about a minute to hand over, inside the
        // 120-second timeout.
        for (int i = 0; i < 600 && main == null; i++) {
            Thread.sleep(100);
            main = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null && "sceneRoot".equals(w.getScene().getRoot().getId()))
                    .findFirst().orElse(null));
        }
        assertNotNull(main, "the main window is not shown");
        Window mainWindow = main;

        Node startView = onFx(() -> mainWindow.getScene().getRoot().lookup("#startupView"));
        assertNotNull(startView, "the start workspace is not shown");
        // Sums the items of every menu button titled "Demo Project" under the start view, so one
        // such button with three entries gives 3.
        long demos = onFx(() -> startView.lookupAll(".menu-button").stream()
                .filter(n -> "Demo Project".equals(((MenuButton) n).getText()))
                .mapToLong(n -> ((MenuButton) n).getItems().size()).sum());
        assertTrue(demos > 0, "the start page offers no demo project (demos/demo-list.txt)");
        List<Window> others = onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w != mainWindow).collect(Collectors.toList()));
        assertEquals(List.of(), others, "a splash or dialog is still open next to the main window");

        onFx(() -> {
            ((Stage) mainWindow).hide();
            return null;
        });
    }

    private static void startFx() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs in this
            // JVM; the latch is then released directly. Turning off implicit exit keeps the
            // toolkit alive after the last window is hidden.
            Platform.startup(latch::countDown);
        } catch (IllegalStateException alreadyStarted) {
            latch.countDown();
        }
        Platform.setImplicitExit(false);
        latch.await(30, TimeUnit.SECONDS);
    }

    private static <T> T onFx(java.util.concurrent.Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
