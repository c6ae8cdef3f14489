/*
 * Makes every SpeakerSetup visible again by clearing its disabled flag, and stays disabled itself
 * when no setup is hidden. A structure listener on the sound system, registered in attachModel and
 * removed in detachModel, adds a property listener to each SpeakerSetup that joins and removes it
 * from each one that leaves. Both listeners call refreshDisabled, so the action follows additions,
 * removals and changes to a setup's hidden state.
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

public class UnhideAllDevicesAction extends AbstractD3Action {
    
    /**
     * Only changes of the disabled property matter, since that flag is what marks a setup as
     * hidden.
     */
    private PropertyChangedListener speakerListener = (args) -> {
        if( args.isChanged("disabled") ) {
            refreshDisabled();
        }
    };
    
    final TreeStructureChangedListener soundSystemListener = new TreeStructureChangedListener() {
        
        @Override
        public void handleChildAddedEvent(StructureChangedArgs<?> args) {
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
    
    public UnhideAllDevicesAction() {
        super("unhidealldevices");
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
        // Without a created project only the base result applies. For example, two visible setups
        // and one hidden one leave the action enabled, while none hidden turns it off.
        if( isProjectCreated() ) {
            /*
             * The Action is disabled if no SpeakerSetup are hidden.
             */
            SoundSystemWrapper wrapper = new SoundSystemWrapper(getProject().getSoundSystem());
            disabled = disabled || !wrapper.isAnyHidden();
        }
        return disabled;
    }
    
    @Override
    public void performAction() {
        
        // Clears the flag on each setup, including ones that are already visible.
        for( SpeakerSetup setup : soundSystemService.getAllSpeakerSetups() ) {
            setup.setDisabled(false);
        }
    }
}
