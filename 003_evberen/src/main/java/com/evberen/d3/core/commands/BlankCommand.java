package com.evberen.d3.core.commands;

/**
 * A history entry that changes nothing, e.g. the first entry of a new or opened project, so that
 * every later command can be undone back to it.
 */
public class BlankCommand extends D3Command {

	private final String name;

	/**
	 * The name is the history label. The inherited redo calls execute, so it also does nothing.
	 */
	public BlankCommand(String name) {
		this.name = name;
	}

	@Override
	public void execute() {
		// marks a point in the history only
	}

	@Override
	public void undo() {
		// marks a point in the history only
	}

	@Override
	public String toString() {
		return name;
	}
}
