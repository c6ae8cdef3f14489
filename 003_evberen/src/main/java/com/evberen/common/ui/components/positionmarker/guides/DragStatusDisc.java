/*
 * Base for disc-shaped drag guides that can be turned as Rotatable about the origin marker. It
 * keeps the connector, the shared UI service and a styling helper for its axis. It reports the
 * pivot in its own local coordinates, and it keeps one rotation transform of its own in its
 * transform list.
 */
package com.evberen.common.ui.components.positionmarker.guides;

import com.evberen.common.ui.components.positionmarker.handles.StylingHelper;
import com.evberen.common.ui.components.positionmarker.handles.rotation.Rotatable;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.geometry.Point3D;
import javafx.scene.transform.Transform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DragStatusDisc extends DragGuide implements Rotatable {
	private static final Logger LOGGER = LoggerFactory.getLogger(DragStatusDisc.class);
	protected PositionMarkerConnector connector;
	protected PositionMarkerUIService service;
	protected StylingHelper stylingHelper;

	// the axis along which the disc will be aligned:
	protected Point3D axis;

	/**
	 * The rotation last passed to setRotateMatrix; null until the first call.
	 */
	private Transform rotateMatrix;

	public DragStatusDisc(PositionMarkerConnector connector, Point3D axis) {
		this.connector = connector;
		service = PositionMarkerUIService.getInstance();
		stylingHelper = new StylingHelper(connector, axis);
		this.axis = axis;
	}

	public Point3D getAxis() {
		return axis;
	}

	@Override
	public Point3D getPivotPoint() {
		// the pivot point is the origin marker's scene position in local coordinates of this group.
		Point3D origin = service.getOriginInSceneCoordinates(connector.getOriginMarker());
		// sceneToLocal maps back through the parent chain and this group's own transforms,
		// including the current rotateMatrix, so the pivot holds only for the present placement.
		Point3D pivotPoint = sceneToLocal(origin);
		LOGGER.trace("Pivot point of guide {}: {} (Origin in scene: {})", this, pivotPoint, origin);
		return pivotPoint;
	}

	@Override
	public void setRotateMatrix(Transform rotateMatrix) {
		// Taking out the previous matrix first means repeated calls replace the rotation rather
		// than stacking them; on the first call the field is null, so there is no earlier matrix
		// to take out.
		getTransforms().remove(this.rotateMatrix);
		this.rotateMatrix = rotateMatrix;
		getTransforms().add(rotateMatrix);
	}

	@Override
	public String toString() {
		return "DragStatusDisc [name=" + connector.getName() + ", axis=" + axis + "]";
	}
}
