/*
 * Sets a speaker set-up's horizontal turn as an undoable, mergeable command. execute stores the
 * current turn, then applies the new one through the service matched to the set-up's type. undo
 * hands the stored value to the same service, so execute has to come first.
 */
package com.evberen.d3.ui.base.commands;

import com.evberen.d3.core.commands.Command;
import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.services.speakersetup.base.SpeakerSetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.utils.SpeakerUIServiceFactory;

import javax.inject.Inject;

/**
 * Command class for turn speaker set-ups.
 *
 */
public class TurnCommand extends D3Command {

    @Inject
    private SpeakerUIServiceFactory speakerServiceFactory;
    private SpeakerSetupUIService setupService;
    private SpeakerSetup setup;
    private double turn;
    private double oldTurn;

    public void setSetup(SpeakerSetup setup) {
        this.setup = setup;
    }

    public void setTurn(double turn) {
        this.turn = turn;
    }

    @Override
    public void execute() {
        oldTurn = setup.getTurn();

        setupService = speakerServiceFactory.create(setup.getType());
        setupService.turn(setup, turn);
    }

    @Override
    public void undo() {
        setupService.turn(setup, oldTurn);
    }

    /**
     * Only turns of the identical set-up object merge; a null set-up on the other command is
     * rejected.
     */
    @Override
    public boolean canMerge(Command command) {
        if (command instanceof TurnCommand) {
            TurnCommand turnCmd = (TurnCommand) command;

            return turnCmd.getSetup() != null && turnCmd.getSetup() == setup;
        }

        return false;
    }

    /**
     * Adopts the later command's turn; oldTurn and the service remain from this command.
     */
    @Override
    public void merge(Command command) {
        TurnCommand turnCmd = (TurnCommand) command;
        setTurn(turnCmd.getTurn());
    }

    SpeakerSetup getSetup() {
        return setup;
    }

    double getTurn() {
        return turn;
    }

    /**
     * The label begins with "Horizontal"; with no set-up it shows a placeholder instead of
     * failing.
     */
    @Override
    public String toString() {
        return "Horizontal " + (setup == null ? "<No Speaker Selected>" : setup.getName());
    }
}
