/*
 * Opens the controls showcase dialog from an action and blocks the calling code until the user
 * closes that dialog.
 */
package com.evberen.d3.ui.actions.debug;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.mainmenu.debug.ControlsShowcaseDialog;

public class OpenControlsShowcaseAction extends AbstractD3Action {

    public OpenControlsShowcaseAction() {
        super("opencontrolsshowcases");
    }

    public void performAction() {
        ControlsShowcaseDialog d = new ControlsShowcaseDialog();
        d.showAndWait();
    }
}
