package com.evberen.d3.ui.base.actions.exports.spl;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.spl.SPLFreqResponseToolDialog;
import com.evberen.d3.ui.base.services.SceneManagerUIService;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * This action is responsible to retrieve a simulation result and export it to an output csv file.
 */
public class SPLFreqResponseExportFileAction  extends AbstractD3Action {
    /**
     * Service to access the interface between the specific controller main "views-scenario" interface
     * and its toolbox interface components
     */
    @Inject private SceneManagerUIService sceneManager;

    /**
     * Construct the action.
     */
    public SPLFreqResponseExportFileAction() {
        // Key used to look up the action's text in the actions bundle.
        super("export2csvaction");
        // The icon is set in the constructor, not in configure, so it applies before any
        // configuration runs.
        setFontAwesomeIcon(FontAwesome.Glyph.SAVE, Color.BLACK);
    }

    @Override
    public void performAction() {
        // Only acts on a frequency response dialog that is already open; the action does nothing
        // if none is open.
        SPLFreqResponseToolDialog toolDialog = sceneManager.getOpenedDialog(SPLFreqResponseToolDialog.class);
        if(toolDialog != null) {
            toolDialog.exportData();
        }
    }
}
