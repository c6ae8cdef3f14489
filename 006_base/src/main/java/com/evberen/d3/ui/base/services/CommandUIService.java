/*
 * Turns UI edits of named entities, speaker setups and quad faces into commands built by the
 * command factory and hands each one to the command manager for execution. Edits of a single value
 * map to one command. Edits that change two or three quantities together are grouped into one
 * compound command labeled with the quad face's name and the kind of edit. All public methods
 * funnel through the private execute, the only place the manager is called.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.d3.core.commands.Command;
import com.evberen.d3.core.commands.CompoundCommand;
import com.evberen.d3.core.services.commands.CommandManagerService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.ui.base.commands.CommandUIFactory;
import com.evberen.d3.ui.base.commands.RelocateCommand;
import com.evberen.d3.ui.base.commands.RenameCommand;
import com.evberen.d3.ui.base.commands.TiltCommand;
import com.evberen.d3.ui.base.commands.TurnCommand;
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
 * Service class for UI command execution (via CommandManagerService).
 * 
 */
public class CommandUIService {

	@Inject
	private CommandUIFactory cmdFactory;

	@Inject
	private CommandManagerService cmdManager;

	/**
	 * Works for any named entity; the new name is handed to the factory as given.
	 */
	public void rename(NamedEntity element, String newName) {
		RenameCommand cmd = cmdFactory.createRenameCommand(element, newName);
		execute(cmd);
	}

	/**
	 * Relocate, tilt and turn each build exactly one command for the speaker setup from the given
	 * value and execute it right away.
	 */
	public void relocate(SpeakerSetup setup, Point newPoint) {
		RelocateCommand cmd = cmdFactory.createRelocateCommand(setup, newPoint);
		execute(cmd);
	}

	public void tilt(SpeakerSetup setup, double newTilt) {
		TiltCommand cmd = cmdFactory.createTiltCommand(setup, newTilt);
		execute(cmd);
	}

	public void turn(SpeakerSetup setup, double newTurn) {
		TurnCommand cmd = cmdFactory.createTurnCommand(setup, newTurn);
		execute(cmd);
	}

	/**
	 * Takes no arguments, so what is inserted and where is left to the command the factory
	 * creates.
	 */
	public void insertQuadFace() {
		QuadInsertCommand cmd = cmdFactory.createQuadInsertCommand();
		execute(cmd);
	}

	public void removeQuadFace(QuadFace quadFace) {
		QuadRemoveCommand cmd = cmdFactory.createQuadRemoveCommand(quadFace);
		execute(cmd);
	}

	public void duplicateQuadFace(QuadFace quadFace) {
		QuadDuplicateCommand cmd = cmdFactory.createQuadDuplicateCommand(quadFace);
		execute(cmd);
	}

	public void quadPolarLength(QuadFace quadFace, double polarLength) {
		QuadLengthCommand cmd = cmdFactory.createQuadLengthCommand(quadFace, polarLength);
		execute(cmd);
	}

	public void quadPolarInclination(QuadFace quadFace, double polarInclination) {
		QuadInclinationCommand cmd = cmdFactory.createQuadInclinationCommand(quadFace, polarInclination);
		execute(cmd);
	}

	/**
	 * Height is changed through a new polar length and inclination, so the caller must pass values
	 * already converted from the Cartesian height; both commands target the same face and are
	 * grouped under the label "<face name>: Height".
	 */
	public void quadCartHeight(QuadFace quadFace, double polarLength, double polarInclination) {
		QuadLengthCommand lenCmd = cmdFactory.createQuadLengthCommand(quadFace, polarLength);
		QuadInclinationCommand inclCmd = cmdFactory.createQuadInclinationCommand(quadFace, polarInclination);
		CompoundCommand cmd = cmdFactory.createCompoundCommand(quadFace.getName() + ": Height", lenCmd, inclCmd);
		execute(cmd);
	}

	/**
	 * Same pairing of length and inclination commands as quadCartHeight, differing only in the
	 * label "<face name>: Depth".
	 */
	public void quadCartDepth(QuadFace quadFace, double polarLength, double polarInclination) {
		QuadLengthCommand lenCmd = cmdFactory.createQuadLengthCommand(quadFace, polarLength);
		QuadInclinationCommand inclCmd = cmdFactory.createQuadInclinationCommand(quadFace, polarInclination);
		CompoundCommand cmd = cmdFactory.createCompoundCommand(quadFace.getName() + ": Depth", lenCmd, inclCmd);
		execute(cmd);
	}

