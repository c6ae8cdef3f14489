package com.evberen.d3.ui.mainwindow.views.widgets.slice;

import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4SliceActionToolbar;
import com.evberen.d3.ui.base.components.slice.d4.render.SliceInteractionManager;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for D4SliceActionToolbar component.
 * Handles creation, configuration and lifecycle of the slice action toolbar.
 *
 * @see D4SliceActionToolbar
 * @see SliceInteractionManager
 */
public class D4SliceActionToolbarAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(D4SliceActionToolbarAdapter.class);

    @Inject
    private SliceCommandUIService cmdService;

    @Inject
    private ControlsFactoryUIService controlsFactory;

    private D4SliceActionToolbar toolbar;

    /**
     * Creates a D4SliceActionToolbar for the given D4 model,
     * disposing any previously created toolbar.
     *
     * @param model The D4SliceModel to associate with the toolbar
     * @return The created D4SliceActionToolbar
     */
    public D4SliceActionToolbar createToolbar(D4SliceModel model) {
        // Only one toolbar is kept per adapter. The old one is disposed before it is replaced, but
        // callbacks wired to it elsewhere are not unwired here.
        if (toolbar != null) {
            toolbar.dispose();
        }

        toolbar = new D4SliceActionToolbar(model, cmdService, controlsFactory);

        return toolbar;
    }

    /**
     * Wires toolbar callbacks to the SliceInteractionManager.
     *
     * @param interactionManager The rendering layer's interaction manager
     */
    public void wireCallbacks(SliceInteractionManager interactionManager) {
        // Without a toolbar there is nothing to wire. The call is logged and ignored, so it must
        // come after createToolbar.
        if (toolbar == null) {
            LOGGER.warn("wireCallbacks called before createToolbar");
            return;
        }

        // Tool mode changes from toolbar -> interaction manager
        toolbar.setOnToolModeChanged(interactionManager::setToolMode);

        // Allow interaction manager to query the toolbar's custom height
        interactionManager.setCustomHeightSupplier(toolbar::getCustomHeight);

        // Wire tool deselection: interaction manager can tell toolbar to clear button state
        interactionManager.setOnToolModeDeselected(toolMode ->
            toolbar.deselectTool());

        LOGGER.debug("D4SliceActionToolbar callbacks wired");
    }

    /**
     * Gets the current toolbar instance.
     */
    public D4SliceActionToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Disposes the toolbar and releases resources.
     */
    public void dispose() {
        // Nulling the field makes dispose safe to repeat and forces createToolbar before
        // wireCallbacks can be used again.
        if (toolbar != null) {
            toolbar.dispose();
            toolbar = null;
        }
    }
}
