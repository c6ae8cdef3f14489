/*
 * Switches the UI model to the venue context and opens the venue orientation dialog modally. When
 * the dialog closes, any quad face warning it reports is shown in a separate warning dialog. The
 * model, the dialogs and the dialog service are all fetched from the injector at call time rather
 * than held in fields.
 */
package com.evberen.d3.ui.base.actions.venue;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.venue.VenueOrientationDialog;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;

import javax.inject.Inject;

public class ChangeVenueOrientationAction extends AbstractD3Action {

    @Inject
    protected Injector injector;

    public ChangeVenueOrientationAction() {
        super("changeVenueOrientationAction");
    }

    @Override
    public void configure() {
        super.configure();
        setSplInvalidAction(true);
    }

    @Override
    public void performAction() {
        UIModel uiModel = injector.getInstance(UIModel.class);
        uiModel.setContext(UIContext.VENUE);
        VenueOrientationDialog dialog = injector.getInstance(VenueOrientationDialog.class);
        // showAndWait blocks, so the warning is read only after the user has closed the dialog.
        dialog.showAndWait();
        String warning = dialog.getQuadFaceWarning();
        if (warning != null) {
            //display a warning message
            DialogFactoryService dialogs = injector.getInstance(DialogFactoryService.class);
            dialogs.showWarningDialog(warning);
        }
    }
}
