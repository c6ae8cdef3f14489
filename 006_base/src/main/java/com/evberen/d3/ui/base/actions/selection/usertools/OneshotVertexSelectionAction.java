/*
 * Picks a Vertex and passes it to a consumer supplied by the caller, the same way the face and
 * speaker variants do. It also ties vertex visibility to the tool: configure registers a listener
 * on the tool's selected state that asks VenueService to show or hide every vertex.
 */
package com.evberen.d3.ui.base.actions.selection.usertools;

import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;

import java.util.function.Consumer;

import javafx.scene.Cursor;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.Glyph;

public class OneshotVertexSelectionAction extends AbstractUserToolAction<Vertex> {

	@Inject
	private VenueService venueService;
	
	private Consumer<Vertex> selectedVertexConsumer;
	
	public OneshotVertexSelectionAction(String actionId) {
		super(actionId);
		
		setTargetType(Vertex.class);
		setActionCursor(Cursor.CROSSHAIR);
		setFontAwesomeIcon(new Glyph("FontAwesome", "\uf245"), Color.BLACK);
	}
	
	public Consumer<Vertex> getSelectedVertexConsumer() {
		return selectedVertexConsumer;
	}

	public void setSelectedVertexConsumer(Consumer<Vertex> selectedVertexConsumer) {
		this.selectedVertexConsumer = selectedVertexConsumer;
	}

	@Override
	public void configure() {
		super.configure();
		
		// show all vertices only while this tool is selected
		this.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// The new selected flag is passed straight through, so deselecting the tool hides the
			// vertices again. venueService must be injected before this listener first fires.
			venueService.makeAllVerticesVisible(newValue);
		});
	}
	
	@Override
	public boolean isValidTarget(Object target) {
		return super.isValidTarget(target);
	}
	
	@Override
	public void performAction() {
		// With no consumer set, the picked vertex is ignored.
		if (selectedVertexConsumer != null) {
			selectedVertexConsumer.accept(getTargetEntity());
		}
	}
	
}
