package com.evberen.common.javafx.components.fxviewer;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.geometry.Point3D;

/**
 * A 2D point of the {@link FXViewer} overlay attached to a 3D point of the viewer content. The
 * viewer keeps x and y (viewer coordinates, pixels) at the projection of the 3D point whenever the
 * camera or the viewer size changes; after {@link #setPoint3D(Point3D)} the owner calls
 * {@link FXViewer#updateAttached2DPoints(java.util.Collection)}.
 * <p>
 * A point behind the camera gets NaN coordinates.
 */
public class AttachedPoint2D {

	private Point3D point3D;
	private final ReadOnlyDoubleWrapper x = new ReadOnlyDoubleWrapper(this, "x");
	private final ReadOnlyDoubleWrapper y = new ReadOnlyDoubleWrapper(this, "y");

	/**
	 * Package-private: points are made only through FXViewer.attach2DPoint.
	 */
	AttachedPoint2D(Point3D point3D) {
		this.point3D = point3D;
	}

	/**
	 * @return the attached 3D point, in content coordinates
	 */
	public Point3D getPoint3D() {
		return point3D;
	}

	public void setPoint3D(Point3D point3D) {
		// x and y do not move until the viewer updates this point.
		this.point3D = point3D;
	}

	public double getX() {
		return x.get();
	}

	public ReadOnlyDoubleProperty xProperty() {
		return x.getReadOnlyProperty();
	}

	public double getY() {
		return y.get();
	}

	public ReadOnlyDoubleProperty yProperty() {
		return y.getReadOnlyProperty();
	}

	/**
	 * Only the viewer sets the position; NaN means the point is behind the camera.
	 */
	void setPosition(double newX, double newY) {
		x.set(newX);
		y.set(newY);
	}
}
