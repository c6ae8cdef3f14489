/*
 * Tool action that assigns a stored layer to the face the user targets: the constructor sets a
 * crosshair cursor and Face as the target type, setLayer must be called first, and performAction
 * hands the face, cast to Composite, and the layer to the venue service.
 */
package com.evberen.d3.ui.base.actions.layers;

import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;

import javafx.scene.Cursor;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.Glyph;

public class EditLayerAction extends AbstractUserToolAction<Face> {

	@Inject
	private VenueService venueService;
	private Layer layer;
	public EditLayerAction() {
		super("editlayeraction");
        setFontAwesomeIcon(new Glyph("FontAwesome", "\uf245"), Color.valueOf("#333333"));
		setActionCursor(Cursor.CROSSHAIR);
		setTargetType(Face.class);
	}

	public void setLayer(Layer layer) {
		this.layer = layer;
	}

	@Override
	public void performAction() {
		Face face = getTargetEntity();
		// Does nothing if no layer has been set or no face is targeted.
		if(layer!=null && face!=null) {
			venueService.assignLayer((Composite) face, layer);
		}
	}
}
