/*
 * Offers a confirmed bulk delete of every SpeakerSetup in the project's sound system. attachModel
 * registers a structure listener on the sound system and detachModel removes it, so child
 * additions and removals call refreshDisabled while a model is attached. evaluateDisabled keeps
 * the action off when the base class says so or, once a project exists, when the sound system
 * holds no speakers. performAction asks for confirmation, clears any SpeakerSetup selection, then
 * removes each setup through SoundSystemService.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.SoundSystemWrapper;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonType;

import javax.inject.Inject;

public class RemoveAllAudioDevicesAction  extends AbstractD3Action {
    
    @Inject
    protected SoundSystemService soundSystemService;
    
    /**
     * Any child added to or removed from the sound system can change whether speakers exist, so
     * both events call refreshDisabled.
     */
    private TreeStructureChangedListener soundSystemListener = new TreeStructureChangedListener() {
        @Override
        public void handleChildAddedEvent(StructureChangedArgs<?> args) {
            refreshDisabled();
        }
        @Override
        public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
            refreshDisabled();
        }        
    };

    public RemoveAllAudioDevicesAction() {
        super("removealldevices");
    }
    
    @Override
    public void configure() {
        super.configure();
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
        // Without a created project there is no sound system to inspect, so only the base result
        // counts.
        if( isProjectCreated() ) {
            SoundSystemWrapper systemWrapper = new SoundSystemWrapper(getProject().getSoundSystem());
            disabled = disabled || ! systemWrapper.containsSpeakers();
        }
        return disabled;
    }
    
    @Override
    public void performAction() {

        /*
         * Get the user confirmation first.
         */
        String message = getActionsBundle().getString("removealldevices.confirmation.question");
        Optional<ButtonType> userAnswer = dialogFactoryService.showConfirmationDialog(message);
        
        // Only an explicit YES answer deletes; any other button leaves the model untouched.
        if( userAnswer.get() == ButtonType.YES ) {            
            /*
             * If we had a selected SpeakerSetup, then we need to unselect it.
             */
            if( selectionUIService.isSelected(SpeakerSetup.class) ) {
                selectionUIService.selectNone();
            }
            /*
             * Then we perform the delete.
             */
            List<SpeakerSetup> allSpeakers = new ArrayList<>(soundSystemService.getAllSpeakerSetups());
            for( SpeakerSetup speakerSetup : allSpeakers ) {
                soundSystemService.removeSpeakerSetup(speakerSetup);
            }
        }
    }
}
