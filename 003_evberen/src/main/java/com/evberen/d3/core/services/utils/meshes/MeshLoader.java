/*
 * Contract for turning a model file path into a JavaFX Mesh, or into a coloured MeshView, with
 * flags for double-sided geometry and metric units.
 */
package com.evberen.d3.core.services.utils.meshes;

import javafx.scene.paint.Color;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;

public interface MeshLoader {

    MeshView meshViewFromFile(final String pathToFile, final Color modelColour, final boolean doubleSided, final boolean metric);

    Mesh meshFromFile(final String pathToFile, final boolean doubleSided, final boolean metric);

}
