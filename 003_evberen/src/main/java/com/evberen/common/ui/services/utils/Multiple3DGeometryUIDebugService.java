/*
 * Keeps a separate debug bounding-box group and axes group per node, adds both to one shared
 * display group, and tracks them in two maps keyed by node, so several nodes can be overlaid at
 * once. When the constructor's debug flag is false, update and clear do nothing. Update clears the
 * node's previous overlays and then builds fresh ones with DebugFxUtils, so the maps hold at most
 * one of each per node. logBounds writes layout, local and parent bounds at trace level whatever
 * the flag.
 */
package com.evberen.common.ui.services.utils;

import com.evberen.common.javafx.utils.DebugFxUtils;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persistent, potentially multiple Node display of the Nodes for debugging
 */
public class Multiple3DGeometryUIDebugService implements Debug3DGeometryUIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Multiple3DGeometryUIDebugService.class);

    private boolean debug3DGeometry;
    private Group displayGroup;

    /**
     * The store and clear methods keep these maps in step with displayGroup's children: a group is
     * added to the scene and recorded together, and removed together.
     */
    private Map<Node, Group> boundingBoxes = new HashMap<>();
    private Map<Node, Group> axes = new HashMap<>();

    public Multiple3DGeometryUIDebugService(Group displayGroup, boolean debug3DGeometry) {
        this.displayGroup = displayGroup;
        this.debug3DGeometry = debug3DGeometry;
    }

    private Group retrieveAxes(Node node) {
        return axes.get(node);
    }

    private Group retrieveBoundingBoxes(Node node) {
        return boundingBoxes.get(node);
    }

    private void storeAxes(Node node, Group axes) {
        displayGroup.getChildren().add(axes);
        this.axes.put(node, axes);
    }

    private void storeBoundingBoxes(Node node, Group boundingBox) {
        displayGroup.getChildren().add(boundingBox);
        this.boundingBoxes.put(node, boundingBox);
    }

    /**
     * Expects the node to have axes; the public clear method checks for null before calling this.
     */
    private void clearAxes(Node node) {
        Group currentSelectedObjectAxes = retrieveAxes(node);
        displayGroup.getChildren().remove(currentSelectedObjectAxes);
        axes.remove(node);
    }

    private void clearBoundingBoxes(Node node) {
        Group currentSelectedObjectBoundingBox = retrieveBoundingBoxes(node);
        displayGroup.getChildren().remove(currentSelectedObjectBoundingBox);
        boundingBoxes.remove(node);
    }

    @Override
    public void clearBoundingBoxAndAxes(Node node) {
        // Each overlay kind is checked and removed on its own, so a node with only one kind stored
        // is still cleared.
        if (debug3DGeometry) {
            Group currentSelectedObjectBoundingBox = retrieveBoundingBoxes(node);
            if (currentSelectedObjectBoundingBox != null) {
                LOGGER.debug("Removing 3D visualisation {} of the Bounds for {} from {}",
                        currentSelectedObjectBoundingBox, node, displayGroup);
                clearBoundingBoxes(node);
            }

            Group currentSelectedObjectAxes = retrieveAxes(node);
            if (currentSelectedObjectAxes != null) {
                LOGGER.debug("Removing 3D visualisation {} of the Axes for {} from {}",
                        currentSelectedObjectAxes, node, displayGroup);
                clearAxes(node);
            }
        }
    }

    @Override
    public void updateBoundingBoxAndAxes(Node node) {
        if (debug3DGeometry) {
            // Clearing first matters: storing over an existing entry would replace the map
            // reference but leave the old group visible in the display group with nothing left to
            // remove it.
            clearBoundingBoxAndAxes(node);
            Group currentSelectedObjectBoundingBox = DebugFxUtils.getBoundingBox(node);
            LOGGER.debug("Adding 3D visualisation {} of the Bounds for {} to {}",
                    currentSelectedObjectBoundingBox, node, displayGroup);
            Group currentSelectedObjectAxes = DebugFxUtils.getAxes(node);
            LOGGER.debug("Adding 3D visualisation {} of the Axes for {} to {}",
                    currentSelectedObjectAxes, node, displayGroup);
            // Both groups are built and logged before either is stored, so the display group gains
            // the pair together.
            storeBoundingBoxes(node, currentSelectedObjectBoundingBox);
            storeAxes(node, currentSelectedObjectAxes);
        }
    }

    /**
     * Logs at trace level; the max values are minimum plus extent, so a box with minX 2 and width
     * 3 reports maxX 5.
     */
    private void logBounds(Bounds bounds, String nameOfBounds) {
        LOGGER.trace("{}: bounds.isEmpty()={}, bounds.getMinX()={}, bounds.getMinY()={}, bounds.getMinZ()={}, " +
                        "bounds.getWidth()={}, bounds.getHeight()={}, bounds.getDepth()={}, " +
                        "bounds.getMaxX() [minX + width]={}, bounds.getMaxY() [minY + height]={}, bounds.getMaxZ() [minZ + depth]={}"
                , nameOfBounds, bounds.isEmpty(), bounds.getMinX(), bounds.getMinY(), bounds.getMinZ(),
                bounds.getWidth(), bounds.getHeight(), bounds.getDepth(),
                bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ());
    }

    @Override
    public void logBounds(Node node, String message) {
        // The three kinds differ: layout bounds ignore effects and transforms, local bounds add
        // effects and clip, and parent bounds also apply the node's transforms.
        logBounds(node.getLayoutBounds(), message + ".getLayoutBounds()");
        logBounds(node.getBoundsInLocal(), message + ".getBoundsInLocal()");
        logBounds(node.getBoundsInParent(), message + ".getBoundsInParent()");
    }
}
