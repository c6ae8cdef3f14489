/*
 * Links one SPL face to a slice of the receiver-point list, stored as start and end indices into
 * that list. The start is fixed when the object is built. The end is set later through
 * setRecPointEndIndex and reads as 0 until then.
 */
package com.evberen.d3.model.project.spl.calc;

import com.evberen.d3.model.project.venue.shell.SPLFace;

public class SPLCalcFace {

	private SPLFace splFace;
	private int recPointStartIndex;
	private int recPointEndIndex;
	
	public SPLCalcFace(SPLFace splFace, int recPointStartIndex) {
		super();
		this.splFace = splFace;
		this.recPointStartIndex = recPointStartIndex;
	}

	public SPLFace getSplFace() {
		return splFace;
	}

	public int getRecPointStartIndex() {
		return recPointStartIndex;
	}

	/**
	 * Call this once all of the face's points have been added, so that the end index matches the
	 * list size at that moment.
	 */
	public void setRecPointEndIndex(int recPointEndIndex) {
		this.recPointEndIndex = recPointEndIndex;
	}
	
	public int getRecPointEndIndex() {
		return recPointEndIndex;
	}

	@Override
	public String toString() {
		return "SPLCalcFace{"
				+ "splFace=" + splFace
				+ ", recPointStartIndex=" + recPointStartIndex
				+ ", recPointEndIndex=" + recPointEndIndex
				+ '}';
	}

}
