/*
 * Gives each venue-shell entity a persisted name, a visibility flag, a parent link and two
 * notification channels: property-change events through a PropertyListeners helper, and
 * subtree-change events sent to a plain listener list. Changing visibility uses both channels: the
 * setter raises a property event, and the property's own listener raises a VISIBILITY subtree
 * event. Composite subclasses subscribe to their children's subtree events, so events raised here
 * travel up the tree.
 */
package com.evberen.d3.model.project.venue.shell.base;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.soundsystem.base.HideableEntity;
import com.evberen.d3.model.project.soundsystem.base.NamedEntity;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedEventArgs;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedListener;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.transform.Transform;

/**
 * Base class for entities in the venue shell
 */
public abstract class AbstractVenueEntity extends AbstractEntity implements MutableEntity, NamedEntity, HideableEntity {
	@PersistValue
	private String name;
	
	/**
	 * A JavaFX property so the constructor can attach a change listener to it; it starts as true.
	 */
	private BooleanProperty visible;
	
	/**
	 * Set and cleared by Composite when the entity is added or removed; null for a detached
	 * entity.
	 */
	private AbstractVenueEntity parent;
	
	protected PropertyListeners propertyListeners = new PropertyListeners(this);

	protected List<SubtreeChangedListener> subtreeChangedListeners = new ArrayList<>();
	
	public AbstractVenueEntity(long id) {
		super(id);
		visible = new SimpleBooleanProperty(true);
		// The listener fires only when the value actually changes, so calling setVisible with the
		// current value raises no subtree event, though its property event still fires.
		visible.addListener((obs, oldVal, newVal) -> {
			invokeSubtreeChangeEvent(null, SubtreeChangedEventArgs.ChangeType.VISIBILITY);
		});
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		String oldValue = this.name;
		this.name = name;
		propertyListeners.invokePropertyChangedEvent("name",
				oldValue,
				this.name);
	}

	@Override
	public boolean isVisible() {
		return visible.get();
	}

	@Override
	public void setVisible(boolean visible) {
		boolean oldValue = this.visible.get();
		this.visible.set(visible);
		propertyListeners.invokePropertyChangedEvent("visible",
				oldValue,
				visible);
	}

	public AbstractVenueEntity getParent() {
		return parent;
	}

	public void setParent(AbstractVenueEntity parent) {
		this.parent = parent;
	}

	public abstract void apply(Transform transform);
	
	public void addSubtreeChangedListener(SubtreeChangedListener listener) {
		subtreeChangedListeners.add(listener);
	}

	public void removeSubtreeChangedListener(SubtreeChangedListener listener) {
		subtreeChangedListeners.remove(listener);
	}

	@Override
	public void addEntityChangedListener(PropertyChangedListener listener) {
		this.propertyListeners.addEntityChangedListener(listener);
	}

	@Override
	public void removeEntityChangedListener(PropertyChangedListener listener) {
		this.propertyListeners.removeEntityChangedListener(listener);
	}

	protected void invokeSubtreeChangeEvent(AbstractVenueEntity child, SubtreeChangedEventArgs.ChangeType changeType) {
		// The source is this entity; the element is the child, or null for this entity's own
		// visibility change.
		SubtreeChangedEventArgs args = new SubtreeChangedEventArgs(this, child, changeType);
		invokeSubtreeChangeEvent(args);
	}

	/**
	 * Forwards a ready-made args object, which lets Composite relay a descendant's event with its
	 * original source.
	 */
	protected void invokeSubtreeChangeEvent(SubtreeChangedEventArgs args) {
		for (SubtreeChangedListener listener : this.subtreeChangedListeners) {
			listener.handleSubtreeChangedEvent(args);
		}
	}

}
