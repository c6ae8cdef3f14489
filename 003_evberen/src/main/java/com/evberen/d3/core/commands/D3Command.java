package com.evberen.d3.core.commands;

/**
 * Base of the program's commands: redo repeats execute, and commands do not merge unless a
 * subclass says so.
 */
public abstract class D3Command implements Command {

	@Override
	public void redo() {
		// Correct only for commands whose execute can be repeated after undo and give the same
		// result.
		execute();
	}

	@Override
	public boolean canMerge(Command command) {
		return false;
	}

	@Override
	public void merge(Command command) {
		// Reached only if merge is called although canMerge returned false.
		throw new UnsupportedOperationException(this + " cannot merge " + command);
	}
}
