package com.evberen.d3.ui.mainwindow.views.group.layoutpanel.zoompane;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

/**
 *
 * ZoomPane Extension which keeps the content origin (0,0) from moving right of or below the viewport's top left corner.
 *
 * Use to ensure top left corner of the content remains visible.
 *
 *
 */
public class ZoomPaneOrigin extends ZoomPane {

    public BooleanProperty infiniteBoundaries = new SimpleBooleanProperty(false);


    @Override
    public void zoom(double newScale, double xInParent, double yInParent, boolean capRange) {

        if (capRange) {
            // Only zoom when the zoom point lies within the content bounds.
            Point2D xyInLocal = contentPane.parentToLocal(xInParent, yInParent);
            // The bounds are anchored at the origin, so zooming over empty space above or left of
            // the content is ignored.
            if (!getContentBounds().contains(xyInLocal)) {
                return;
            }

            // The minimum scale never rises above the current scale, so an earlier zoom-in cannot
            // be clamped back upward.
            minScaleProperty().set(Math.min(scaleProperty().get(), util.getMinScale(this)));
        }

        super.zoom(newScale, xInParent, yInParent, capRange);

        // The scale change can move the origin into the viewport, so it is pulled back to the
        // top-left corner afterwards.
        if (capRange && !infiniteBoundaries.get()) {
            // Check Origin relative to zoomPane
            Point2D originInParent = contentPane.localToParent(0, 0);

            // Translate back if the origin has moved right of or below the top left corner
            if (originInParent.getX() > 0) {
                contentPane.setTranslateX(contentPane.getTranslateX()-originInParent.getX());
            }
            if (originInParent.getY() > 0) {
                contentPane.setTranslateY(contentPane.getTranslateY()-originInParent.getY());
            }

        }
    }


    @Override
    public Bounds getContentBounds() {
        if (infiniteBoundaries.get()) {
            return super.getContentBounds();
        } else {
            Bounds bounds = getContentBounds(getContent());
            // Unless infiniteBoundaries is set, the bounds always start at (0,0), so the pan limits
            // and scroll bars include the space between the origin and the content.
            return new BoundingBox(0, 0, bounds.getMaxX(), bounds.getMaxY()) ;
    }
    }

    /**
     * Translate contentPane (translation also affected by Pane scale). With capRange set to true
     * the origin is kept from moving right of or below the top left corner.
     *
     * @param dX
     * @param dY
     * @param capRange
     */
    @Override
    public void translateContent(double dX, double dY, boolean capRange) {
        if (infiniteBoundaries.get()) {
            super.translateContent(dX, dY, capRange);
        } else {
        contentPane.setTranslateX(contentPane.getTranslateX()+dX);
        contentPane.setTranslateY(contentPane.getTranslateY()+dY);

        // A positive parent x or y means the origin would show a gap at the left or top edge;
        // subtracting it brings the origin back to 0.
        if (capRange) {
            // Check Origin relative to zoomPane. Ensures translate.Min == 0;
            Point2D originInParent = contentPane.localToParent(0, 0);

            // Translate back if the origin has moved right of or below the top left corner
            if (originInParent.getX() > 0) {
                contentPane.setTranslateX(contentPane.getTranslateX()-originInParent.getX());
            }
            if (originInParent.getY() > 0) {
                contentPane.setTranslateY(contentPane.getTranslateY()-originInParent.getY());
            }
        }
    }
    }


}
