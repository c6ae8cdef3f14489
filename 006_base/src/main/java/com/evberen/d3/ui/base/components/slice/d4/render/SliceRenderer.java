package com.evberen.d3.ui.base.components.slice.d4.render;

import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Group;

/**
 * Common interface for all D⁴ visualisation slice pane rendering sub-systems.
 * <p>
 * Each renderer owns a single {@link Group} that it populates with JavaFX
 * shape nodes.
 * </p>
 * <p>
 *  The {@link #render} method must be idempotent: it may be called repeatedly
 * after data changes, so each implementation must clear its existing shapes
 * before creating new ones.
 * </p>
 *
 */
public interface SliceRenderer {

    /**
     * Returns the JavaFX {@link Group} that holds this renderer's visual nodes.
     */
    Group getGroup();

    /**
     * Renders (or re-renders) this layer's visual content based on the current
     * D⁴ model state. Clears all previously rendered nodes, then creates new ones.
     *
     * @param model    the up-to-date D⁴ model; must not be null.
     * @param sf the pane's ephemeral scale factor; used to size
     *                 "virtual pixel" features consistently regardless of zoom.
     */
    void render(D4SliceModel model, ReadOnlyDoubleProperty sf);

    /**
     * Removes all rendered nodes and resets any internal state.
     */
    void clear();

    /**
     * Removes any listeners and releases resources held by this renderer.
     */
    void dispose();
}
