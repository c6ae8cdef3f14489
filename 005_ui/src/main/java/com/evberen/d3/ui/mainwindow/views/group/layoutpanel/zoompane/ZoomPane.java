/*
 * Shows content nodes in a clipped viewport and lets the user zoom and pan them with pinch
 * gestures, the scroll wheel, keys, mouse drags and two overlaid scroll bars. Content sits in
 * nodePane, between background and foreground layers inside contentPane. Zooming changes one scale
 * property bound to contentPane's scale, and panning shifts contentPane's translate through
 * translateContent, which subclasses can override to limit movement. After each pulse the scroll
 * bars and the optional dashed bounds outline are recomputed from the children's layout bounds,
 * mapped into the viewport. A flag keeps bar values and content translation from feeding back into
 * each other.
 */
package com.evberen.d3.ui.mainwindow.views.group.layoutpanel.zoompane;

import com.evberen.common.utils.ShellUtils;

import java.awt.MouseInfo;
import java.awt.Point;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 *
 * @scaleProperty currentScale represents the current scale of the content of the
 * contentPane.
 *
 * Additional children can be added or removed to the backgroundPane and
 * foregroundPane for background images and pinned nodes that should not move.
 *
 * (!!!) Note: Pane Children positions should be set with layoutX/Y values and
 * not TranslateX/Y. (!!!)
 *
 */
public class ZoomPane extends StackPane {

    /**
     * Both layers move and scale with the content, but getContentBounds measures only nodePane's
     * children, so they never widen the scroll or pan limits.
     */
    protected Pane backgroundPane = new Pane();
    protected Pane foregroundPane = new Pane();
    // TODO parameterize node pane ??
    protected Pane nodePane = new Pane();
    /**
     * This is the node that gets scaled and translated; the constructor gives it a preferred size
     * of zero.
     */
    public Pane contentPane = new Pane(backgroundPane, nodePane, foregroundPane);

    /**
     * A Group's layout bounds include its children's transforms, so this group's bounds change on
     * every zoom and pan, which drives the scroll bar and outline listeners.
     */
    protected Group contentPaneGroup = new Group(contentPane);
    /**
     * Clipped to its own size in the constructor, so scaled content past its edges is hidden.
     */
    public Pane viewPortPane = new Pane(contentPaneGroup);

    // ScrollBars are only visible when the content extends beyond the viewPortPane
    public ScrollBar hScrollBar = new ScrollBar();
    public ScrollBar vScrollBar = new ScrollBar();

    /**
     * Bound to contentPane's scaleX and scaleY; minScale and maxScale clamp it only when zoom is
     * called with capRange true.
     */
    private DoubleProperty currentScale = new SimpleDoubleProperty(1);
    private DoubleProperty minScale = new SimpleDoubleProperty(0.5);
    private DoubleProperty maxScale = new SimpleDoubleProperty(1.0);
    /**
     * Percent change per wheel notch when scrolling zooms: 3.3 multiplies the scale by 1.033 when
     * zooming in and 0.967 when zooming out.
     */
    private DoubleProperty scrollPercent = new SimpleDoubleProperty(3.3);
    private BooleanProperty scrollToZoom = new SimpleBooleanProperty(false);
    private BooleanProperty elasticAnimations = new SimpleBooleanProperty(ShellUtils.isMacOS());
    /**
     * Re-entrancy guard: while false, updateScrollBar leaves bar ranges and values alone and bar
     * value changes do not move the content.
     */
    private boolean allowScrollValuePropagation = true;
    BooleanProperty showBounds = new SimpleBooleanProperty(false);

    public ZoomPaneUtils util = new ZoomPaneUtils();

    /**
     * Scene coordinates of the last pointer position; they are reset on every drag event, so each
     * pan uses only the step since the previous event.
     */
    private DoubleProperty dragStartX = new SimpleDoubleProperty();
    private DoubleProperty dragStartY = new SimpleDoubleProperty();
    /**
     * True between press and release on the viewport; scroll-wheel panning is ignored while it is
     * set.
     */
    boolean viewPortMouseDown = false;


    /**
     * Dashed outline of the content bounds, inserted as the viewport's first child so it draws
     * beneath the content group.
     */
    Rectangle boundsRect = new Rectangle();



