/*
 * Supplies the visual Node that a drag status disc displays.
 */
package com.evberen.common.ui.components.positionmarker.factories.guides;

import javafx.scene.Node;

public interface DragStatusDiscFactory{

  Node getDisc();
}
