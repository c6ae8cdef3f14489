/*
 * A button that cancels the running SPL calculation. configure watches the UI model's background
 * task list, and on every change it enables the button only if the tasks manager reports the
 * "spl-task" id as running. performAction asks SoundPressureUIService to cancel and disables the
 * button at once.
 */
package com.evberen.d3.ui.base.actions.soundpressure;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.concurency.D3TasksManagerService;
import com.evberen.d3.ui.base.soundpressure.SoundPressureUIService;

import javafx.collections.ListChangeListener;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

public class CancelSPLTaskAction extends AbstractD3Action {

    @Inject
    private SoundPressureUIService soundPressureUIService;

    @Inject
    private UIModel uiModel;

    @Inject
    private D3TasksManagerService tasksManagerService;

    public CancelSPLTaskAction() {
        super("canceltaskaction");
        setFontAwesomeIcon(FontAwesome.Glyph.TIMES_CIRCLE, Color.RED);
    }

    @Override
    public void configure() {
        super.configure();
        // enable only while an SPL task is running
        uiModel.getBackgroundTasks().addListener((ListChangeListener<Object>) c -> {
            boolean splTaskExists = tasksManagerService.isRunning("spl-task");
            setDisabled(!splTaskExists);
        });
    }

    @Override
    public void performAction() {
        soundPressureUIService.cancelSPLTask();
        // Disabling here does not wait for the task list to change, so a second click cannot
        // repeat the cancel request. The next change to the list recomputes the state.
        setDisabled(true);
    }
}
