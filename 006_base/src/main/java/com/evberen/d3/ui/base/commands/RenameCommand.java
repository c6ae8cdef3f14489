/*
 * Renames a named entity as an undoable command: execute saves the entity's current name before
 * setting the new one, and undo writes the saved name back. Repeated renames of the same entity
 * can merge, keeping the newest name.
 */
package com.evberen.d3.ui.base.commands;

import com.evberen.d3.core.commands.Command;
import com.evberen.d3.core.commands.D3Command;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;

/**
 * Generic command class for renaming functionality.
 *
 */
public class RenameCommand extends D3Command {

    private NamedEntity namedEntity;
    private String name;
    private String oldName;

    public void setNamedEntity(NamedEntity namedEntity) {
        this.namedEntity = namedEntity;
    }

    NamedEntity getNamedEntity() {
        return namedEntity;
    }

    public void setName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    @Override
    public void execute() {
        oldName = namedEntity.getName();
        namedEntity.setName(name);
    }

    @Override
    public void undo() {
        namedEntity.setName(oldName);
    }

    /**
     * Requires the same entity object by identity; an entity that is equal but a different object
     * does not merge.
     */
    @Override
    public boolean canMerge(Command command) {
        if (command instanceof RenameCommand) {
            RenameCommand cmd = (RenameCommand) command;

            return cmd.getNamedEntity() != null && cmd.getNamedEntity() == namedEntity;
        }

        return false;
    }

    @Override
    public void merge(Command command) {
        RenameCommand renameCommand = (RenameCommand) command;
        setName(renameCommand.getName());
    }

    /**
     * Reads the entity's name at call time, so after renaming A to B the label reads "B: Rename".
     */
    @Override
    public String toString() {
        return namedEntity.getName() + ": Rename";
    }

}
