package com.evberen.d3.ui.base.model.selection;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Bounds;

/**
 * Subset of Node class that are needed for selection picking.
 */
public interface Selectable {
	
    /**
     * Returns an observable so pickers can react when the bounds change, not just read them once.
     */
    public ReadOnlyObjectProperty<Bounds> layoutBoundsProperty();

    public Bounds getLayoutBounds();

}