    public ZoomPane() {
        // The viewport and vertical bar are stacked with the bar at top right, then stacked again
        // with the horizontal bar at bottom left, so the bars overlay the viewport instead of
        // shrinking it.
        StackPane vScrollPane = new StackPane(viewPortPane, vScrollBar);
        vScrollPane.setAlignment(Pos.TOP_RIGHT);
        StackPane hScrollPane = new StackPane(vScrollPane, hScrollBar);
        hScrollPane.setAlignment(Pos.BOTTOM_LEFT);
        getChildren().setAll(hScrollPane);

        addViewPortDragHandlers();

        addZoomAndScrollHandlers();
        addKeyEventHandler();

        setScrollBarListeners();
        setBoundingBoxListeners();

        ElasticAnimation.addListeners(this);

        widthProperty().addListener(o -> updateScrollBars());
        heightProperty().addListener(o -> updateScrollBars());

        // Skipped while contentPane still has a layout pass pending; the size listeners and the
        // outline logic cover later changes.
        contentPaneGroup.layoutBoundsProperty().addListener(o -> {
            if(!contentPane.isNeedsLayout()) {
                updateScrollBars();
            }
        });

        // With zero size, contentPane's layout bounds reduce to its local origin, so scaling
        // pivots on (0,0); zoom's translation compensation relies on this.
        contentPane.setPrefSize(0, 0);

        // Since the scales are bound, change the zoom only through currentScale; setting scaleX or
        // scaleY directly throws.
        contentPane.scaleXProperty().bind(currentScale);
        contentPane.scaleYProperty().bind(currentScale);

        Rectangle clipRect = new Rectangle();
        viewPortPane.setClip(clipRect);
        clipRect.widthProperty().bind(viewPortPane.widthProperty());
        clipRect.heightProperty().bind(viewPortPane.heightProperty());

    }

    /*-----------------------------------------------------------------------*/
    /* Event Handlers*/
    /*-----------------------------------------------------------------------*/
    private void addZoomAndScrollHandlers() {
        addEventFilter(ZoomEvent.ZOOM, event -> {

            // ZoomEvent event.getZoomFactor() returns the scale of the zoom change since the previous event
            // to get the new scale we must multiply the currScale by the factor
            //
            zoom(currentScale.get() * event.getZoomFactor(), event.getX(), event.getY());
            // Consuming in a filter stops the gesture from reaching the content nodes.
            event.consume();
        });

        addEventFilter(ScrollEvent.SCROLL, event -> {

            if (scrollToZoom.get() || event.isControlDown()) {

                // A positive deltaY with the default 3.3 gives a factor of 1.033 and a negative
                // one gives 0.967; a purely horizontal scroll has deltaY 0, so the factor is 1 and
                // the scale stays put.
                double zoomPercent = 1 + ((Math.signum(event.getDeltaY()) * scrollPercent.get()) / 100);
                zoom(currentScale.get() * zoomPercent, event.getX(), event.getY());

            } else {
                // Ignore scrolling while the viewport is being dragged. The scroll delta is halved.
                if (viewPortMouseDown) {
                    return;
                }

                double eDX = event.getDeltaX() / 2;
                double eDY = event.getDeltaY() / 2;
                // Scroll panning never bounces, whatever elasticAnimations says.
                pan(eDX, eDY, false);

            }

            event.consume();
        });
    }

    /* Pan contentPane by delta. If bounce set, animate bounce back to bounds*/
    private void pan(double eDX, double eDY, boolean bounce) {

        // Movement is clamped using the content's extent in viewport coordinates, so the content
        // can only be dragged back toward the viewport's edges, never further out; content that
        // already fits on an axis does not move on it.
        Bounds bounds = contentPane.localToParent(getContentBounds());
        double dX = 0;
        double dY = 0;

        // if eDY is positive, don't allow bounded component to translate past the point where its minY is at origin.
        if (eDY > 0 && bounds.getMinY() < 0) {
            // Example: eDY 30 with minY -12 gives dY 12, which stops the content's top edge
            // exactly at the viewport's top.
            dY = Math.min(-bounds.getMinY(), eDY);
        // if eDY is negative, don't allow bounded component to translate past the point where its maxY is at the viewport edge.
        } else if (eDY < 0 && bounds.getMaxY() > viewPortPane.getHeight()) {
            dY = Math.max(viewPortPane.getHeight() - bounds.getMaxY(), eDY);
        }

        // repeat for X axis
        if (eDX > 0 && bounds.getMinX() < 0) {
            dX = Math.min(-bounds.getMinX(), eDX);
        } else if (eDX < 0 && bounds.getMaxX() > viewPortPane.getWidth()) {
            dX = Math.max(viewPortPane.getWidth() - bounds.getMaxX(), eDX);
        }

        // The bounce fires only when an axis was asked to move but was clamped to zero; a move
        // that is only partly clamped does not bounce.
        if (bounce) {
            if (dY == 0 && eDY != 0) {
                util.panYAndReverseAnimation(this, 10 * Math.signum(eDY));
            }
            if (dX == 0 && eDX != 0) {
                util.panXAndReverseAnimation(this, 10 * Math.signum(eDX));
            }
        }

        // Uses the capRange-true overload, so any constraint a subclass adds applies here too.
        translateContent(dX, dY);

    }

