package com.evberen.common.ui.components.positionmarker.handles.arrows;

import com.evberen.common.ui.components.positionmarker.handles.SelectableHandle;
import com.evberen.common.ui.components.positionmarker.handles.StylingHelper;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.geometry.Point3D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for arrow handles of a PositionMarker.
 */
public abstract class DraggableArrow extends SelectableHandle {

    private static final Logger LOGGER = LoggerFactory.getLogger(DraggableArrow.class);
    protected PositionMarkerUIService service = PositionMarkerUIService.getInstance();

    protected PositionMarkerConnector connector;
    protected StylingHelper stylingHelper;
    protected Point3D axis;
    private Point3D pivotPoint;

    /**
     * Creates an arrow object. The internal implementation details are left to a concrete subclass. The
     * styling is something which every subtype needs.
     *
     * @param connector The connector this object is using.
     * @param axis The guide axis.
     */
    public DraggableArrow(PositionMarkerConnector connector, Point3D axis) {
        // The styling helper is built from the constructor arguments before the fields are
        // assigned, so it does not read this object's state.
        stylingHelper = new StylingHelper(connector, axis);
        this.connector = connector;
        this.axis = axis;
    }

    /**
     * The pivot is the origin marker's scene position converted to this arrow's local coordinates.
     */
    private void calculatePivotPoint() {
        /*
         * Use the origin centre as the pivot point.
         */
        Point3D origin = service.getOriginInSceneCoordinates(connector.getOriginMarker());
        pivotPoint = sceneToLocal(origin);
        LOGGER.trace("Pivot point of control {}: {} (Origin in scene: {})", this, pivotPoint, origin);
    }

    /**
     * Computed once, then cached; later moves of the arrow or origin do not update it.
     */
    public Point3D getPivotPoint() {
        if (pivotPoint == null) {
            calculatePivotPoint();
        }

        return pivotPoint;
    }

    /**
     * Clears the drag start position.
     */
    public abstract void resetDragStartPosition();

    @Override
    public String toString() {
        // Throws if the connector is null.
        return "DraggableArrow [name=" + connector.getName() + ", axis=" + axis + "]";
    }


}
