/*
 * Builds a toolbar for the SPL distribution view that holds only two screenshot buttons, one
 * copying to the clipboard and one saving to a file. Each button is created by the base Toolbar
 * from its action class, using the injected ActionsRegistry.
 */
package com.evberen.d3.ui.base.components.dialogs.spl;

import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.screenshots.spl.SPLDistribScreenshotClipboardAction;
import com.evberen.d3.ui.base.actions.screenshots.spl.SPLDistribScreenshotFileAction;
import com.evberen.d3.ui.base.components.toolbar.Toolbar;

import javax.inject.Inject;

//**************************************************************************************************
public class SPLDistributionToolbar extends Toolbar
//**************************************************************************************************
{
    //==============================================================================================
    @Inject
    public SPLDistributionToolbar(
            ActionsRegistry actionsRegistry
            ) {
    //==============================================================================================
        super(actionsRegistry);

        // Screenshot controls
        addActionButton(SPLDistribScreenshotClipboardAction.class);
        addActionButton(SPLDistribScreenshotFileAction.class);
    }
}
