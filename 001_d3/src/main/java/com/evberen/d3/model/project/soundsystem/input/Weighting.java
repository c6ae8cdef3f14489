package com.evberen.d3.model.project.soundsystem.input;

/**
 * Frequency weighting applied to the levels of an input. The short name is the letter shown in
 * reports (Z for no weighting).
 */
public enum Weighting {
	UNWEIGHTED("Z"),
	A("A"),
	B("B"),
	C("C");

	/**
	 * valueOf takes the constant name, not this short name, so "Z" does not find UNWEIGHTED.
	 */
	private final String shortName;

	Weighting(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}
}
