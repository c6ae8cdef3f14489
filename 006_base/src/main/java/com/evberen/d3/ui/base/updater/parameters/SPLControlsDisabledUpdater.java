/*
 * Disables SPL-sensitive controls in the UI while a sound pressure calculation runs in an open
 * project. The only trigger is the background task listener registered by initialise. Each added
 * or removed task recomputes the flag from the service's running state and the model service's
 * project-created state.
 */
package com.evberen.d3.ui.base.updater.parameters;

import com.evberen.d3.core.updater.base.AbstractModelUpdater;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.soundpressure.SoundPressureUIService;

import javafx.collections.ListChangeListener;

import javax.inject.Inject;

/**
 * Updater to disable controls which can not be modified whilst SPL prediction is running.
 */
public class SPLControlsDisabledUpdater extends AbstractModelUpdater {

    //------------------------------------------------------------------------------------//
    //-----------------------------------   FIELDS   -------------------------------------//
    //------------------------------------------------------------------------------------//

    @Inject
    private UIModel uiModel;

    @Inject
    private ProjectModelService modelService;

    @Inject
    private SoundPressureUIService soundPressureUIService;

    //------------------------------------------------------------------------------------//
    //----------------------------   CONSTRUCTION / LIFECYCLE   --------------------------//
    //------------------------------------------------------------------------------------//

    public void initialise() {
        // Each call registers one more listener, so initialise should run once; the cast picks the
        // list-change overload.
        uiModel.getBackgroundTasks().addListener((ListChangeListener<Object>) c -> {
            while (c.next()) {
                if (c.wasAdded() || c.wasRemoved()) {
                    updateControlsDisabled();
                }
            }
        });
    }

    //------------------------------------------------------------------------------------//
    //---------------------------------   GROUP / NOTIES   -------------------------------//
    //------------------------------------------------------------------------------------//

    private void updateControlsDisabled() {
        // Both conditions must hold: for example, running true with no project created gives false
        // and leaves controls enabled. Only task list changes trigger this, so creating or closing
        // a project alone does not recompute the flag.
        boolean splRunning = soundPressureUIService.isSplRunning();
        boolean projectCreated = modelService.isProjectCreated();
        uiModel.getIndicators().setSplControlsDisabled(splRunning && projectCreated);
    }

}