    /* default pan method, bouncing when elastic animations are enabled*/
    private void pan(double eDX, double eDY) {
        // Used for keyboard and drag panning.
        pan(eDX, eDY, elasticAnimations.get());
    }

    private void addKeyEventHandler() {
        // A handler rather than a filter, so focused children can consume keys first; any Ctrl,
        // Meta or Alt combination is ignored.
        addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.isControlDown()) {
                return;
            }
            if (event.isMetaDown()) {
                return;
            }
            if (event.isAltDown()) {
                return;
            }

            // Shift+Up zooms in 10% and Shift+Down zooms out 10% about the mouse pointer, whose
            // screen position comes from AWT and is converted into this pane's coordinates.
            if (event.getCode() == KeyCode.UP & event.isShiftDown()) {
                Point mouse = MouseInfo.getPointerInfo().getLocation();
                Point2D local = screenToLocal(mouse.x, mouse.y);
                zoom(currentScale.get() * 1.1, local.getX(), local.getY());
                return;
            }
            if (event.getCode() == KeyCode.DOWN & event.isShiftDown()) {
                Point mouse = MouseInfo.getPointerInfo().getLocation();
                Point2D local = screenToLocal(mouse.x, mouse.y);
                zoom(currentScale.get() * 0.9, local.getX(), local.getY());
                return;
            }

