/*
 * Keeps an ordered list of child parts of one type and reports each add or remove to
 * tree-structure listeners. A child added through addSubPart takes the parent's external flag at
 * that moment. Later changes to the parent's flag do not reach children that are already in the
 * list.
 */
package com.evberen.d3.model.project.soundsystem.mechanics.base;

import com.evberen.d3.model.base.StructuralEntity;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.base.events.utils.TreeStructureListeners;
import com.evberen.d3.model.specific.FrameUsageBehaviour;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCompositePart<T extends AbstractMechanicalPart> extends AbstractMechanicalPart implements StructuralEntity {

    private List<T> subParts = new ArrayList<>();
    private FrameUsageBehaviour behaviour;

    private TreeStructureListeners treeStructureListeners = new TreeStructureListeners(this);

    public AbstractCompositePart(long id, String libraryId) {
        super(id, libraryId);
    }

    /**
     * Duplicates are allowed: adding the same part twice lists it twice and fires two events.
     */
    public void addSubPart(final T part) {
        subParts.add(part);
        part.setExternal(this.isExternal());

        treeStructureListeners.invokeChildAddedEvent(part);
    }

    /**
     * Removes the first equal entry; the removed event fires even when the part was not in the
     * list.
     */
    public void removeSubPart(final T part) {
        subParts.remove(part);
        treeStructureListeners.invokeChildRemovedEvent(part);
    }

    /**
     * An out-of-range index throws from the list before any event fires.
     */
    public void removeSubPart(int index) {
        T remove = subParts.remove(index);
        treeStructureListeners.invokeChildRemovedEvent(remove);
    }

    /**
     * Returns the live list, so edits made through it skip the external flag copy and the events.
     */
    public List<T> getSubParts() {
        return subParts;
    }

    public FrameUsageBehaviour getBehaviour() {
        return behaviour;
    }

    public void setBehaviour(FrameUsageBehaviour behaviour) {
        this.behaviour = behaviour;
    }

    @Override
    public void addStructureListener(TreeStructureChangedListener listener) {
        treeStructureListeners.addStructureListener(listener);
    }

    @Override
    public void removeStructureListener(TreeStructureChangedListener listener) {
        treeStructureListeners.removeStructureListener(listener);
    }

}
