package com.evberen.common.ui.components.positionmarker;

import com.evberen.common.ui.base.Disposable;

import javafx.geometry.Point3D;
import javafx.scene.Group;

/**
 * The abstract class {@link PositionMarker} represents a visual entity in a 3D scene.
 */
public abstract class PositionMarker extends Group implements Disposable {
    
	/**
	 * Sets the name property of the position marker.
	 *
	 * @param name The name of the position marker.
	 */
	public abstract void setName(String name);
	
	/**
	 * Gets the position marker's origin.
	 *
	 * @return the origin.
	 */
	public abstract Point3D getOrigin();
	
	/**
	 * Sets the scale factor the whole position marker is being rendered with. Internally calculates all required changes
	 * and applies them.
	 *
	 * @param zoomFactor the new scale factor
	 */
	public abstract void setScaleFactor(double zoomFactor);
	
}
