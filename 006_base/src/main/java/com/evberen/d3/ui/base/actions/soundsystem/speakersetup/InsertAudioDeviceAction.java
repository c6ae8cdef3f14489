/*
 * Adds a new speaker setup from a device type and name chosen in a wizard. performAction shows the
 * wizard, and on Finish it runs a background task reported in the status bar. On the FX thread,
 * the task switches from Venue to Loudspeakers if needed, adds the setup through the sound system
 * service, names it and marks it initialised, then queues its selection. configure ties the
 * enabled state to UI context changes and marks the action as SPL-invalidating.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup;

import com.google.inject.Injector;
import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.wizards.inserts.InsertAudioDeviceWizard;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ButtonBar;
import javafx.scene.paint.Color;

import javax.inject.Inject;

public class InsertAudioDeviceAction extends AbstractD3Action {

	@Inject
	private Injector injector;	
	
	@Inject
	private SoundSystemService soundSystemService;
	
	@Inject
	private SelectionUIService selectionUIService;
	
	@Inject
	private D3TasksManagerService tasksManagerService;
	
	@Inject
	private UIModel uiModel;
	
	public InsertAudioDeviceAction() {
		super("insertaudiodevice");
	}

	@Override
	public void configure() {
		super.configure();
		setMAFontIcon(MAFont.Glyph.SPEAKER_ADD, Color.BLACK);
		// Every context change re-evaluates the disabled state; this listener is added in
		// configure and is not removed in this class.
		uiModel.contextProperty().addListener((ChangeListener<UIContext>) (observable, oldValue, newValue)->{
			refreshDisabled();
		});
		setSplInvalidAction(true);
	}
	
	@Override
	public void performAction() {
		
		InsertAudioDeviceWizard wizard = injector.getInstance(InsertAudioDeviceWizard.class);
		
		wizard.showAndWait().ifPresent(result -> {
			
			if (result.getButtonData() == ButtonBar.ButtonData.FINISH) {
				
				// Both values are read from the wizard settings under the keys "deviceType" and
				// "deviceName" once the user has finished.
				String speakerId = (String) wizard.getSettings().get("deviceType");
				String speakerName = (String) wizard.getSettings().get("deviceName");
				
				BkgTask<Void> task = new BkgTask<Void>("inserting-speaker") {
									
					@Override
					protected Void call() throws Exception {
						
						getContext().publishMessage("Inserting speaker...");
						getContext().incrementProgress(0.5);
						
						// The task blocks until this block has run on the FX thread, so the final
						// progress half follows the insertion.
						getContext().callSyncOnFxThread(()->{
							
							// Only the Venue context triggers a switch; any other context is kept
							// as it is.
							if (uiModel.getContext()==UIContext.VENUE) {
								/*
								 * When a speaker setup is added,
								 * switch to the Loudspeakers context.
								 */
								uiModel.setContext(UIContext.LOUDSPEAKERS);
							}							
							
							SpeakerSetup setup = soundSystemService.addSpeakerSetup(speakerId);
							
							setup.setName(speakerName);
							
							// The setup is marked initialised only after it has been named.
							setup.setInitialised(true);
							
							// Selection is queued to run after this FX callback completes.
							Platform.runLater(()->{
								selectionUIService.select(setup);
							});
							
						});
						
						getContext().incrementProgress(0.5);
						getContext().publishMessage("");
						return null;
					}
				};
				
				tasksManagerService.executeTask(task, ProgressBarType.IN_STATUS_BAR);		

			}			
			
		});
		
		
	}
	
}
