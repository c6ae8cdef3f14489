/*
 * Deep-copies the currently selected speaker setup and selects the copy. configure marks the
 * action as SPL-invalidating and binds it to SpeakerSetup selections. performAction runs directly
 * on the calling thread, without a background task.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup;

import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.core.services.model.soundsystem.DuplicationService;
import com.evberen.d3.core.services.model.soundsystem.DuplicationType;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javafx.scene.paint.Color;

import javax.inject.Inject;

public class DuplicateSpeakerSetupAction extends AbstractD3Action {

	@Inject
	private DuplicationService duplicationService;
	
	@Inject
	private SelectionUIService selectionUIService;
	
	public DuplicateSpeakerSetupAction() {
		super("duplicatespeakersetup");
	}

	@Override
	public void configure() {
		super.configure();
		setMAFontIcon(MAFont.Glyph.SPEAKER_DUPLICATE, Color.BLACK);
		setSplInvalidAction(true);
		/*
		 * This action is performed on one or more Array Setups.
		 */
		setActionSelectionClass(SpeakerSetup.class);
	}
	
	@Override
	protected boolean evaluateDisabled() {
		return super.evaluateDisabled();
	}
	
	@Override
	public void performAction() {
		
		SpeakerSetup selectedSetup = selectionUIService.getSelectedModelObject(SpeakerSetup.class);
		
		// When the typed lookup yields null, the action does nothing.
		if (selectedSetup != null) {
			
			SpeakerSetup speakerCopy = duplicationService.deepDuplication(selectedSetup, DuplicationType.DUPLICATE);
			
			// Selecting the copy moves the selection away from the source setup.
			selectionUIService.select(speakerCopy);
			
		}
		
	}
	
}
