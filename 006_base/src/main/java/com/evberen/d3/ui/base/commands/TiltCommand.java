/*
 * Sets a speaker set-up's tilt as an undoable, mergeable command. execute records the current
 * tilt, then applies the new one through a service picked from the set-up's type. undo passes the
 * recorded tilt to that same service, so it depends on execute having run.
 */
package com.evberen.d3.ui.base.commands;

import com.evberen.d3.core.commands.Command;
import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.services.speakersetup.base.SpeakerSetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.utils.SpeakerUIServiceFactory;

import javax.inject.Inject;

/**
 * Command class for tilting speaker set-ups.
 *
 */
public class TiltCommand extends D3Command {

    @Inject
    private SpeakerUIServiceFactory speakerServiceFactory;
    private SpeakerSetupUIService setupService;
    private SpeakerSetup setup;
    private double tilt;
    private double oldTilt;

    public void setSetup(SpeakerSetup setup) {
        this.setup = setup;
    }

    public void setTilt(double tilt) {
        this.tilt = tilt;
    }

    @Override
    public void execute() {
        oldTilt = setup.getTilt();

        setupService = speakerServiceFactory.create(setup.getType());
        setupService.tilt(setup, tilt);
    }

    @Override
    public void undo() {
        setupService.tilt(setup, oldTilt);
    }

    /**
     * Merge partners must be tilt commands on the very same set-up object; a null set-up on the
     * other command never merges.
     */
    @Override
    public boolean canMerge(Command command) {
        if (command instanceof TiltCommand) {
            TiltCommand cmd = (TiltCommand) command;

            return cmd.getSetup() != null && cmd.getSetup() == setup;
        }

        return false;
    }

    /**
     * Keeps only the newest tilt value. For example, merging a tilt of 8 into this command's tilt
     * of 5 leaves tilt at 8, while oldTilt is untouched.
     */
    @Override
    public void merge(Command command) {
        TiltCommand tiltCmd = (TiltCommand) command;
        setTilt(tiltCmd.getTilt());
    }

    SpeakerSetup getSetup() {
        return setup;
    }

    double getTilt() {
        return tilt;
    }

    @Override
    public String toString() {
        return "Tilt " + (setup == null ? "<No Speaker Selected>" : setup.getName());
    }
}
