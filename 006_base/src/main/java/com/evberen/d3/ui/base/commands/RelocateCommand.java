/*
 * Moves a speaker set-up to a new position as an undoable, mergeable command. execute records the
 * current position, then relocates through a service chosen by the set-up's type. undo relocates
 * back to the recorded point with that same service, so execute must run before undo.
 */
package com.evberen.d3.ui.base.commands;

import com.evberen.d3.core.commands.Command;
import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.services.speakersetup.base.SpeakerSetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.utils.SpeakerUIServiceFactory;

import javax.inject.Inject;

/**
 * Command class for changing the position of a speaker set-up.
 *
 */
public class RelocateCommand extends D3Command {

    @Inject
    private SpeakerUIServiceFactory speakerServiceFactory;
    private SpeakerSetupUIService setupService;
    private SpeakerSetup setup;
    private Point position;
    private Point oldPosition;

    public void setSetup(SpeakerSetup setup) {
        this.setup = setup;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    @Override
    public void execute() {
        oldPosition = setup.getPosition();

        setupService = speakerServiceFactory.create(setup.getType());
        setupService.relocate(setup, position);
    }

    @Override
    public void undo() {
        setupService.relocate(setup, oldPosition);
    }

    /**
     * Merges only with another relocate of the same set-up object, compared by identity. A command
     * whose set-up is null never merges.
     */
    @Override
    public boolean canMerge(Command command) {
        if (command instanceof RelocateCommand) {
            RelocateCommand cmd = (RelocateCommand) command;

            return cmd.getSetup() != null && cmd.getSetup() == setup;
        }

        return false;
    }

    /**
     * Only the target position is copied from the later command; the recorded old position and the
     * chosen service stay as they are.
     */
    @Override
    public void merge(Command command) {
        RelocateCommand relCommand = (RelocateCommand) command;
        setPosition(relCommand.getPosition());
    }

    SpeakerSetup getSetup() {
        return setup;
    }

    Point getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "Move " + setup.getName();
    }
}
