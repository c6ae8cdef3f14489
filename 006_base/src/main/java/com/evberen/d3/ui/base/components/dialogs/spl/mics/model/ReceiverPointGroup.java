/*
 * Tree node that groups receiver points and nested groups, with a plain persisted name and a
 * bindable total SPL. Each add or remove method changes its backing ArrayList and then notifies
 * the tree-structure listeners with the child. A name change notifies the property listeners with
 * the old and new values. Callers read the children through unmodifiable views, so these methods
 * are the only way to change the lists from outside.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics.model;

import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.StructuralEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.base.events.utils.TreeStructureListeners;
import com.evberen.d3.model.persistence.base.PersistValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;

public class ReceiverPointGroup implements StructuralEntity, MutableEntity {

	/**
	 * The name is the only field marked for persistence here; the children and the total SPL are
	 * not.
	 */
	@PersistValue
	private String name;
	private List<ReceiverPointGroup> receiverPointGroups;
	private List<ReceiverPoint> receiverPoints;
	private final PropertyListeners propertyListeners;
	private final TreeStructureListeners treeStructureListeners;

	/**
	 * Changes are not reported through propertyListeners; observe them through the JavaFX property
	 * instead.
	 */
	private final FloatProperty totalSpl;

	public ReceiverPointGroup(String name) {
		this.name = name;
		receiverPointGroups = new ArrayList<>();
		receiverPoints = new ArrayList<>();
		propertyListeners = new PropertyListeners(this);
		treeStructureListeners = new TreeStructureListeners(this);
		totalSpl = new SimpleFloatProperty();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String oldValue = this.name;
		this.name = name;
		// Fires even when the new name equals the old one, since no comparison is made.
		propertyListeners.invokePropertyChangedEvent("name", oldValue, name);
	}

	public FloatProperty totalSplProperty() {
		return totalSpl;
	}

	public Float getTotalSpl() {
		return totalSpl.get();
	}

	public void setTotalSpl(Float totalSpl) {
		this.totalSpl.set(totalSpl);
	}

	// Group-related methods
	public List<ReceiverPointGroup> getReceiverPointGroups() {
		// A live read-only view: later adds and removes show through it, and mutating it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(receiverPointGroups);
	}

	public void addReceiverPointGroup(ReceiverPointGroup inputGroup) {
		// The child is added to the list first, so listeners see it already present; ArrayList
		// accepts duplicates.
		receiverPointGroups.add(inputGroup);
		treeStructureListeners.invokeChildAddedEvent(inputGroup);
	}

	public void removeReceiverPointGroup(ReceiverPointGroup inputGroup) {
		// remove drops only the first equal occurrence, and the removed event fires whether or not
		// the group was present.
		receiverPointGroups.remove(inputGroup);
		treeStructureListeners.invokeChildRemovedEvent(inputGroup);
	}

	// ReceiverPoint-related methods
	public List<ReceiverPoint> getReceiverPoints() {
		return Collections.unmodifiableList(receiverPoints);
	}

	public void addReceiverPoint(ReceiverPoint receiverPoint) {
		receiverPoints.add(receiverPoint);
		treeStructureListeners.invokeChildAddedEvent(receiverPoint);
	}

	public void removeReceiverPoint(ReceiverPoint receiverPoint) {
		// Same order as for groups: the list changes first, then the event fires, even if the
		// point was absent.
		receiverPoints.remove(receiverPoint);
		treeStructureListeners.invokeChildRemovedEvent(receiverPoint);
	}

	public void addStructureListener(TreeStructureChangedListener listener) {
		treeStructureListeners.addStructureListener(listener);
	}

	public void removeStructureListener(TreeStructureChangedListener listener) {
		treeStructureListeners.removeStructureListener(listener);
	}

	@Override
	public void addEntityChangedListener(PropertyChangedListener listener) {
		propertyListeners.addEntityChangedListener(listener);
	}

	@Override
	public void removeEntityChangedListener(PropertyChangedListener listener) {
		propertyListeners.removeEntityChangedListener(listener);
	}

}
