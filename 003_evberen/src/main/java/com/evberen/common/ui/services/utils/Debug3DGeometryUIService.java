/*
 * Operations to draw, remove and log debug bounding-box and axes overlays for scene nodes.
 */
package com.evberen.common.ui.services.utils;

import javafx.scene.Node;

public interface Debug3DGeometryUIService {

    void clearBoundingBoxAndAxes(Node sceneObject);

    void updateBoundingBoxAndAxes(Node node);

    void logBounds(Node node, String message);

}
