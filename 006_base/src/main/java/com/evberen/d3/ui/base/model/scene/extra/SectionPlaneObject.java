/*
 * A MeshView subclass that adds no state or behavior of its own.
 */
package com.evberen.d3.ui.base.model.scene.extra;

import javafx.scene.shape.MeshView;

public class SectionPlaneObject extends MeshView{
}
