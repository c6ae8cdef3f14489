package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;

import com.evberen.d3.ui.base.model.MainViewerModel;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.evberen.d3.ui.base.D3UIBaseModule;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.google.inject.spi.ProviderInstanceBinding;
import com.google.inject.spi.ProvidesMethodBinding;

import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Test support for jobs that read the 3D scene (slices, selection): the main viewer's model and the
 * renderers set up as the project workspace's initMainViewer does (without the viewer control itself),
 * the renderers attached to the open project.
 */
final class T2Scene {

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
        onFx(() -> {
            UIModel ui = in.getInstance(UIModel.class);
            if (ui.getMainViewerModel() == null) {
                ui.setMainViewerModel(new MainViewerModel());
            }
            in.getInstance(RendererManagerService.class).registerRenderers();
            return null;
        });
        return in;
    }
}
