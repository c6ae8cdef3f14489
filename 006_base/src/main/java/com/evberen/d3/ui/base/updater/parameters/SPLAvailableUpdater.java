/*
 * Keeps the UI model's SPL availability indicator and warning message text in step with the sound
 * pressure service. Every trigger funnels into one method that reads both values from the service
 * and writes them to the UI model: background tasks added or removed, a speaker setup's tfReady
 * change, speaker setups added or removed, and coverage zones extended or shrunk. initialise must
 * be called to register the background task listener; before that, only the event handlers refresh
 * the values.
 */
package com.evberen.d3.ui.base.updater.parameters;

import com.evberen.d3.core.updater.base.AbstractModelUpdater;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.soundpressure.SoundPressureUIService;

import javafx.collections.ListChangeListener;

import javax.inject.Inject;

/**
 * Updater to keep track of whether SPL prediction can be run.
 */
public class SPLAvailableUpdater extends AbstractModelUpdater {

    //------------------------------------------------------------------------------------//
    //-----------------------------------   FIELDS   -------------------------------------//
    //------------------------------------------------------------------------------------//

    @Inject
    private UIModel uiModel;

    @Inject
    private SoundPressureUIService soundPressureUIService;

    //------------------------------------------------------------------------------------//
    //----------------------------   CONSTRUCTION / LIFECYCLE   --------------------------//
    //------------------------------------------------------------------------------------//

    public void initialise() {
        // Each call adds another listener, so calling initialise twice repeats every refresh. The
        // cast selects the ListChangeListener overload of addListener over the
        // InvalidationListener one.
        uiModel.getBackgroundTasks().addListener((ListChangeListener<Object>) c -> {
            // One change can hold several sub-changes, and next must be called before querying
            // each. Every added or removed sub-change triggers a refresh, so a batch holding two
            // of them refreshes twice, while permutations and updates are skipped.
            while (c.next()) {
                if (c.wasAdded() || c.wasRemoved()) {
                    updateSPLAvailableAndInfo();
                }
            }
        });
    }

    //------------------------------------------------------------------------------------//
    //-----------------------------------  API  METHODS  ---------------------------------//
    //------------------------------------------------------------------------------------//

    public void handleSpeakerSetupChangedEvent(SpeakerSetup setup, String property, PropertyChangedArgs args){
        // Only tfReady affects availability and other properties fall to the empty default;
        // property must not be null.
        switch (property) {
            case "tfReady":
                updateSPLAvailableAndInfo();
                break;
            default:
        }
    }

    public void handleSpeakerSetupAddedEvent(SpeakerSetup speakerSetup) {
        updateSPLAvailableAndInfo();
    }

    public void handleSpeakerSetupRemovedEvent(SpeakerSetup speakerSetup) {
        updateSPLAvailableAndInfo();
    }
    
    public void handleCoverageExtended(Coverage.Zone zone, AbstractEntity entity) {
        updateSPLAvailableAndInfo();
    }

    public void handleCoverageShrunk(Coverage.Zone zone, AbstractEntity entity) {
        updateSPLAvailableAndInfo();
    }

    //------------------------------------------------------------------------------------//
    //---------------------------------   GROUP / NOTIES   -------------------------------//
    //------------------------------------------------------------------------------------//

    private void updateSPLAvailableAndInfo() {
        // The two values are read from the service separately, and the availability flag is
        // written before the message text.
        boolean splAvailable = soundPressureUIService.isSplAvailable();
        uiModel.getIndicators().setSplAvailable(splAvailable);
        String splInfo = soundPressureUIService.getSplInfo();
        uiModel.setWarningMessages(splInfo);
    }

}
