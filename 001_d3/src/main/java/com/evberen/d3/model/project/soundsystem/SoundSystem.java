/*
 * Root of a sound system's model. It holds speaker setups, input settings, symmetry planes,
 * symmetry groups and a group-items model, and reports changes to registered listeners. Speaker
 * setups are structural children: each one added is hooked to a shared forwarder, so structure
 * events raised inside it are raised again to this system's structure listeners, and then a
 * child-added event fires. Symmetry planes and groups are plain list properties, announced through
 * property-changed listeners instead.
 */
package com.evberen.d3.model.project.soundsystem;

import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.StructuralEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.base.events.forwarders.TreeTreeStructureEventsForwarder;
import com.evberen.d3.model.base.events.utils.PropertyListeners;
import com.evberen.d3.model.base.events.utils.TreeStructureListeners;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Aggregates SpeakerSetups.
 *
 */
public class SoundSystem implements StructuralEntity, MutableEntity {
	
	private List<SpeakerSetup> speakerSetups = new ArrayList<SpeakerSetup> ();
	
	private InputSettings inputSettings = new InputSettings();
	
	private List<SymmetryPlane> symmetryPlanes = new ArrayList<SymmetryPlane>();
	
	private List<SymmetryGroup> symmetryGroupList = new ArrayList<SymmetryGroup> ();

	private PropertyListeners propertyListeners = new PropertyListeners(this);
	private TreeStructureListeners treeStructureListeners = new TreeStructureListeners(this);
	
	/**
	 * Declared after treeStructureListeners because field initializers run top to bottom; above
	 * it, the constructor call would read a null field. This one instance is shared by every
	 * speaker setup, so removal must pass this same object.
	 */
	private TreeStructureChangedListener structureEventsForwarder = new TreeTreeStructureEventsForwarder(
			this, 
			treeStructureListeners.getStructureListeners());
	
	private final GroupItemsModel groupItemsModel = new GroupItemsModel();
	

	public SoundSystem() {
	}
	
	/**
	 * The setup is stored and subscribed before the child-added event fires, so listeners reacting
	 * to the event already find it in getSpeakerSetups. Adding the same setup twice stores it
	 * twice.
	 */
	public void addSpeakerSetup (SpeakerSetup speakerSetup) {
		speakerSetups.add(speakerSetup);
		speakerSetup.addStructureListener(structureEventsForwarder);
		treeStructureListeners.invokeChildAddedEvent(speakerSetup);
	}
	
	public void removeSpeakerSetup (SpeakerSetup speakerSetup) {
		// Removes only the first match, and the unsubscribe and child-removed event run even when
		// the setup was not in the list.
		speakerSetups.remove(speakerSetup);
		speakerSetup.removeStructureListener(structureEventsForwarder);
		treeStructureListeners.invokeChildRemovedEvent(speakerSetup);
	}
	
	public List<SpeakerSetup> getSpeakerSetups () {
		// Read-only view, so callers cannot skip the add and remove methods and their events.
		return Collections.unmodifiableList(speakerSetups);
	}
	
	public InputSettings getInputSettings () {
		return inputSettings;
	}
	
	public void addSymmetryPlane(SymmetryPlane symmetryPlane) {
		this.symmetryPlanes.add(symmetryPlane);
		propertyListeners.invokeListPropertyAddedEvent("symmetryPlanes", symmetryPlane);
	}
	
	public void removeSymmetryPlane(SymmetryPlane symmetryPlane) {
		this.symmetryPlanes.remove(symmetryPlane);
		propertyListeners.invokeListPropertyRemovedEvent("symmetryPlanes", symmetryPlane);
	}
	
	public List<SymmetryPlane> getSymmetryPlanes () {
		// Returns the live list, so changes made through it fire no property events.
		return symmetryPlanes;
	}
	
	public void addSymmetry(SymmetryGroup symmetry) {
		this.symmetryGroupList.add(symmetry);
		// The event name is symmetryList, not the field name, and listeners must match this
		// string.
		propertyListeners.invokeListPropertyAddedEvent("symmetryList", symmetry);
	}
	
	public void removeSymmetry(SymmetryGroup symmetry) {
		this.symmetryGroupList.remove(symmetry);
		propertyListeners.invokeListPropertyRemovedEvent("symmetryList", symmetry);
	}
	
	public List<SymmetryGroup> getSymmetryList () {
		return symmetryGroupList;
	}
	
	public GroupItemsModel getGroupItemsModel() {
		return groupItemsModel;
	}

	
	// Event listeners
	
	@Override
	public void addStructureListener(TreeStructureChangedListener l) {
		treeStructureListeners.addStructureListener(l);
	}
	
	@Override
	public void removeStructureListener(TreeStructureChangedListener l) {
		treeStructureListeners.removeStructureListener(l);
	}

	@Override
	public void addEntityChangedListener(PropertyChangedListener l) {
		propertyListeners.addEntityChangedListener(l);
	}

	@Override
	public void removeEntityChangedListener(PropertyChangedListener l) {
		propertyListeners.removeEntityChangedListener(l);
	}
}
