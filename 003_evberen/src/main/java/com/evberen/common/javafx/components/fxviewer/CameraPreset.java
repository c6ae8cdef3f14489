package com.evberen.common.javafx.components.fxviewer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;

/**
 * A stored camera position of the {@link FXViewer}, applied with
 * {@link ViewerModel#setCameraPreset(CameraPreset)}.
 * <p>
 * The position is the viewing translation of the camera (relative to the rotation centre, in the
 * rotated camera frame), the angles are the horizontal and vertical viewing angles, the rotation
 * centre is in content coordinates. A null projection leaves the projection of the viewer
 * unchanged. When object bounds (content coordinates) are set, the camera is fitted to them
 * instead of being moved to the stored position.
 */
public class CameraPreset {

	/** Default length of an animated transition, in seconds. */
	public static final double DEFAULT_ANIMATION_DURATION = 0.6;

	private String name;
	/**
	 * xPos, yPos and zPos form the viewing translation, which is relative to the rotation centre
	 * and measured in the rotated camera frame.
	 */
	private double xPos;
	private double yPos;
	private double zPos;
	private double horAngle;
	private double verAngle;
	/**
	 * The rotation centre is in content coordinates.
	 */
	private double xRotCenter;
	private double yRotCenter;
	private double zRotCenter;
	/**
	 * Null leaves the viewer's projection as it is.
	 */
	private ViewerModel.Projection projection;
	/**
	 * When set and the viewer has a size, the stored position and rotation centre are ignored; the
	 * two angles are still used.
	 */
	private Bounds objBounds;
	/**
	 * A duration of zero or less moves the camera at once.
	 */
	private double animationDuration = DEFAULT_ANIMATION_DURATION;
	private EventHandler<ActionEvent> finishedHandler;

	public CameraPreset() {
	}

	public CameraPreset(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getXPos() {
		return xPos;
	}

	public void setXPos(double xPos) {
		this.xPos = xPos;
	}

	public double getYPos() {
		return yPos;
	}

	public void setYPos(double yPos) {
		this.yPos = yPos;
	}

	public double getZPos() {
		return zPos;
	}

	public void setZPos(double zPos) {
		this.zPos = zPos;
	}

	public double getHorAngle() {
		return horAngle;
	}

	public void setHorAngle(double horAngle) {
		this.horAngle = horAngle;
	}

	public double getVerAngle() {
		return verAngle;
	}

	public void setVerAngle(double verAngle) {
		this.verAngle = verAngle;
	}

	public double getxRotCenter() {
		return xRotCenter;
	}

	public void setxRotCenter(double xRotCenter) {
		this.xRotCenter = xRotCenter;
	}

	public double getyRotCenter() {
		return yRotCenter;
	}

	public void setyRotCenter(double yRotCenter) {
		this.yRotCenter = yRotCenter;
	}

	public double getzRotCenter() {
		return zRotCenter;
	}

	public void setzRotCenter(double zRotCenter) {
		this.zRotCenter = zRotCenter;
	}

	public ViewerModel.Projection getProjection() {
		return projection;
	}

	public void setProjection(ViewerModel.Projection projection) {
		this.projection = projection;
	}

	/**
	 * @return bounds (content coordinates) to fit the camera to, or null to use the stored position
	 */
	public Bounds getObjBounds() {
		return objBounds;
	}

	public void setObjBounds(Bounds objBounds) {
		this.objBounds = objBounds;
	}

	/**
	 * @return length of the animated transition to this preset, in seconds
	 */
	public double getAnimationDuration() {
		return animationDuration;
	}

	public void setAnimationDuration(double animationDuration) {
		this.animationDuration = animationDuration;
	}

	/**
	 * @return handler called once the camera has reached this preset (at once if not animated)
	 */
	public EventHandler<ActionEvent> getFinishedHandler() {
		return finishedHandler;
	}

	/**
	 * The handler also runs when the transition is cut short by another camera move, because the
	 * cut-short move is first completed at its end state.
	 */
	public void setFinishedHandler(EventHandler<ActionEvent> finishedHandler) {
		this.finishedHandler = finishedHandler;
	}

	@Override
	public String toString() {
		// May return null when no name is set.
		return name;
	}
}
