package com.evberen.d3.core.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Several commands run as one history entry: executed and redone in order, undone in reverse
 * order.
 */
public class CompoundCommand extends D3Command {

	private final List<Command> commands = new ArrayList<>();
	private String name;

	/**
	 * Replaces any earlier list. The order given is the order of execute and redo.
	 */
	public void setCommands(Command... commands) {
		this.commands.clear();
		this.commands.addAll(Arrays.asList(commands));
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void execute() {
		for (Command command : commands) {
			command.execute();
		}
	}

	@Override
	public void undo() {
		// In reverse order, so each command is undone in the state that its successor's undo left,
		// which is the state its own execute left.
		for (int i = commands.size() - 1; i >= 0; i--) {
			commands.get(i).undo();
		}
	}

	@Override
	public void redo() {
		for (Command command : commands) {
			command.redo();
		}
	}

	@Override
	public String toString() {
		// Null until setName is called.
		return name;
	}
}
