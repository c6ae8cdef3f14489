/*
 * Shows debug overlays for a single node at a time. The latest bounding-box and axes groups from
 * DebugFxUtils are held in two fields and replace the previous pair in the display group on each
 * update. clearBoundingBoxAndAxes ignores its node argument and removes whatever pair is current.
 * Nothing happens when the constructor's debug flag is false, while logBounds writes three bounds
 * kinds at debug level regardless.
 */
package com.evberen.common.ui.services.utils;

import com.evberen.common.javafx.utils.DebugFxUtils;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple, dedicated Node display of what is currently being debugged
 */
public class Simple3DGeometryUIDebugService implements Debug3DGeometryUIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Simple3DGeometryUIDebugService.class);

    private boolean debug3DGeometry;
    private Group displayGroup;

    /**
     * Hold the pair last added; they stay set after a clear, so a second clear finds nothing more
     * to remove.
     */
    private Group currentSelectedObjectBoundingBox;
    private Group currentSelectedObjectAxes;

    public Simple3DGeometryUIDebugService(Group displayGroup, boolean debug3DGeometry) {
        this.displayGroup = displayGroup;
        this.debug3DGeometry = debug3DGeometry;
    }

    @Override
    public void clearBoundingBoxAndAxes(Node sceneObject) {
        if (debug3DGeometry) {
            // Removes the current pair even if sceneObject is a different node than the one last
            // updated.
            displayGroup.getChildren().removeAll(currentSelectedObjectBoundingBox, currentSelectedObjectAxes);
        }
    }

    @Override
    public void updateBoundingBoxAndAxes(Node node) {
        if (debug3DGeometry) {
            // Must run before the fields are overwritten, otherwise the old groups would stay in
            // the display group with no reference left to remove them.
            clearBoundingBoxAndAxes(node);
            currentSelectedObjectBoundingBox = DebugFxUtils.getBoundingBox(node);
            currentSelectedObjectAxes = DebugFxUtils.getAxes(node);
            displayGroup.getChildren().addAll(currentSelectedObjectBoundingBox, currentSelectedObjectAxes);
        }
    }

    /**
     * Same output as the multi-node service but at debug rather than trace level; max values are
     * minimum plus extent.
     */
    private void logBounds(Bounds bounds, String nameOfBounds) {
        LOGGER.debug("{}: bounds.isEmpty()={}, bounds.getMinX()={}, bounds.getMinY()={}, bounds.getMinZ()={}, " +
                        "bounds.getWidth()={}, bounds.getHeight()={}, bounds.getDepth()={}, " +
                        "bounds.getMaxX() [minX + width]={}, bounds.getMaxY() [minY + height]={}, bounds.getMaxZ() [minZ + depth]={}"
                , nameOfBounds, bounds.isEmpty(), bounds.getMinX(), bounds.getMinY(), bounds.getMinZ(),
                bounds.getWidth(), bounds.getHeight(), bounds.getDepth(),
                bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ());
    }

    @Override
    public void logBounds(Node node, String message) {
        // Logs layout, local and parent bounds in turn, each labelled with the caller's message
        // plus the getter name, for example "cube.getBoundsInParent()".
        logBounds(node.getLayoutBounds(), message + ".getLayoutBounds()");
        logBounds(node.getBoundsInLocal(), message + ".getBoundsInLocal()");
        logBounds(node.getBoundsInParent(), message + ".getBoundsInParent()");
    }
}
