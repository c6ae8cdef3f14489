package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;

import com.evberen.d3.ui.base.model.MainViewerModel;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.google.inject.Injector;

/**
 * Test support for jobs that read the 3D scene (slices, selection): the main viewer's model and the
 * renderers set up as the project workspace's initMainViewer does (without the viewer control itself),
 * the renderers attached to the open project.
 */
final class T2Scene {

    private T2Scene() {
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
