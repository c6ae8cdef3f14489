package com.evberen.common.javafx.components.fxviewer;

import javafx.geometry.Bounds;
import javafx.geometry.Point3D;

/**
 * The point the {@link FXViewer} camera orbits around, in the coordinates of the viewer content
 * (the scene groups of the {@link ViewerModel}). It is either given by a point, or by the bounds of
 * an object (then the centre of the bounds is used). The default rotation centre is the centre of
 * the whole content; the viewer resolves it when it is set.
 * <p>
 * Instances are immutable: a change of the rotation centre sets a new instance on the model.
 */
public class RotationCenter {

	private final Point3D point;
	private final Bounds bounds;
	private final boolean defaultRotCenter;

	/**
	 * Creates the default rotation centre (centre of the viewer content).
	 */
	public RotationCenter() {
		// The cast picks the point constructor. A null point marked default is what
		// ViewerModel.setRotationCenter replaces with the content centre.
		this((Point3D) null, true);
	}

	/**
	 * @param bounds bounds of the object to orbit around
	 * @param defaultRotCenter true if this is the default rotation centre
	 */
	public RotationCenter(Bounds bounds, boolean defaultRotCenter) {
		this.bounds = bounds;
		// A bounds centre is derived here. For example, minX 0 and width 4 give x = 2. Null bounds
		// leave the point null, so such a default centre is still resolved later.
		this.point = bounds == null ? null : new Point3D(bounds.getCenterX(), bounds.getCenterY(), bounds.getCenterZ());
		this.defaultRotCenter = defaultRotCenter;
	}

	/**
	 * @param point the point to orbit around
	 * @param defaultRotCenter true if this is the default rotation centre
	 */
	public RotationCenter(Point3D point, boolean defaultRotCenter) {
		// getBounds() returns null exactly when the centre was made from a point.
		this.bounds = null;
		this.point = point;
		this.defaultRotCenter = defaultRotCenter;
	}

	/**
	 * @return the rotation point, or null for a default rotation centre not resolved yet
	 */
	public Point3D getPoint() {
		return point;
	}

	/**
	 * @return the bounds of the object the centre was made from, or null if made from a point
	 */
	public Bounds getBounds() {
		return bounds;
	}

	public boolean isDefaultRotCenter() {
		return defaultRotCenter;
	}

	@Override
	public String toString() {
		return "RotationCenter [point=" + point + ", default=" + defaultRotCenter + "]";
	}
}