            // Each plain arrow key moves the content 10 pixels with the usual clamping: Down moves
            // it down, Up up, Left right and Right left.
            if (event.getCode() == KeyCode.DOWN) {
                pan(0, 10);
            }
            if (event.getCode() == KeyCode.UP) {
                pan(0, -10);
            }
            if (event.getCode() == KeyCode.LEFT) {
                pan(10, 0);
            }
            if (event.getCode() == KeyCode.RIGHT) {
                pan(-10, 0);
            }

        });
    }

    /* Pan contentPane by drag */
    protected void addViewPortDragHandlers() {
        // setOn handlers replace any earlier handler of the same type; the protected hooks below
        // are the intended points to customise.
        viewPortPane.setOnMousePressed(event -> {
            viewPortMouseDown = true;
            viewPortMousePressed(event);
        });
        viewPortPane.setOnMouseDragged(event -> {
            viewPortMouseDragged(event);
        });
        viewPortPane.setOnMouseReleased(event -> {
            viewPortMouseDown = false;
            viewPortMouseReleased(event);
        });
    }

    protected void viewPortMousePressed(MouseEvent event) {
        // Scene coordinates keep the drag delta independent of contentPane's own scale and
        // translation.
        dragStartX.set(event.getSceneX());
        dragStartY.set(event.getSceneY());
        setCursor(Cursor.HAND);

        // Focus is taken so the arrow and Shift zoom key handler receives keys after a click.
        requestFocus();
    }

    protected void viewPortMouseDragged(MouseEvent event) {
        // When pan clamps the move, the start point still advances, so near the limits the content
        // stops following the pointer.
        pan(event.getSceneX() - dragStartX.get(), event.getSceneY() - dragStartY.get());
        dragStartX.set(event.getSceneX());
        dragStartY.set(event.getSceneY());
    }

    protected void viewPortMouseReleased(MouseEvent event) {
        setCursor(Cursor.DEFAULT);
    }

    /*
     *  Return the BoundingBox enclosing the given nodes' layout bounds.
     */
    public Bounds getContentBounds(List<Node> content) {
        // No content yields a zero-sized box at the origin.
        if (content.isEmpty()) {
            return new BoundingBox(0, 0, 0, 0);
         }
         // Only layoutX/Y and layout width and height are used, so translateX/Y and other
         // transforms on children do not count, which is why children must be placed with
         // layoutX/Y. Example: a 30x40 node at (10,20) and a 10x10 node at (-5,0) give min (-5,0),
         // max (40,60), a 45x60 box.
         double minX = Integer.MAX_VALUE;
         double minY = minX;
         double maxX = Integer.MIN_VALUE;
         double maxY = maxX;
         for (Node node : content) {
            minX = Math.min(minX, node.getLayoutX());
            minY = Math.min(minY, node.getLayoutY());
            maxX = Math.max(maxX, node.getLayoutX()+node.getLayoutBounds().getWidth());
            maxY = Math.max(maxY, node.getLayoutY()+node.getLayoutBounds().getHeight());
         }
         return new BoundingBox(minX, minY, maxX-minX, maxY-minY);
         }

    public Bounds getContentBounds() {
        return getContentBounds(getContent());
    }


    /**
     * Shifts all four edges back by contentPane's current translation, keeping the width and
     * height.
     */
    public Bounds adjustCount(Bounds originalBounds) {
        double translateX = contentPane.getTranslateX();
        double translateY = contentPane.getTranslateY();
        double minX = originalBounds.getMinX() - translateX;
        double minY = originalBounds.getMinY() - translateY;
        double maxX = originalBounds.getMaxX() - translateX;
        double maxY = originalBounds.getMaxY() - translateY;

        return new BoundingBox(minX, minY, maxX-minX, maxY-minY);
   }


    public void printBounds(Bounds originalBounds) {
        double minX = originalBounds.getMinX();
        double minY = originalBounds.getMinY();
        double maxX = originalBounds.getMaxX();
        double maxY = originalBounds.getMaxY();
        // Prints rounded min and max corners and the unrounded width to standard output.
        System.out.println(Math.round(minX) + " " + Math.round(minY)+ " " + Math.round(maxX)  + " " + Math.round(maxY) + " " + originalBounds.getWidth());
    }

    public void zoom(double newScale, double xInParent, double yInParent) {
        zoom(newScale, xInParent, yInParent, true);
    }

    /**
     *  Set currentScale and translateX/Y for contentPane so that position under (xInParent/yInParent) doesn't change due to scale.
     *
     * @param newScale
     * @param xInParent
     * @param yInParent
     */
    public void zoom(double newScale, double xInParent, double yInParent, boolean capRange) {

        // Adjust new scale to fall between min and max scale.
        if (capRange) {
            // Example: with the default range 0.5 to 1.0, a request for 1.2 becomes 1.0 and one
            // for 0.3 becomes 0.5.
            newScale = Math.min(maxScale.get(), Math.max(minScale.get(), newScale));
        }

        // Because the pivot is the local origin, a local point p maps to p*scale+translate, so
        // keeping it fixed needs translate to change by -p*(newScale-oldScale). Example: p
        // (100,50) zoomed from 0.5 to 0.8 shifts the content by (-30,-15), and x stays at 50 plus
        // the old translate.
        Point2D xyInLocal = contentPane.parentToLocal(xInParent, yInParent);
        double scaleFactorChange = newScale - currentScale.get();

        // Compensate contentPane location to keep position under cursor.
        translateContent(-xyInLocal.getX() * scaleFactorChange, -xyInLocal.getY() * scaleFactorChange, capRange);
        currentScale.set(newScale);
    }



    /*-----------------------------------------------------------------------*/
    /* Contents */
    public void clearContent() {
        // Only nodePane is emptied, so background and foreground children stay; the scale returns
        // to 1 even if that lies outside minScale and maxScale.
        nodePane.getChildren().clear();
        currentScale.set(1);
        setContentTranslate(0, 0);

    }

    public void addContent(Node node) {
        nodePane.getChildren().addAll(node);
    }

    public void addContent(List<Node> nodes) {
        nodePane.getChildren().addAll(nodes);
    }

    public void removeContent(List<Node> nodes) {
        nodePane.getChildren().removeAll(nodes);
    }

    public List<Node> getContent() {
        // Returns nodePane's live child list, so changes made through it change the shown content
        // directly.
        return nodePane.getChildren();
    }

    public double getContentTranslateX() {
        return contentPane.getTranslateX();
    }

    public double getContentTranslateY() {
        return contentPane.getTranslateY();
    }

    public void setContentTranslate(double x, double y) {
        contentPane.setTranslateX(x);
        contentPane.setTranslateY(y);
    }

    public void translateContent(double dX, double dY) {
        translateContent(dX, dY, true);
    }

    /**
     *
     * @param dX
     * @param dY
     * @param capRange - not used here; subclasses may use it to restrict the translation
     */

    public void translateContent(double dX, double dY, boolean capRange) {
        // Moves are relative to the current translation and ignore capRange in this class.
        contentPane.setTranslateX(contentPane.getTranslateX() + dX);
        contentPane.setTranslateY(contentPane.getTranslateY() + dY);
    }

    /*-----------------------------------------------------------------------*/
    /* Properties */
    public DoubleProperty scaleProperty() {
        return currentScale;
    }

    public double getScale() {
        return currentScale.get();
    }

    /**
     * Returns the same property as scaleProperty.
     */
    public DoubleProperty getScaleProperty() {
        return currentScale;
    }

    public DoubleProperty scrollPercentProperty() {
        return scrollPercent;
    }

    public DoubleProperty minScaleProperty() {
        return minScale;
    }

    public DoubleProperty maxScaleProperty() {
        return maxScale;
    }

    public BooleanProperty scrollToZoomProperty() {
        return scrollToZoom;
    }

    public BooleanProperty elasticAnimationsProperty() {
        return elasticAnimations;
    }

    public BooleanProperty showBoundsProperty() {
        return showBounds;
    }

    public Pane getBackgroundPane() {
        return backgroundPane;
    }

    /*-----------------------------------------------------------------------*/
    /* Scrollbars*/
    private void setScrollBarListeners() {
        hScrollBar.setOrientation(Orientation.HORIZONTAL);
        vScrollBar.setOrientation(Orientation.VERTICAL);

        // Fills the corner where the two bars meet; its size follows the bar thicknesses and it is
        // shown only while both bars are visible.
        Rectangle cornerRect = new Rectangle(0, 0, Color.TRANSPARENT);
        cornerRect.getStyleClass().add("corner-rect");
        cornerRect.widthProperty().bind(vScrollBar.widthProperty());
        cornerRect.heightProperty().bind(hScrollBar.heightProperty());

        getChildren().add(cornerRect);

        hScrollBar.visibleProperty().addListener(e -> {
            if (hScrollBar.isVisible()) {
                // The bar's height is read once, when visibility flips, and subtracted from the
                // viewport height so the two bars do not overlap in the corner.
                vScrollBar.maxHeightProperty().bind(viewPortPane.heightProperty().subtract(hScrollBar.getHeight()));
            } else {
                vScrollBar.maxHeightProperty().bind(viewPortPane.heightProperty());
            }
            cornerRect.setVisible(vScrollBar.isVisible() && hScrollBar.isVisible());
        });

        vScrollBar.visibleProperty().addListener(e -> {
            if (vScrollBar.isVisible()) {
                hScrollBar.maxWidthProperty().bind(viewPortPane.widthProperty().subtract(vScrollBar.getWidth()));
            } else {
                hScrollBar.maxWidthProperty().bind(viewPortPane.widthProperty());
            }
            cornerRect.setVisible(vScrollBar.isVisible() && hScrollBar.isVisible());
        });

        // Moving the thumb by +v shifts the content by -v. The flag is cleared during the move, so
        // any bar update reached in the meantime leaves bar values untouched.
        hScrollBar.valueProperty().addListener((o, oldValue, newValue) -> {
            if (allowScrollValuePropagation) {
                allowScrollValuePropagation = false;
                translateContent(oldValue.doubleValue() - newValue.doubleValue(), 0);
                allowScrollValuePropagation = true;
            }
        });

        vScrollBar.valueProperty().addListener((o, oldValue, newValue) -> {
            if (allowScrollValuePropagation) {
                allowScrollValuePropagation = false;
                translateContent(0, oldValue.doubleValue() - newValue.doubleValue());
                allowScrollValuePropagation = true;
            }
        });
    }

    /**
     * On one axis, minBounds and maxBounds are the content's edges in viewport coordinates; the
     * bar's range runs from 0 to the overflow, and its value is how far the leading edge lies
     * before the view's start.
     */
    private void updateScrollBar(ScrollBar bar, double viewSize, double minBounds, double maxBounds) {

        // Round bounds to thousandths place. Inconsistent rounding of min/max bounds can result in scrollbar jitter.
        minBounds = Math.round(minBounds * 1000) / 1000.0;
        maxBounds = Math.round(maxBounds * 1000) / 1000.0;
        boolean visible = true;

        double max = 0;
        double visibleAmount = 0;
        double value = 0;

        // content fits within the view
        if (minBounds >= 0 && maxBounds <= viewSize) {
            visible = false;
            // content extends past both edges
        } else if (minBounds < 0 && maxBounds > viewSize) {
            // Example: min -100, max 500, view 300 gives size 600, max 300, visibleAmount 150 and
            // value 100.
            double boundsSize = maxBounds - minBounds;
            max = boundsSize - viewSize;

            // Handle length is proportional to the visible share of the content.
            visibleAmount = max * viewSize / boundsSize;
            value = -minBounds;

            // content extends past the leading edge only
        } else if (minBounds < 0) {
            // Example: min -100, max 250, view 300 gives max 100, visibleAmount 100*(1-100/400)=75
            // and value 100, so the thumb sits at the end.
            max = Math.abs(minBounds);
            visibleAmount = max * (1 - (max / (viewSize + max)));
            value = max;
            // content extends past the trailing edge only
        } else if (maxBounds > viewSize) {
            // Example: min 0, max 400, view 300 gives max 100, visibleAmount 75 and value 0, so
            // the thumb sits at the start.
            max = maxBounds - viewSize;
            visibleAmount = max * (1 - (max / (viewSize + max)));
            value = 0;
        }

        bar.setVisible(visible);

        // The flag is cleared around setValue so the value listener does not move the content in
        // response.
        if (allowScrollValuePropagation) {
            bar.setMin(0);
            bar.setMax(max);
            bar.setVisibleAmount(visibleAmount);
            allowScrollValuePropagation = false;
            bar.setValue(value);
            allowScrollValuePropagation = true;
        }
    }

    public void updateScrollBars() {

        // Deferred until after the current pulse, so the bounds read reflect the latest zoom, pan
        // and layout.
        Platform.runLater(() -> {

            if (getContent().isEmpty()) {
                hScrollBar.setVisible(false);
                vScrollBar.setVisible(false);

            } else {
                Bounds bounds = contentPane.localToParent(getContentBounds());
                updateScrollBar(hScrollBar, viewPortPane.getWidth(), bounds.getMinX(), bounds.getMaxX());
                updateScrollBar(vScrollBar, viewPortPane.getHeight(), bounds.getMinY(), bounds.getMaxY());
            }
        });
    }

    private void setBoundingBoxListeners() {
        boundsRect.setFill(Color.TRANSPARENT);
        boundsRect.setStroke(Color.rgb(255, 0, 0));
        boundsRect.getStrokeDashArray().addAll(3.0, 3.0);
        // Index 0 puts the outline beneath the content group in the viewport.
        viewPortPane.getChildren().add(0, boundsRect);

        // Both triggers defer the redraw to a later pulse.
        showBounds.addListener(o -> {
            Platform.runLater(() -> showBoundsRect());
        });

        contentPaneGroup.layoutBoundsProperty().addListener(o -> {
            Platform.runLater(() -> showBoundsRect());
        });
    }

    public void showBoundsRect() {
        if (showBounds.get()) {
            // Re-queues itself each pulse until contentPane's pending layout has run, so the
            // outline is never drawn from stale bounds.
            if (contentPane.isNeedsLayout()) {
                Platform.runLater(() -> showBoundsRect());
            } else {
                Bounds bounds = contentPane.localToParent(getContentBounds());
                boundsRect.setX(bounds.getMinX());
                boundsRect.setY(bounds.getMinY());
                boundsRect.setWidth(bounds.getWidth());
                boundsRect.setHeight(bounds.getHeight());
                boundsRect.setVisible(true);
            }
        } else {
            boundsRect.setVisible(false);
        }
    }


}
