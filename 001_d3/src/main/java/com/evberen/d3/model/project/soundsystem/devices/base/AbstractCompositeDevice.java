package com.evberen.d3.model.project.soundsystem.devices.base;

import com.evberen.d3.model.base.StructuralEntity;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.base.events.utils.TreeStructureListeners;
import com.evberen.d3.model.persistence.base.PersistValue;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCompositeDevice<T extends AbstractAudioDevice> extends AbstractAudioDevice implements StructuralEntity {

	@PersistValue
	private String boxTypeId;

	/**
	 * Composite devices own this list; the getter returns it directly, so direct edits skip
	 * structure events.
	 */
	private List<T> speakers;

	private TreeStructureListeners treeStructureListeners;

	public AbstractCompositeDevice(long id, String boxTypeId) {
		super(id);

		this.boxTypeId = boxTypeId;

		speakers = new ArrayList<>();

		treeStructureListeners = new TreeStructureListeners(this);
	}

	public String getBoxTypeId() {
		return boxTypeId;
	}

	/**
	 * @return Indicates whether the device contains no speakers
	 */
	public boolean isEmpty() {
		return getSpeakers().isEmpty();
	}

	public List<T> getSpeakers() {
		return speakers;
	}

	/**
	 * Appends to the end and notifies structure listeners after the list has changed.
	 */
	public void addSpeaker(T cabinet) {
		speakers.add(cabinet);

		treeStructureListeners.invokeChildAddedEvent(cabinet);
	}

	/**
	 * Adds a cabinet to a particular index.
	 *
	 * @param cabinet The cabinet to add
	 * @param index The index to add into
	 */
	public void addSpeaker(T cabinet, int index) {
		// The index must be from 0 to size, otherwise the list throws before any event fires.
		speakers.add(index, cabinet);

		treeStructureListeners.invokeChildAddedEvent(cabinet);
	}

	public void removeSpeaker(T cabinet) {
		// Removes only the first match; the removed event fires even if the speaker was not
		// present.
		speakers.remove(cabinet);

		treeStructureListeners.invokeChildRemovedEvent(cabinet);
	}

	/**
	 * Removes all speakers from the device
	 */
	public void removeAll() {
		// Loop over a copy of the speakers in the device
		Object[] copiedSpeakers = speakers.toArray();
		// A copy is needed because removeSpeaker changes the live list during the loop; one
		// removed event fires per speaker.
		int numSpeakers = copiedSpeakers.length;

		// Delete the speakers in the device
		for (int i = 0; i < numSpeakers; i++) {
			// The unchecked cast holds because the copy comes only from the typed list.
			T cabinet = (T) copiedSpeakers[i];
			this.removeSpeaker(cabinet);
		}
	}

	@Override
	public void addStructureListener(TreeStructureChangedListener structureListener) {
		treeStructureListeners.addStructureListener(structureListener);
	}

	@Override
	public void removeStructureListener(TreeStructureChangedListener structureListener) {
		treeStructureListeners.removeStructureListener(structureListener);
	}
}
