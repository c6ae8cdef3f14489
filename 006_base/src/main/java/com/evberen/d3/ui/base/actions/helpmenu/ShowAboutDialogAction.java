package com.evberen.d3.ui.base.actions.helpmenu;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.about.AboutDialog;

import javax.inject.Inject;

/**
 * The action is responsible with opening the "About" window dialog.
 */
public class ShowAboutDialogAction extends AbstractD3Action {

    /**
     * Dependency injector.
     */
    @Inject private Injector injector;

    /**
     * Constructs the action with the bundle key for the About dialog.
     */
    public ShowAboutDialogAction() {
        super("showaboutdialogaction");
    }

    @Override
    public void configure() {
        super.configure();
        /* action is always available */
        setDisabled(false);

        /* action is not dependent on an opened project */
        setProjectDependentAction(false);
    }

    @Override
    public void performAction() {
        /* retrieve and show the dialog */
        AboutDialog dialog = injector.getInstance(AboutDialog.class);
        // Blocks until the About dialog is closed.
        dialog.showAndWait();
    }

    @Override
    protected boolean isAvailableInSliceMode() {
        return true;
    }
}
