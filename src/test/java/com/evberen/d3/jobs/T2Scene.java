package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;

import com.evberen.d3.ui.base.model.MainViewerModel;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.D3UIBaseModule;
import com.evberen.d3.ui.base.components.d3viewer.MainViewer;
import com.evberen.d3.ui.base.components.d3viewer.handlers.Switch2SliceViewHandler;
import com.evberen.d3.ui.base.components.d3viewer.services.D3ViewerService;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.google.inject.spi.ProviderInstanceBinding;
import com.google.inject.spi.ProvidesMethodBinding;

import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Test support for jobs that read the 3D scene (slices, selection): the main stage, the main viewer with
 * its slice-view handler and the renderers set up as Display3 and the project workspace's initMainViewer
 * do, the renderers attached to the open project.
 */
final class T2Scene {

    private static MainViewer viewer;
    private static boolean attached;

    private T2Scene() {
    }

    /** Gives the UI module the program's main stage, as Display3 does before building the window. */
    static void mainStage(Injector in) throws Exception {
        var binding = in.getBinding(Key.get(Stage.class, Names.named("primaryStage")));
        var provider = ((ProviderInstanceBinding<Stage>) binding).getUserSuppliedProvider();
        D3UIBaseModule module = (D3UIBaseModule) ((ProvidesMethodBinding<?>) provider).getEnclosingInstance();
        if (in.getInstance(Key.get(Stage.class, Names.named("primaryStage"))) == null) {
            module.setStage(onFx(() -> {
                Stage stage = new Stage();
                stage.setScene(new Scene(new Pane()));
                return stage;
            }));
        }
    }

    /** A fresh project drawn in the main viewer. */
    static Injector newProjectInScene() throws Exception {
        Injector in = D3TestContext.newProject();
        mainStage(in);
        onFx(() -> {
            if (viewer == null) {
                viewer = new MainViewer();
                in.injectMembers(viewer);
                viewer.init();
                Switch2SliceViewHandler slice = in.getInstance(Switch2SliceViewHandler.class);
                slice.setViewer(viewer);
                viewer.registerHandler(slice);
                in.getInstance(D3ViewerService.class).setViewer(viewer);
                in.getInstance(UIModel.class).setMainViewerModel((MainViewerModel) viewer.getModel());
            }
            in.getInstance(RendererManagerService.class).registerRenderers();
            attached = true;
            return null;
        });
        return in;
    }

    /** Detaches the renderers from the project, as the project workspace does when it is closed. */
    static void leaveScene() throws Exception {
        if (attached) {
            Injector in = D3TestContext.injector();
            onFx(() -> {
                in.getInstance(Switch2SliceViewHandler.class).exitSliceView();
                in.getInstance(RendererManagerService.class).clearRenderers();
                return null;
            });
            attached = false;
        }
    }
}
