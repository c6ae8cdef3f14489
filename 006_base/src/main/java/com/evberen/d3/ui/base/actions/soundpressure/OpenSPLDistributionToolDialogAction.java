/*
 * Opens the SPL distribution tool dialog through the scene manager, keeping it to one open
 * instance. performAction returns early when the scene manager reports a dialog of that class
 * already open. Otherwise it gets a dialog from the injector and passes it to openDialog. The icon
 * is set in configure, after the base configuration.
 */
package com.evberen.d3.ui.base.actions.soundpressure;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.spl.SPLDistributionToolDialog;
import com.evberen.d3.ui.base.services.SceneManagerUIService;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

public class OpenSPLDistributionToolDialogAction extends AbstractD3Action {

	@Inject
	protected Injector injector;
	
    @Inject
	private SceneManagerUIService sceneManager;
    
    public OpenSPLDistributionToolDialogAction	() {
        super("OpenSplDistributionToolDialogAction");
    }

	@Override
	public void configure() {
		super.configure();
		setFontAwesomeIcon(FontAwesome.Glyph.BAR_CHART, Color.WHITE);
	}
	
    @Override
    public void performAction() {

    	if (sceneManager.isDialogOpened(
    			SPLDistributionToolDialog.class)) {
    		return;
    	}
    	
    	SPLDistributionToolDialog dialog = injector.getInstance(SPLDistributionToolDialog.class);

    	sceneManager.openDialog(dialog);
    }

}
