/*
 * Normalises the headroom of every array that the normalisation service reports as normalisable,
 * after the user confirms. The action takes the base disabled result and also disables itself when
 * a project exists but no array qualifies. A structure listener on the sound system re-evaluates
 * this on child add or remove; it is attached and detached with the model. performAction confirms
 * with the array count, then runs a background task that normalises the arrays one at a time on
 * the FX thread, advancing progress evenly.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup;

import com.evberen.common.core.concurency.BkgTask;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.services.concurency.ProgressBarType;
import com.evberen.d3.ui.base.services.soundsystem.HeadroomNormalisationService;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonType;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormaliseHeadroomAllArraysAction extends AbstractD3Action {

	private static final Logger LOGGER = LoggerFactory.getLogger(NormaliseHeadroomAllArraysAction.class);
	
	@Inject
	private HeadroomNormalisationService headroomNormalisationService;
		
	@Inject
	private D3TasksManagerService tasksManagerService;
	
	/**
	 * Only child add and remove events refresh the state, so changes inside an existing setup do
	 * not re-evaluate it here.
	 */
	private final TreeStructureChangedListener soundSystemListener = new TreeStructureChangedListener() {
		@Override
		public void handleChildAddedEvent(StructureChangedArgs<?> args) {
			refreshDisabled();
		}
		
		@Override
		public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
			refreshDisabled();
		}		
	};
	
	public NormaliseHeadroomAllArraysAction() {
		super("normaliseheadroomall");
	}
	
	@Override
	public void configure() {
		super.configure();
		/*
		 * This action will obviously determine changes in the SPL model,
		 * hence it is an SPL invalidating action.
		 */
		setSplInvalidAction(true);
	}
	
	@Override
	public void attachModel() {
		super.attachModel();
		getProject().getSoundSystem().addStructureListener(soundSystemListener);
	}
	
	@Override
	public void detachModel() {
		super.detachModel();
		getProject().getSoundSystem().removeStructureListener(soundSystemListener);
	}
	
	@Override
	protected boolean evaluateDisabled() {
		boolean disabled = super.evaluateDisabled();
		
		// With no created project, the normalisable search is skipped and the base result is
		// returned.
		if (isProjectCreated()) {
			
			return (
				disabled || 
				headroomNormalisationService.findNormalisableArrays().isEmpty()
			);
			
		}	
		
		return disabled;
		
	}

	@Override
	public void performAction() {
		
		// The list is captured once; the task works on this snapshot even if the sound system
		// changes after confirmation.
		final List<SpeakerSetup> arrays = headroomNormalisationService.findNormalisableArrays();
		
		// Returning on an empty list also keeps the per-array progress division below from
		// dividing by zero.
		if (arrays.isEmpty()) {
			return;
		}

		// The array count fills the bundle message, e.g. 3 arrays are substituted for its first
		// placeholder.
		String message = MessageFormat.format(getActionsBundle().getString("normaliseheadroomall.confirmation.question"), arrays.size());
		Optional<ButtonType> userAnswer = dialogFactoryService.showConfirmationDialog(message);
		
		// An empty answer or any button other than YES cancels without changing anything.
		if(!userAnswer.isEmpty() && userAnswer.get() == ButtonType.YES) {
			
			BkgTask<Void> task = new BkgTask<Void>("normalising-headroom") {
				
				@Override
				protected Void call() throws Exception {
					
					// Example: 4 arrays give 0.25 per array, so progress sums to 1.0.
					double progressPerArray = 1.0/arrays.size();
					
					for (SpeakerSetup setup : arrays) {
						
						getContext().publishMessage("Normalising "+setup.getName()+"...");
						
						getContext().callSyncOnFxThread(()->{
						
							// A failure is logged and the loop goes on with the next array;
							// progress still advances for the failed one.
							try {
								headroomNormalisationService.normalise(setup);
							} catch(Exception e) {
								LOGGER.error("Headroom normalisation failed for array '{}'", setup.getName(), e);
							}
						});
						
						getContext().incrementProgress(progressPerArray);						
						
					}
					
					getContext().publishMessage("");
					
					return null;
					
				}
				
			};
			
			tasksManagerService.executeTask(task, ProgressBarType.IN_STATUS_BAR);
			
		} else {
			return;
		}

	}
	

}
