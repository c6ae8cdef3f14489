package com.evberen.d3.model.project.soundsystem.input;

/**
 * Frequency weighting applied to the levels of an input.
 */
public enum Weighting {
	UNWEIGHTED,
	A,
	B,
	C
}
