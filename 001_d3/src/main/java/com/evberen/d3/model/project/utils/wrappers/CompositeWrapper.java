package com.evberen.d3.model.project.utils.wrappers;

import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;

import java.util.List;

/**
 * Helper for index-based stack lookups on the cabinets of one composite.
 */
public final class CompositeWrapper {

	public AbstractCompositeDevice<Cabinet> cabinetComposite;

	public CompositeWrapper(AbstractCompositeDevice<Cabinet> cabinetComposite) {
		super();
		this.cabinetComposite = cabinetComposite;
	}

	/**
	 * @return the library ID of the first cabinet in this composite, or null if empty.
	 * 
	 */
	@Deprecated
	public String getBoxTypeId() {
		// The speaker list order is the stack order, so the first cabinet is the top one.
		Cabinet firstCabinet = CollectionUtils.getFirstItem(cabinetComposite.getSpeakers());
		if (firstCabinet != null) {
			return firstCabinet.getLibraryId();
		}
		return null;
	}

	/**
	 * Retrieves the index for the given cabinet on this composite.
	 * 
	 * @param searchedCabinet
	 *            the cabinet we are looking up the index.
	 * @return the index for the given cabinet, or -1 if it was not found.
	 */
	public int getCabinetIndex(Cabinet searchedCabinet) {
		List<Cabinet> speakers = cabinetComposite.getSpeakers();
		for (int i = 0; i < speakers.size(); i++) {
			Cabinet speaker = speakers.get(i);
			// Matching uses equals, so the first cabinet equal to the searched one wins.
			if (speaker.equals(searchedCabinet)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Creates an array of cabinet angles for this composite, sorted by stack position (first is top).
	 * 
	 * @return the cabinet angles for this composite (first is top index)
	 */
	public double[] getCabinetAngles() {
		List<Cabinet> cabinets = cabinetComposite.getSpeakers();
		double[] result = new double[cabinets.size()];
		for (int i = 0; i < cabinets.size(); i++) {
			Cabinet cabinet = cabinets.get(i);
			// Index i of the result matches index i of the speaker list, top first.
			result[i] = cabinet.getTiltAngle();
		}
		return result;
	}

	/**
	 * Finds the cabinet on this composite which is placed right above the cabinet given (on the stack) and returns it.
	 * 
	 * @param cabinet
	 *            the cabinet for which we search its stack brother above.
	 * @return the cabinet which is above the given cabinet in the stack, or null if there is none.
	 */
	public Cabinet findPreviousCabinet(Cabinet cabinet) {
		int index = getCabinetIndex(cabinet);
		// Covers both a cabinet not in this composite (-1) and the top cabinet (0).
		if (index <= 0) {
			return null;
		}
		int previousIndex = index - 1;
		return cabinetComposite.getSpeakers().get(previousIndex);
	}

	/**
	 * Finds the cabinet on this composite which is placed right below the cabinet given (on the stack) and returns it.
	 * 
	 * @param cabinet
	 *            the cabinet for which we search its stack brother below.
	 * @return the cabinet which is below the given cabinet in the stack, or null if there is none.
	 */
	public Cabinet findNextCabinet(Cabinet cabinet) {
		int index = getCabinetIndex(cabinet);
		int lastIndex = cabinetComposite.getSpeakers().size()-1;
		// A cabinet that is not found (-1) is not caught here; it returns index 0, the top
		// cabinet, unless the composite has at most one cabinet.
		if (index >= lastIndex) {
			return null;
		}
		int nextIndex = index + 1;
		return cabinetComposite.getSpeakers().get(nextIndex);
	}

}
