/*
 * A pick tool for SpeakerSetup targets. The constructor restricts picks to SpeakerSetup and sets a
 * crosshair cursor. performAction passes the picked entity to whatever consumer was last set, so
 * callers must set the consumer before the tool is used.
 */
package com.evberen.d3.ui.base.actions.selection.usertools;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;

import java.util.function.Consumer;

import javafx.scene.Cursor;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.Glyph;

public class OneshotSpeakerSelectionAction extends AbstractUserToolAction<SpeakerSetup> {

	private Consumer<SpeakerSetup> selectedSpeakerConsumer;
	
	public OneshotSpeakerSelectionAction(String actionId) {
		super(actionId);
		
		setTargetType(SpeakerSetup.class);
		setActionCursor(Cursor.CROSSHAIR);
		setFontAwesomeIcon(new Glyph("FontAwesome", "\uf245"), Color.BLACK);
	}
	
	public Consumer<SpeakerSetup> getSelectedSpeakerConsumer() {
		return selectedSpeakerConsumer;
	}

	public void setSelectedSpeakerConsumer(Consumer<SpeakerSetup> selectedSpeakerConsumer) {
		this.selectedSpeakerConsumer = selectedSpeakerConsumer;
	}

	@Override
	public void performAction() {
		// Without a consumer the pick has no effect. The consumer stays in place across picks
		// until it is replaced.
		if (selectedSpeakerConsumer != null) {
			selectedSpeakerConsumer.accept(getTargetEntity());
		}
	}
	
}
