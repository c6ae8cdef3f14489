package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;

import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.d3.ui.base.components.d3viewer.MainViewer;
import com.evberen.d3.ui.base.components.d3viewer.handlers.Switch2SliceViewHandler;
import com.evberen.d3.ui.base.components.d3viewer.services.D3ViewerService;
import com.evberen.d3.ui.base.model.MainViewerModel;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.rendering.RendererManagerService;
import com.google.inject.Injector;

/**
 * Test support for jobs that read the 3D scene (slices, venue cuts): the main viewer with its slice-view
 * handler and the renderers set up as the project workspace's initMainViewer does, the renderers attached
 * to the open project and detached again as the workspace does when the project closes.
 */
final class ViewerScene {

    /**
     * Static, so one viewer is built and reused by every call to newProjectInScene.
     */
    private static MainViewer viewer;
    private static boolean attached;
    /**
     * Captured on the first call, before any test changes them, then re-activated on every later
     * call.
     */
    private static String[] activeRenderers;

    private ViewerScene() {
    }

    /** A fresh project drawn in the main viewer. */
    static Injector newProjectInScene() throws Exception {
        Injector in = D3TestContext.newProject();
        onFx(() -> {
            if (viewer == null) {
                viewer = new MainViewer();
                in.injectMembers(viewer);
                viewer.init();
                Switch2SliceViewHandler slice = in.getInstance(Switch2SliceViewHandler.class);
                slice.setViewer(viewer);
                viewer.registerHandler(slice);
                in.getInstance(D3ViewerService.class).setViewer(viewer);
                // Code that reads the main viewer model from UIModel then sees this viewer.
                in.getInstance(UIModel.class).setMainViewerModel((MainViewerModel) viewer.getModel());
            }
            RendererManagerService renderers = in.getInstance(RendererManagerService.class);
            if (activeRenderers == null) {
                activeRenderers = renderers.getActiveRenderers();
            }
            renderers.registerRenderers();
            renderers.setActiveRenderers(activeRenderers);
            // Lets leaveScene tear down only once; a second call does nothing.
            attached = true;
            return null;
        });
        return in;
    }

    /**
     * Detaches the renderers from the project, as the project workspace does when it is closed, and
     * leaves them inactive in the venue context for the tests that run without a scene.
     */
    static void leaveScene() throws Exception {
        if (attached) {
            Injector in = D3TestContext.injector();
            MainViewerModel model = in.getInstance(UIModel.class).getMainViewerModel();
            onFx(() -> {
                in.getInstance(Switch2SliceViewHandler.class).exitSliceView();
                return null;
            });
            // the slice view is left when the camera has returned
            for (int i = 0; i < 50 && onFx(() -> model.getConstraints().contains(ViewerModel.Constraint.LOCK_ORBIT)); i++) {
                Thread.sleep(100);
            }
            onFx(() -> {
                in.getInstance(UIModel.class).setContext(UIContext.VENUE);
                RendererManagerService renderers = in.getInstance(RendererManagerService.class);
                // No renderer is active before they are cleared, which leaves the venue context
                // without renderers for tests run without a scene.
                renderers.setActiveRenderers(new String[0]);
                renderers.clearRenderers();
                return null;
            });
            attached = false;
        }
    }
}
