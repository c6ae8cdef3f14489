/*
 * Opens a camera tool dialog obtained from the injector, and is disabled while the view mode is
 * slice. A static field shared by every instance holds the last dialog, so a second one is not
 * opened while it still shows.
 */
package com.evberen.d3.ui.base.actions.camera;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.camera.CameraToolDialog;
import com.evberen.d3.ui.base.model.ViewMode;

import javafx.scene.paint.Color;
import javafx.stage.Modality;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

public class OpenCameraToolDialogAction extends AbstractD3Action
{
	@Inject
	protected Injector injector;

	private static CameraToolDialog openedDialog;

	public OpenCameraToolDialogAction()
	{
		super("OpenCameraToolDialogAction");
	}

	@Override
	public void configure()
	{
		super.configure();
		
		setFontAwesomeIcon(FontAwesome.Glyph.VIDEO_CAMERA, Color.rgb(51, 51, 51));
	}
	
	@Override
	protected boolean evaluateDisabled()
	{
		boolean disabled = super.evaluateDisabled();

		// Adds slice view mode to the base class's disabled conditions.
		return disabled || uiModel.getViewMode() == ViewMode.SLICE;
	}

	@Override
	public void performAction() 
	{
		// Only one camera tool dialog is shown at a time
		if (openedDialog != null && openedDialog.isShowing())
		{
			return;
		}

		openedDialog = injector.getInstance(CameraToolDialog.class);
		openedDialog.initModality(Modality.NONE);
		// showAndWait blocks this call until the dialog closes, though with no modality other
		// windows stay usable meanwhile.
		openedDialog.showAndWait();
	}
}
