/*
 * Groups of 3D content whose visibility UIModel tracks and MainViewerModel maps to scene groups.
 */
package com.evberen.d3.ui.base.model;

public enum Object3DGroup {
	VENUE_SHELL, SOUND_SYSTEM, CENTER_OF_GRAVITY, SECTION_PLANES, COVERAGE, SPL, SYMMETRY_PLANES, POSITION_MARKERS, MICROPHONES
}
