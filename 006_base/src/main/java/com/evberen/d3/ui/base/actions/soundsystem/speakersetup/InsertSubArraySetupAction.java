/*
 * Adds a sub-array speaker setup from a device type and name chosen in a sub-array wizard.
 * performAction shows the wizard, and on Finish it runs a background task reported in the status
 * bar. On the FX thread, the task switches from Venue to Loudspeakers if needed, adds the setup,
 * names it, marks it initialised and selects it. configure ties the enabled state to UI context
 * changes and marks the action as SPL-invalidating.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup;

import com.google.inject.Injector;
import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.javafx.mafont.MAFont;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.wizards.inserts.InsertSubArrayWizard;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ButtonBar;
import javafx.scene.paint.Color;

import javax.inject.Inject;

public class InsertSubArraySetupAction extends AbstractD3Action {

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
	
	public InsertSubArraySetupAction() {
		super("insertSubArraySetup");
	}

	@Override
	public void configure() {
		super.configure();
		setMAFontIcon(MAFont.Glyph.SPEAKER_ADD, Color.BLACK);
		// Each context change re-evaluates the disabled state; the listener is registered in
		// configure and not removed in this class.
		uiModel.contextProperty().addListener((ChangeListener<UIContext>) (observable, oldValue, newValue)->{
			refreshDisabled();
		});
		setSplInvalidAction(true);
	}
	
	@Override
	public void performAction() {
		
		InsertSubArrayWizard wizard = injector.getInstance(InsertSubArrayWizard.class);
		
		wizard.showAndWait().ifPresent(result -> {
			
			if (result.getButtonData() == ButtonBar.ButtonData.FINISH) {
				
				// Read under the keys "deviceType" and "deviceName" only after Finish was pressed.
				String speakerId = (String) wizard.getSettings().get("deviceType");
				String speakerName = (String) wizard.getSettings().get("deviceName");
				
				BkgTask<Void> task = new BkgTask<Void>("inserting-subarraysetup") {
									
					@Override
					protected Void call() throws Exception {
						
						getContext().publishMessage("Inserting Sub Array Setup...");
						// Two 0.5 increments around the FX work bring progress to 1.0.
						getContext().incrementProgress(0.5);
						
						getContext().callSyncOnFxThread(()->{
							
							// Only the Venue context causes a switch to Loudspeakers.
							if (uiModel.getContext()==UIContext.VENUE) {
								/*
								 * When a speaker setup is added,
								 * switch to the Loudspeakers context.
								 */
								uiModel.setContext(UIContext.LOUDSPEAKERS);
							}							
							
							SpeakerSetup setup = soundSystemService.addSubArraySetup(speakerId);
							
							setup.setName(speakerName);
							
							setup.setInitialised(true);
							
							// Selection happens directly inside this FX callback, right after the
							// setup is named and initialised.
							selectionUIService.select(setup);
							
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