	public void quadFrontWidth(QuadFace quadFace, double frontWidth) {
		QuadFrontWidthCommand cmd = cmdFactory.createQuadFrontWidthCommand(quadFace, frontWidth);
		execute(cmd);
	}

	public void quadRearWidth(QuadFace quadFace, double rearWidth) {
		QuadRearWidthCommand cmd = cmdFactory.createQuadRearWidthCommand(quadFace, rearWidth);
		execute(cmd);
	}

	/**
	 * Sets front and rear width to the same value through two commands grouped as one compound;
	 * for a face named Stage the label is "Stage: Uniform Width".
	 */
	public void quadUniformWidth(QuadFace quadFace, double uniformWidth) {
		QuadFrontWidthCommand frontWidthcmd = cmdFactory.createQuadFrontWidthCommand(quadFace, uniformWidth);
		QuadRearWidthCommand rearWidthcmd = cmdFactory.createQuadRearWidthCommand(quadFace, uniformWidth);
		CompoundCommand cmd = cmdFactory.createCompoundCommand(quadFace.getName() + ": Uniform Width", frontWidthcmd,
				rearWidthcmd);
		execute(cmd);
	}

	public void quadInsertX(QuadFace quadFace, double insertX) {
		QuadInsertXCommand cmd = cmdFactory.createQuadInsertXCommand(quadFace, insertX);
		execute(cmd);
	}

	public void quadInsertY(QuadFace quadFace, double insertY) {
		QuadInsertYCommand cmd = cmdFactory.createQuadInsertYCommand(quadFace, insertY);
		execute(cmd);
	}

	public void quadInsertZ(QuadFace quadFace, double insertZ) {
		QuadInsertZCommand cmd = cmdFactory.createQuadInsertZCommand(quadFace, insertZ);
		execute(cmd);
	}

	/**
	 * Resets all three insert coordinates to 0, grouped as one compound labeled "<face name>:
	 * Insert Origin".
	 */
	public void quadInsertOrigin(QuadFace quadFace) {
		QuadInsertXCommand cmdX = cmdFactory.createQuadInsertXCommand(quadFace, 0);
		QuadInsertYCommand cmdY = cmdFactory.createQuadInsertYCommand(quadFace, 0);
		QuadInsertZCommand cmdZ = cmdFactory.createQuadInsertZCommand(quadFace, 0);
		CompoundCommand cmd = cmdFactory.createCompoundCommand(quadFace.getName() + ": Insert Origin", cmdX, cmdY,
				cmdZ);
		execute(cmd);
	}

	/**
	 * Copies the vertex's x, y and z into the three insert commands, so the insert point is set to
	 * that vertex within a single compound.
	 */
	public void quadInsertVertex(QuadFace quadFace, Vertex vertex) {
		QuadInsertXCommand cmdX = cmdFactory.createQuadInsertXCommand(quadFace, vertex.getX());
		QuadInsertYCommand cmdY = cmdFactory.createQuadInsertYCommand(quadFace, vertex.getY());
		QuadInsertZCommand cmdZ = cmdFactory.createQuadInsertZCommand(quadFace, vertex.getZ());
		CompoundCommand cmd = cmdFactory.createCompoundCommand(quadFace.getName() + ": Insert Vertex", cmdX, cmdY,
				cmdZ);
		execute(cmd);
	}

	public void quadRotate(QuadFace quadFace, double rotate) {
		QuadRotateCommand cmd = cmdFactory.createQuadRotateCommand(quadFace, rotate);
		execute(cmd);
	}

	/**
	 * Rotate type and local origin take QuadFace enum values, and each maps to a single command.
	 */
	public void quadRotateType(QuadFace quadFace, QuadFace.Rotate rotateType) {
		QuadRotateTypeCommand cmd = cmdFactory.createQuadRotateTypeCommand(quadFace, rotateType);
		execute(cmd);
	}

	public void quadLocalOrigin(QuadFace quadFace, QuadFace.OriginPoint originPoint) {
		QuadOriginCommand cmd = cmdFactory.createQuadOriginCommand(quadFace, originPoint);
		execute(cmd);
	}

	private void execute(Command cmd) {
		cmdManager.execute(cmd);
	}

}
