/*
 * Opens the SPL frequency response tool dialog with the same single-instance check as the
 * distribution dialog action. If sceneManager already has a dialog of this class open, the click
 * does nothing; otherwise a dialog from the injector is opened. Its icon is an MAFont glyph rather
 * than a FontAwesome one.
 */
package com.evberen.d3.ui.base.actions.soundpressure;

import com.google.inject.Injector;
import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.spl.SPLFreqResponseToolDialog;
import com.evberen.d3.ui.base.services.SceneManagerUIService;

import javafx.scene.paint.Color;

import javax.inject.Inject;

public class OpenSPLFreqResponseToolDialogAction extends AbstractD3Action {

	@Inject
	protected Injector injector;
	
    @Inject
	private SceneManagerUIService sceneManager;
    
    public OpenSPLFreqResponseToolDialogAction	() {
        super("OpenSPLFreqResponseToolDialogAction");
    }

    @Override
	public void configure() {
		super.configure();
		setMAFontIcon(MAFont.Glyph.FREQ_RESPONSE, Color.BLACK);
	}
    
    @Override
    public void performAction() {

    	if (sceneManager.isDialogOpened(
    			SPLFreqResponseToolDialog.class)) {
    		return;
    	}
    	
		SPLFreqResponseToolDialog dialog = injector.getInstance(SPLFreqResponseToolDialog.class);

    	sceneManager.openDialog(dialog);
    }

}
