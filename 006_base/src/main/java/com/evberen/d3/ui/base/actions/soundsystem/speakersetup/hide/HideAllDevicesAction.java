/*
 * Hides every SpeakerSetup by setting its disabled flag, and stays disabled itself when nothing is
 * left to hide. While a model is attached, a structure listener on the sound system attaches a
 * property listener to each SpeakerSetup that is added and detaches it from each one that is
 * removed. Both listeners call refreshDisabled, so adding or removing setups, or flipping a
 * setup's disabled flag, updates the action.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup.hide;

import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.utils.wrappers.SoundSystemWrapper;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import javax.inject.Inject;

public class HideAllDevicesAction extends AbstractD3Action {
    
    /**
     * Reacts only to the disabled property, the flag that means hidden here; other property
     * changes are ignored.
     */
    private PropertyChangedListener speakerListener = (args) -> {
        if( args.isChanged("disabled") ) {
            refreshDisabled();
        }
    };
    
    final TreeStructureChangedListener soundSystemListener = new TreeStructureChangedListener() {
        
        @Override
        public void handleChildAddedEvent(StructureChangedArgs<?> args) {
            // Other child entity types still trigger a refresh but get no property listener.
            if( args.getEntity() instanceof SpeakerSetup ) {
                SpeakerSetup speakerSetup = (SpeakerSetup) args.getEntity();
                speakerSetup.addEntityChangedListener(speakerListener);
            }                   
            refreshDisabled();
        }
        
        @Override
        public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
            if( args.getEntity() instanceof SpeakerSetup ) {
                SpeakerSetup speakerSetup = (SpeakerSetup) args.getEntity();
                speakerSetup.removeEntityChangedListener(speakerListener);
            }
            refreshDisabled();
        }
    };

    
    @Inject
    protected SoundSystemService soundSystemService;
    
    public HideAllDevicesAction() {
        super("hidealldevices");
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
        if( isProjectCreated() ) {
            /*
             * The Action is disabled if all SpeakerSetup are already hidden.
             */
            SoundSystemWrapper wrapper = new SoundSystemWrapper(getProject().getSoundSystem());
            // For example, with three setups of which two are hidden the action stays enabled;
            // once the third is hidden it turns off.
            disabled = disabled || wrapper.areAllHidden();
        }
        return disabled;
    }
    
    @Override
    public void performAction() {
         
        /* Hide all speakers. */
        for( SpeakerSetup setup : soundSystemService.getAllSpeakerSetups() ) {
            setup.setDisabled(true);
        }
    }

}
