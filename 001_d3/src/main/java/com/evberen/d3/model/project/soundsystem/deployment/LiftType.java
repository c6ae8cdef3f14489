package com.evberen.d3.model.project.soundsystem.deployment;

/**
 * LiftTypes are derived from whether the setup is snapped to the nearest pick point
 *
 */
public enum LiftType {

	ONE_POINT ("1 Point"),
	
	TWO_POINT ("2 Point");
	
	private final String label;
	
	private LiftType(String label) {
		this.label = label;
	}
	
	/**
	 * Snapped to the nearest pick point gives ONE_POINT, otherwise TWO_POINT.
	 */
	public static LiftType impliedBy(boolean snappedToNearestPickPoint) {
		return snappedToNearestPickPoint ? ONE_POINT : TWO_POINT;
	}
	
	@Override
	public String toString() {
		// Gives the display label, such as "1 Point", not the constant name.
		return label;
	}
}
