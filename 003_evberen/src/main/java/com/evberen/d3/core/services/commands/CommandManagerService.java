package com.evberen.d3.core.services.commands;

import com.evberen.common.core.services.model.project.events.ProjectClosedListener;
import com.evberen.common.core.services.model.project.events.ProjectCreatedListener;
import com.evberen.common.utils.events.EventsService;
import com.evberen.d3.core.commands.BlankCommand;
import com.evberen.d3.core.commands.Command;

import java.util.LinkedList;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one undo/redo history per application; the history is cleared on project close and
 * re-seeded with a blank entry on project creation.
 */
@Singleton
public class CommandManagerService {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(CommandManagerService.class);
	
	//Undo/redo queue
	private ObservableList<Command> commandQueue = FXCollections.observableList(new LinkedList<Command>());
	private ObservableList<Command> readOnlyCommandQueue = FXCollections.unmodifiableObservableList(commandQueue);
	/**
	 * Index of the last applied command in commandQueue; -1 means empty. Commands above it have
	 * been undone and can be redone.
	 */
	private IntegerProperty currentCommandIndex = new SimpleIntegerProperty();
	
	//Guard to prevent recursive command execution inside the execute method body in nested GUI listeners
	private boolean executing;
	
	@Inject
	public CommandManagerService(EventsService eventsService) {
		
		eventsService.registerEventHandler(new ProjectClosedListener() {
			@Override
			public void handleProjectClosedEvent() {
				clearCmdQueue();
			}
		});
		eventsService.registerEventHandler(new ProjectCreatedListener() {
			@Override
			public void handleProjectCreatedEvent() {
				initCmdQueue();
			}
		});
		
		// Seeds the history so the first real command sits at index 1 and can be undone back to
		// the blank entry at index 0.
		initCmdQueue();
	}
	
	private void initCmdQueue() {
		clearCmdQueue();
		// Adds a blank command to allow undo/redo all actions on a freshly opened or created project
		execute(new BlankCommand("New/Open Project"));
	}
	
	private void clearCmdQueue() {
		commandQueue.clear();
		setCurrentCommandIndex(-1);
	}

	//Executes a command and pushes it onto the command queue.
	public void execute(Command command) {
		// A command that triggers execute again from a listener is dropped, not queued, so one
		// user action makes one history entry.
		if( executing )
			return;

		//Safely remove all the further steps if undos have been made
		while( !isLastCommandIndex(getCurrentCommandIndex()) )
			commandQueue.remove(commandQueue.size()-1);

		// Undone commands above the index were removed before this point, so a failing command
		// still discards the redo branch.
		try {
			executing = true;
			command.execute();
		} catch (Throwable e) {
			LOGGER.error("Command EXECUTE Error: " + command, e);
			// A failed command is neither queued nor counted, so the index stays on the previous
			// command.
			return;
		} finally {
			executing = false;
		}

		//Try to merge the executed (last) command to the previous one, if applicable
		//If not applicable, add it onto the command queue
		if (getCurrentCommandIndex() >= 0) {
			Command lastCmd = commandQueue.get(getCurrentCommandIndex());
			// When merged, the queue and index stay unchanged and one undo reverts both actions
			// together.
			if (lastCmd.canMerge(command)) {
				lastCmd.merge(command);
				return;
			}
		}

		commandQueue.add(command);
		incCurrentCommandIndex();
	}
	
	/*
	 * Undoes the last action
	 */
	public void undo() {
		if (executing)
			return;

		if (getCurrentCommandIndex() >= 0) {
			Command cmd = commandQueue.get(getCurrentCommandIndex());
			try {
				executing = true;
				cmd.undo();
			} catch (Throwable e) {
				LOGGER.error("Command UNDO Error: " + cmd, e);
				// The index is not moved, so a later undo retries the same command.
				return; // log failure, not propagate
			} finally {
				executing = false;
			}
			// Moves only after a successful undo, so the index never points past a command still
			// applied.
			decCurrentCommandIndex();
		}
	}

	/*
	 * Redoes the last action 
	 */
	public void redo() {
		if (executing)
			return;

		// For example, with size 3 and index 1, this redoes the command at index 2 and moves the
		// index to 2.
		if (getCurrentCommandIndex() < commandQueue.size()-1) { // if there's some action after the currently active one
			Command cmd = commandQueue.get(getCurrentCommandIndex()+1);
			try {
				executing = true;
				cmd.redo();
			} catch (Throwable e) {
				LOGGER.error("Command REDO Error: " + cmd, e);
				return; // log failure, not propagate
			} finally {
				executing = false;
			}
			incCurrentCommandIndex();
		}
	}
	
	/*
	 * Undo/redo the actions
	 */
	public void undoRedo(int cmdIndex) {
		// Targets out of range or equal to the current index do nothing. undo and redo each return
		// early while executing and leave the index unchanged, so calling this from inside a
		// command stops at once, as does a step that fails.
		if (cmdIndex < getCurrentCommandIndex() && cmdIndex >= 0) {
			while (getCurrentCommandIndex() > cmdIndex) { 
				int before = getCurrentCommandIndex();
				undo();
				if (getCurrentCommandIndex() == before)
					break;
			}
		} else if (cmdIndex > getCurrentCommandIndex() && cmdIndex < commandQueue.size()) {
			while (getCurrentCommandIndex() < cmdIndex) {
				int before = getCurrentCommandIndex();
				redo();
				if (getCurrentCommandIndex() == before)
					break;
			}
		}
	}
	
	public IntegerProperty currentCommandIndexProperty() {
		return currentCommandIndex;
	}
	
	public int getCurrentCommandIndex() {
		return currentCommandIndex.get();
	}
	
	void setCurrentCommandIndex(int index) {
		currentCommandIndex.set(index);
	}
	
	void incCurrentCommandIndex() {
		setCurrentCommandIndex(getCurrentCommandIndex() + 1);
	}
	
	void decCurrentCommandIndex() {
		setCurrentCommandIndex(getCurrentCommandIndex() - 1);
	}
	
	private boolean isLastCommandIndex(int cmdIndex) {
		return cmdIndex == commandQueue.size()-1;
	}
	
	public ObservableList<Command> getCommandQueue() {
		// Callers get a view that cannot be modified; only this service changes the queue, and the
		// view follows its changes.
		return readOnlyCommandQueue;
	}
	
}
