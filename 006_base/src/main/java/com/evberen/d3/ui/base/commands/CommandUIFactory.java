/*
 * Builds undoable commands for the UI. Each create method asks the Guice injector for the command
 * type, so the command's own @Inject fields are filled, such as the speaker service factory used
 * by relocate, tilt and turn. It then copies the call's arguments in through setters and returns
 * the command without executing it. Speaker set-up commands take a target plus a new value. Quad
 * commands take a QuadFace and most also take one value through setValue; insert takes no
 * arguments at all.
 */
package com.evberen.d3.ui.base.commands;

import com.google.inject.Injector;
import com.evberen.d3.core.commands.Command;
import com.evberen.d3.core.commands.CompoundCommand;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.commands.quad.QuadDuplicateCommand;
import com.evberen.d3.ui.base.commands.quad.QuadFrontWidthCommand;
import com.evberen.d3.ui.base.commands.quad.QuadInclinationCommand;
import com.evberen.d3.ui.base.commands.quad.QuadInsertCommand;
import com.evberen.d3.ui.base.commands.quad.QuadInsertXCommand;
import com.evberen.d3.ui.base.commands.quad.QuadInsertYCommand;
import com.evberen.d3.ui.base.commands.quad.QuadInsertZCommand;
import com.evberen.d3.ui.base.commands.quad.QuadLengthCommand;
import com.evberen.d3.ui.base.commands.quad.QuadOriginCommand;
import com.evberen.d3.ui.base.commands.quad.QuadRearWidthCommand;
import com.evberen.d3.ui.base.commands.quad.QuadRemoveCommand;
import com.evberen.d3.ui.base.commands.quad.QuadRotateCommand;
import com.evberen.d3.ui.base.commands.quad.QuadRotateTypeCommand;

import javax.inject.Inject;

/**
 * Factory class for UI model commands.
 *
 */
public class CommandUIFactory {

    /**
     * The injector is itself field-injected, so every create method throws a NullPointerException
     * if the factory was made with new rather than through injection.
     */
    @Inject
    private Injector injector;

    /**
     * Groups several commands under one display name. The varargs array goes to setCommands, so a
     * call with no commands gives the compound an empty array.
     */
    public CompoundCommand createCompoundCommand(String name, Command... commands) {
        CompoundCommand cmd = injector.getInstance(CompoundCommand.class);
        cmd.setCommands(commands);
        cmd.setName(name);

        return cmd;
    }

    /**
     * The entity's current name is not read here; RenameCommand records it only when executed, and
     * that is what undo restores.
     */
    public RenameCommand createRenameCommand(NamedEntity namedEntity, String name) {
        RenameCommand cmd = injector.getInstance(RenameCommand.class);
        cmd.setNamedEntity(namedEntity);
        cmd.setName(name);

        return cmd;
    }

    /**
     * The set-up's current position is not read here; RelocateCommand records it when it executes.
     */
    public RelocateCommand createRelocateCommand(SpeakerSetup setup, Point position) {
        RelocateCommand cmd = injector.getInstance(RelocateCommand.class);
        cmd.setSetup(setup);
        cmd.setPosition(position);

        return cmd;
    }

    /**
     * Tilt and turn take absolute target angles, not deltas: the value is passed to the service as
     * the new tilt or turn, and undo passes the recorded old value back.
     */
    public TiltCommand createTiltCommand(SpeakerSetup setup, double tilt) {
        TiltCommand cmd = injector.getInstance(TiltCommand.class);
        cmd.setSetup(setup);
        cmd.setTilt(tilt);

        return cmd;
    }

    public TurnCommand createTurnCommand(SpeakerSetup setup, double turn) {
        TurnCommand cmd = injector.getInstance(TurnCommand.class);
        cmd.setSetup(setup);
        cmd.setTurn(turn);

        return cmd;
    }

    /**
     * The insert command is returned exactly as the injector provides it, with no setter called.
     */
    public QuadInsertCommand createQuadInsertCommand() {
        return injector.getInstance(QuadInsertCommand.class);
    }

    /**
     * Remove and duplicate only need the face they act on.
     */
    public QuadRemoveCommand createQuadRemoveCommand(QuadFace quadFace) {
        QuadRemoveCommand cmd = injector.getInstance(QuadRemoveCommand.class);
        cmd.setQuadFace(quadFace);
        return cmd;
    }

    public QuadDuplicateCommand createQuadDuplicateCommand(QuadFace quadFace) {
        QuadDuplicateCommand cmd = injector.getInstance(QuadDuplicateCommand.class);
        cmd.setQuadFace(quadFace);
        return cmd;
    }

    /**
     * This and the following numeric quad factories share one shape: set the face, then pass the
     * number to setValue. Only the command type decides which dimension changes.
     */
    public QuadLengthCommand createQuadLengthCommand(QuadFace quadFace, double length) {
        QuadLengthCommand cmd = injector.getInstance(QuadLengthCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(length);
        return cmd;
    }

    public QuadInclinationCommand createQuadInclinationCommand(QuadFace quadFace, double inclination) {
        QuadInclinationCommand cmd = injector.getInstance(QuadInclinationCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(inclination);
        return cmd;
    }

    public QuadFrontWidthCommand createQuadFrontWidthCommand(QuadFace quadFace, double width) {
        QuadFrontWidthCommand cmd = injector.getInstance(QuadFrontWidthCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(width);
        return cmd;
    }

    public QuadRearWidthCommand createQuadRearWidthCommand(QuadFace quadFace, double width) {
        QuadRearWidthCommand cmd = injector.getInstance(QuadRearWidthCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(width);
        return cmd;
    }

    /**
     * The X, Y and Z variants each carry one coordinate value, so changing two axes takes two
     * commands, which createCompoundCommand can group under one name.
     */
    public QuadInsertXCommand createQuadInsertXCommand(QuadFace quadFace, double insertX) {
        QuadInsertXCommand cmd = injector.getInstance(QuadInsertXCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(insertX);
        return cmd;
    }

    public QuadInsertYCommand createQuadInsertYCommand(QuadFace quadFace, double insertY) {
        QuadInsertYCommand cmd = injector.getInstance(QuadInsertYCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(insertY);
        return cmd;
    }

    public QuadInsertZCommand createQuadInsertZCommand(QuadFace quadFace, double insertZ) {
        QuadInsertZCommand cmd = injector.getInstance(QuadInsertZCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(insertZ);
        return cmd;
    }

    public QuadRotateCommand createQuadRotateCommand(QuadFace quadFace, double rotate) {
        QuadRotateCommand cmd = injector.getInstance(QuadRotateCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(rotate);
        return cmd;
    }

    /**
     * Rotate type and origin take QuadFace enum values instead of numbers but use the same
     * setValue call.
     */
    public QuadRotateTypeCommand createQuadRotateTypeCommand(QuadFace quadFace, QuadFace.Rotate rotateType) {
        QuadRotateTypeCommand cmd = injector.getInstance(QuadRotateTypeCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(rotateType);
        return cmd;
    }

    public QuadOriginCommand createQuadOriginCommand(QuadFace quadFace, QuadFace.OriginPoint originPoint) {
        QuadOriginCommand cmd = injector.getInstance(QuadOriginCommand.class);
        cmd.setQuadFace(quadFace);
        cmd.setValue(originPoint);
        return cmd;
    }

}
