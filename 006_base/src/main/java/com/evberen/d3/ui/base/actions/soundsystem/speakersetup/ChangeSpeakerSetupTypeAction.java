/*
 * Replaces the selected speaker setup with a device of another library type chosen in a wizard.
 * performAction opens the wizard preset with the setup's current library id. Only when the user
 * finishes with a different id does it call replaceAudioDevice. That method wraps the change in a
 * background task shown in the status bar. The task runs the model edits synchronously on the FX
 * thread: duplicate with the new type, copy symmetry, clear the selection, remove the original,
 * then queue selection of the new setup.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup;

import com.google.inject.Injector;
import com.evberen.common.core.concurency.BkgTask;
import com.evberen.d3.core.services.model.soundsystem.ReplacementService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.wizards.inserts.InsertAudioDeviceWizard;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

public class ChangeSpeakerSetupTypeAction extends AbstractD3Action {

	@Inject
	private Injector injector;	
	
	@Inject
	private SelectionUIService selectionUIService;
	
	@Inject
	private D3TasksManagerService tasksManagerService;
	
	@Inject
	private ReplacementService replacementService;
	
	public ChangeSpeakerSetupTypeAction() {
		super("changeSpeakerSetupType");
	}

	@Override
	public void configure() {
		super.configure();
		setFontAwesomeIcon(FontAwesome.Glyph.PENCIL, Color.BLACK);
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
		
		// The cast relies on the selection being a SpeakerSetup, the selection class set in
		// configure.
		SpeakerSetup selectedSetup = (SpeakerSetup) selectionUIService.getSelectedModelObject();
		
		InsertAudioDeviceWizard wizard = injector.getInstance(InsertAudioDeviceWizard.class);
		// Seeds the wizard with the current library id.
		wizard.getProperties().put(InsertAudioDeviceWizard.LIBRARY_ID, selectedSetup.getLibraryId());
		wizard.setFinishButtonText("Change");
		
		wizard.showAndWait().ifPresent(result->{
			
			if (result.getButtonData() == ButtonBar.ButtonData.FINISH) {
				
				String newSpeakerId = (String) wizard.getSettings().get("deviceType");
				
								
				// Choosing the same device type leaves the model untouched.
				if (!newSpeakerId.equals(selectedSetup.getLibraryId())) {
					replaceAudioDevice(selectedSetup, newSpeakerId);
				}
				
			}
			
		});
		
		
	}

	protected void replaceAudioDevice(SpeakerSetup sourceSpeaker, String libraryId) {
		
		BkgTask<Void> task = new BkgTask<Void>("replacing-speaker") {
			
			@Override
			protected Void call() throws Exception {
				
				getContext().publishMessage("Replacing speaker...");
				// Progress is split into two halves around the FX work, 0.5 + 0.5 = 1.0.
				getContext().incrementProgress(0.5);

				// The task waits here until the model edits have run on the FX thread, so the
				// second progress step only follows a finished replacement.
				getContext().callSyncOnFxThread(()->{
					SpeakerSetup newSetup = replacementService.duplicateSpeaker(sourceSpeaker, libraryId);
					replacementService.duplicateSymmetry(sourceSpeaker, newSetup);
					
					// The selection is cleared before the original is removed, so the removed
					// setup is no longer selected.
					selectionUIService.selectNone();
					
					replacementService.removeOriginalSpeaker(sourceSpeaker);
					
					// Selecting the new setup is queued to run after the current FX callback,
					// which is after the removal.
					Platform.runLater(()->{
						selectionUIService.select(newSetup);
					});

				});

				
				
				getContext().incrementProgress(0.5);
				getContext().publishMessage("");
				return null;
			}
			
			
		};
		
		tasksManagerService.executeTask(task, ProgressBarType.IN_STATUS_BAR);

	}
	
}
