package com.evberen.d3.core.commands;

/**
 * An undoable user action kept in the command history ({@code CommandManagerService}).
 * {@link #toString()} is the label shown in the history.
 */
public interface Command {

	/**
	 * Applies the action for the first time.
	 */
	void execute();

	/**
	 * Reverts the action.
	 */
	void undo();

	/**
	 * Applies the action again after an undo.
	 */
	void redo();

	/**
	 * @return true if the given command, executed right after this one, can be folded into this
	 *         command so that one undo reverts both
	 */
	boolean canMerge(Command command);

	/**
	 * Folds the given (already executed) command into this one. Called only when
	 * {@link #canMerge(Command)} returned true.
	 */
	void merge(Command command);
}
