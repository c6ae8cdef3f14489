/*
 * Shared contract that lets single segments and segment chains be ordered and flipped alike.
 */
package com.evberen.d3.ui.base.model.slice;

import javafx.geometry.Point3D;

public interface Sequence {

	public Point3D getStart();
	public Point3D getEnd();
	
	public void reverse();
	
}
