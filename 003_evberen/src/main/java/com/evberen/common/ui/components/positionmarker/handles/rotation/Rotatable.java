package com.evberen.common.ui.components.positionmarker.handles.rotation;

import javafx.geometry.Point3D;
import javafx.scene.transform.Transform;

/*
A Rotatable is a 3D Object that implements the Rotate transform to cause it to rotate
about a Pivot Point in a given Axis.
 */
public interface Rotatable {

    /**
     * Retrieves the Pivot point of the Rotatable object, as it is to be rotated by
     * a Rotate Transform about an Axis
     * @return The position of the axis center in Rotatable object's local coordinates.
     */
    Point3D getPivotPoint();

    /**
     * Replaces the current Rotate Transform with the updated Rotate Transform.
     * @param rotateMatrix the new Rotate Transform to apply to the Rotatable object
     */
    void setRotateMatrix(Transform rotateMatrix);

}
