package com.evberen.common.javafx.components.fxviewer;

/**
 * Standard view points of the {@link FXViewer}. Each one gives the horizontal and vertical viewing
 * angles (degrees) the camera turns to before the content is fitted into the view; {@link #CENTER}
 * keeps the current angles and only fits the content.
 * <p>
 * A horizontal angle of 0 looks along the model -X axis (from the +X side), 90 along the model +Y
 * axis. A negative vertical angle raises the camera above the content, -90 looks straight down.
 */
public enum ViewPoint {

	/**
	 * Both angles must be null together, because ViewerModel checks only the horizontal angle
	 * before setting both.
	 */
	CENTER(null, null),
	FRONT(0.0, 0.0),
	BACK(180.0, 0.0),
	LEFT(-90.0, 0.0),
	RIGHT(90.0, 0.0),
	/**
	 * A vertical angle of -30 raises the camera 30 degrees above the content, halfway to a top
	 * view at -90.
	 */
	ISO1(45.0, -30.0),
	ISO2(135.0, -30.0),
	ISO_X_POSITIVE(-45.0, -30.0),
	TOP_0(0.0, -90.0),
	TOP_90(90.0, -90.0),
	TOP_180(180.0, -90.0),
	TOP_270(-90.0, -90.0);

	private final Double horAngle;
	private final Double verAngle;

	private ViewPoint(Double horAngle, Double verAngle) {
		this.horAngle = horAngle;
		this.verAngle = verAngle;
	}

	/**
	 * @return the horizontal angle, or null when the view point keeps the current angles
	 */
	public Double getHorAngle() {
		return horAngle;
	}

	/**
	 * @return the vertical angle, or null when the view point keeps the current angles
	 */
	public Double getVerAngle() {
		return verAngle;
	}
}
