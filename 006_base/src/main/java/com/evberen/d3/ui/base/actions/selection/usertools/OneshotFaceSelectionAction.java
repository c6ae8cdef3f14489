/*
 * A pick tool that hands the Face under the cursor to a callback supplied by the caller. The
 * constructor limits targets to Face and sets a crosshair cursor. performAction forwards the
 * target entity to the consumer set through setSelectedFaceConsumer.
 */
package com.evberen.d3.ui.base.actions.selection.usertools;

import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;

import java.util.function.Consumer;

import javafx.scene.Cursor;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.Glyph;

public class OneshotFaceSelectionAction extends AbstractUserToolAction<Face> {

	private Consumer<Face> selectedFaceConsumer;
	
	public OneshotFaceSelectionAction(String actionId) {
		super(actionId);
		
		setTargetType(Face.class);
		setActionCursor(Cursor.CROSSHAIR);
		setFontAwesomeIcon(new Glyph("FontAwesome", "\uf245"), Color.BLACK);
	}
	
	public Consumer<Face> getSelectedFaceConsumer() {
		return selectedFaceConsumer;
	}

	public void setSelectedFaceConsumer(Consumer<Face> selectedFaceConsumer) {
		this.selectedFaceConsumer = selectedFaceConsumer;
	}

	@Override
	public void performAction() {
		// With no consumer set, a pick is silently dropped.
		if (selectedFaceConsumer != null) {
			selectedFaceConsumer.accept(getTargetEntity());
		}
	}
	
}
