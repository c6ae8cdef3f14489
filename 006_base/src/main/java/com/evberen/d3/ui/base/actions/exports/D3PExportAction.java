package com.evberen.d3.ui.base.actions.exports;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.d2p.D3PExportDialog;

import javax.inject.Inject;

/**
 * Action to open the D3P export dialog window.
 */
public class D3PExportAction extends AbstractD3Action {

    /**
     * Dependency injector.
     */
    @Inject protected Injector injector;

    /**
     * Construct the action.
     */
    public D3PExportAction() {
        // The name is the key the base action resolves its text and other settings from, so it
        // must match the actions bundle.
        super("d3pexportaction");
    }

    @Override
    public void performAction() {
        /* retrieve and show the dialog */
        D3PExportDialog dialog = injector.getInstance(D3PExportDialog.class);
        // Blocks until the dialog closes; a fresh instance is fetched each time unless the
        // injector binds it as a singleton.
        dialog.showAndWait();
    }
}
