package com.evberen.common.ui.components.positionmarker.handles;

import com.evberen.common.ui.components.positionmarker.Draggable3DPositionMarker;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerConnector;
import com.evberen.common.ui.components.positionmarker.services.PositionMarkerUIService;

import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape3D;

/**
 * Controls the style of a shape or group based on visual state.
 *
 */
public class StylingHelper {

    public static final double FULL_OPACITY = 1.0d;
    public static final double REDUCED_OPACITY = 0.4d;
    /**
     * Equal to 0.3, lower than REDUCED_OPACITY, so disabled handles are fainter than inactive
     * ones.
     */
    public static final double TRANSPARENT = FULL_OPACITY * 0.3d;
    private Point3D axis;
    private PositionMarkerConnector connector;
    private PositionMarkerUIService service;

    public StylingHelper(PositionMarkerConnector connector, Point3D axis) {
        this.connector = connector;
        this.axis = axis;
        service = PositionMarkerUIService.getInstance();
    }

    /**
     * Get a copy of the given colour whose opacity matches the specified state: transparent when disabled,
     * reduced when inactive, and full otherwise.
     *
     * @param visualState The style state which will drive the opacity.
     * @param colour The colour controlling the skin.
     * @return The colour with an opacity based on the visual state.
     */
    private Color getOpaqueColour(VisualState visualState, Color colour) {
        // Opacity is 0.3 for DISABLED, 0.4 for INACTIVE, and 1.0 for HIGHLIGHTED and SELECTED.
        Double opacity = null;
        if (visualState.equals(VisualState.DISABLED)) {
            opacity = TRANSPARENT;
        } else if (visualState.equals(VisualState.INACTIVE)) {
            opacity = REDUCED_OPACITY;
        } else {
            opacity = FULL_OPACITY;
        }
        // Keeps RGB and replaces alpha, so any opacity already in the input colour is lost.
        return new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), opacity);
    }

    /**
     * A colour is chosen based on the visual state (the axis colour when inactive or highlighted). This is then
     * combined with an opacity based on the visual state.
     *
     * @param visualState The visual state.
     * @return The chosen colour with an opacity based on the visual state.
     */
    private Color getOpaqueColour(VisualState visualState) {
        Color colour = null;
        switch (visualState) {
        case DISABLED:
            colour = HandleColours.DEFAULT_DISABLED_COLOR;
            break;
        case INACTIVE:
        case HIGHLIGHTED:
            // INACTIVE and HIGHLIGHTED share the axis colour and differ only in opacity, 0.4
            // against 1.0.
            colour = service.getAxisColour(axis);
            break;
        case SELECTED:
            colour = HandleColours.DEFAULT_SELECTED_COLOR;
            break;
        // Any state not listed here leaves colour null, and the overload that takes a colour would
        // then throw.
        default:
            break;
        }
        return getOpaqueColour(visualState, colour);
    }

    /**
     * The given colour is combined with an opacity based on the visual state and applied to the shape.
     *
     * @param shape3D The given shape (3D) to style.
     * @param visualState The visual state.
     * @param colour The colour controlling the skin.
     */
    public void setVisualState(Shape3D shape3D, VisualState visualState, Color colour) {
        // The marker is looked up on every call and not cached, so the styling follows whichever
        // marker the service holds for this connector.
        Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
        Color opaqueColour = getOpaqueColour(visualState, colour);
        draggablePositionMarker.styleShape(shape3D, opaqueColour);
    }

    /**
     * A colour is chosen based on the visual state and combined with a matching opacity. The result is
     * applied to the shape.
     *
     * @param shape3D The shape (3D) to style.
     * @param visualState The visual state.
     */
    public void setVisualState(Shape3D shape3D, VisualState visualState) {
        Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
        Color opaqueColour = getOpaqueColour(visualState);
        draggablePositionMarker.styleShape(shape3D, opaqueColour);
    }

    /**
     * Recurses through nested Parents so that shapes at any depth get the same colour; children
     * that are neither a Shape3D nor a Parent are skipped.
     */
    private void styleShape(Parent parent, Color colour) {
        Draggable3DPositionMarker draggablePositionMarker = service.getDraggable3DPositionMarker(connector);
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (child instanceof Shape3D) {
                Shape3D shape3D = (Shape3D) child;
                draggablePositionMarker.styleShape(shape3D, colour);
            } else if (child instanceof Parent) {
                styleShape((Parent) child, colour);
            }
        }
    }

    /**
     * A colour is chosen based on the visual state and combined with a matching opacity. The result is
     * applied to every shape below the parent.
     *
     * @param parent The parent whose children contain shapes to style.
     * @param visualState The visual state.
     */
    public void setVisualState(Parent parent, VisualState visualState) {
        // A single colour is computed once and shared by all descendant shapes.
        Color opaqueColour = getOpaqueColour(visualState);
        styleShape(parent, opaqueColour);
    }
}
