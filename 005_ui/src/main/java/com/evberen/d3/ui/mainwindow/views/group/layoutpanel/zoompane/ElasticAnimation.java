package com.evberen.d3.ui.mainwindow.views.group.layoutpanel.zoompane;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;

/**
 * Applies the {@code elasticAnimations} functionality to a ZoomPane
 *
 */
public class ElasticAnimation
{
    /**
     * Add necessary event filters to a ZoomPane to implement
     * {@code elasticAnimations} property.
     *
     * @param zp ZoomPane to process
     */
    public static void addListeners(final ZoomPane zp)
    {
        // convenience variables to shorten the code
        final BooleanProperty elasticAnimations = zp.elasticAnimationsProperty();
        final DoubleProperty currentScale = zp.scaleProperty();
        final BooleanProperty scrollToZoom = zp.scrollToZoomProperty();
        final DoubleProperty minScale = zp.minScaleProperty();
        final DoubleProperty maxScale = zp.maxScaleProperty();

        final ScrollBar hScrollBar = zp.hScrollBar;
        final ScrollBar vScrollBar = zp.vScrollBar;

        // when a zoom completes at the minimum or maximum scale, bounce back
        zp.addEventFilter(ZoomEvent.ZOOM_FINISHED, event -> {
            // With elastic animations off, zoom gestures finish without any bounce.
            if (!elasticAnimations.get())
            {
                return;
            }

            // if at the scale limits, bounce back
            if (currentScale.get() == maxScale.get() || currentScale.get() == minScale.get())
            {
                // Damps the gesture to a tenth of its overshoot; e.g. a total factor of 1.5 gives
                // 1.05, so the pane zooms 5% past the limit and back.
                double targetScale = 1 + (event.getTotalZoomFactor() - 1) / 10;
                zp.util.zoomAndReverseAnimation(
                        zp,
                        currentScale.get() * targetScale,
                        event.getX(),
                        event.getY()
                                               );
            }
        });

        // handle both scroll-pane-initiated and zoom-pane-initiated bouncing
        zp.addEventFilter(ScrollEvent.SCROLL_FINISHED, event -> {
                    // Consumed even when disabled, so the scroll pane never handles
                    // SCROLL_FINISHED.
                    if (!elasticAnimations.get())
                    {
                        event.consume();
                        return;
                    }

                    // If Scroll-to-Zoom is disabled and ctrl is not down...
                    if (!scrollToZoom.get()
                            && !event.isControlDown())
                    {
                        // ... scroll content

                        // If scrolling vertically
                        if (Math.abs(event.getTotalDeltaY()) > Math.abs(event.getTotalDeltaX()))
                        {
                            // if scrolling off top
                            if (vScrollBar.getValue() == 0 &&
                                    event.getTotalDeltaY() > 0)
                            {
                                // ... pan (not zoom) towards top, to "bounce"
                                zp.util.panYAndReverseAnimation(zp, event.getTotalDeltaY() / 10);
                            }
                            // if scrolling off bottom
                            else if (vScrollBar.getValue() == vScrollBar.getMax() &&
                                    event.getTotalDeltaY() < 0)
                            {
                                // ... pan (not zoom) towards bottom, to "bounce"
                                zp.util.panYAndReverseAnimation(zp, event.getTotalDeltaY() / 10);
                            }
                        }
                        // if scrolling horizontally
                        else
                        {
                            // if scrolling off the left
                            if (hScrollBar.getValue() == 0 &&
                                    event.getTotalDeltaX() > 0)
                            {
                                // ... pan (not zoom) towards left, to "bounce"
                                zp.util.panXAndReverseAnimation(
                                        zp,
                                        event.getTotalDeltaX() / 10
                                                               );
                            }
                            // if scrolling off the right
                            else if (hScrollBar.getValue() == hScrollBar.getMax() &&
                                    event.getTotalDeltaX() < 0)
                            {
                                // ... pan (not zoom) towards right, to "bounce"
                                zp.util.panXAndReverseAnimation(
                                        zp,
                                        event.getTotalDeltaX() / 10
                                                               );
                            }
                        }
                    }
                    // if scroll-to-zoom is enabled or ctrl is down
                    else
                    {
                        // check if at max/min scale
                        if (currentScale.get() == maxScale.get() || currentScale.get() == minScale.get())
                        {
                            // account for minus for "zoom out" which is done with negative sign
                            double targetScale = 1 + Math.signum(event.getTotalDeltaY()) * 0.1;
                            zp.util.zoomAndReverseAnimation(
                                    zp,
                                    currentScale.get() * targetScale,
                                    event.getX(),
                                    event.getY()
                                                           );
                        }
                    }

                    // since event filter is blocking actual scroll done by ScrollPane
                    // by registering first, we need to consume event, otherwise even
                    // though we are getting this event, scrollpane will still do it's thing
                    event.consume();
                }
                           );
    }
}
