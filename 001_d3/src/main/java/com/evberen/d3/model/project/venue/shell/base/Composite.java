/*
 * Holds an ordered list of child venue entities and keeps each child's parent link and subtree
 * subscription in step with that list. Adding or removing a child raises ADDED or REMOVED to this
 * node's listeners. Because the composite listens to every child, it re-raises each descendant's
 * event unchanged, so a single event climbs to the root. Transforms and visits are applied
 * recursively through the tree.
 */
package com.evberen.d3.model.project.venue.shell.base;

import com.google.common.base.Preconditions;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedEventArgs;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.transform.Transform;

public abstract class Composite<T extends AbstractVenueEntity> extends AbstractVenueEntity implements SubtreeChangedListener {
	private final List<T> children = new ArrayList<>();
	
	public Composite(long id) {
		super(id);
	}
	
	public void addChild(T child) {
		Preconditions.checkNotNull(child);
		// Subscribing here routes the child's later events up through this node; adding the same
		// child twice stores it twice and subscribes twice.
		child.addSubtreeChangedListener(this);
		child.setParent(this);
		children.add(child);
		invokeSubtreeChangeEvent(child, SubtreeChangedEventArgs.ChangeType.ADDED);
	}
	
	@SuppressWarnings("unchecked")
	public void addChildren(T... children) {
		for (T child : children) {
			addChild(child);
		}
	}
	
	public void addChildren(Collection<T> children) {
		for (T child : children) {
			addChild(child);
		}
	}
	
	public void removeChild(T child) {
		Preconditions.checkNotNull(child);
		child.removeSubtreeChangedListener(this);
		children.remove(child);
		// The event is raised after unsubscribing but before the parent is cleared, so handlers
		// still see the child's old parent.
		invokeSubtreeChangeEvent(child, SubtreeChangedEventArgs.ChangeType.REMOVED);
		child.setParent(null);
	}

	@SuppressWarnings("unchecked")
	public void removeChildren(T... children) {
		for (T child : children) {
			removeChild(child);
		}
	}
	
	public void removeAllChildren() {
		// Iterates over a copy because removeChild shrinks the live list, which would break a
		// direct for-each loop.
		final var shallowCopy = new ArrayList<>(children);
		for (T child : shallowCopy) {
			removeChild(child);
		}
	}

	@SuppressWarnings("unchecked")
	public void removeSubtreeChildren(Function<AbstractVenueEntity, Boolean> canRemove) {
		final var shallowCopy = new ArrayList<>(children);
		for (T child : shallowCopy) {
			// Grandchildren are pruned before the child itself is tested, so a removed child
			// leaves with its own subtree already trimmed.
			if (child instanceof Composite) {
				Composite<T> cmp = (Composite<T>) child;
				cmp.removeSubtreeChildren(canRemove);
			}
			if (canRemove.apply(child)) {
				removeChild(child);
			}
		}
	}
	
	/**
	 * Gets the child elements of this composite.
	 * The returned list is unmodifiable.
	 * 
	 * @return an unmodifiable view of the children
	 */
	public List<T> getChildren() {
		return Collections.unmodifiableList(children);
	}
	
	/**
	 * Recursively visit all child elements of this composite.
	 * @param consumer A visitor function to be invoked for each recursively-found child.
	 */
	public void visitChildren(Consumer<AbstractVenueEntity> consumer) {
		for (AbstractVenueEntity child : children) {
			if (child instanceof Composite) {
				Composite<?> childCmp = (Composite<?>) child;
				childCmp.visitChildren(consumer);
			}
			// Descendants are visited before their parent, and this composite itself is never
			// passed to the consumer.
			consumer.accept(child);
		}
	}
	
	@Override
	public void apply(Transform transform) {
		children.forEach(child -> child.apply(transform));
	}

	@Override
	public void handleSubtreeChangedEvent(SubtreeChangedEventArgs args) {
		invokeSubtreeChangeEvent(args);
	}

	@Override
	public String toString() {
		return getName();
	}
	
}
