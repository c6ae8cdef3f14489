/*
 * Drives rubber-band and click selection in a layout pane, keeping layoutModel.selection in step
 * with mouse gestures and recording changes through the UndoManager. A press stores an anchor
 * point in contentPane coordinates. Each drag rebuilds selectionRect from that anchor to the
 * pointer and re-runs selection. A release removes the rectangle and, if the pointer barely moved,
 * clears the selection. Dragging to the left of the anchor picks nodes that merely overlap the
 * rectangle, drawn dashed; dragging to the right picks only nodes wholly inside it, drawn solid,
 * and Shift turns either mode into deselection.
 */
package com.evberen.d3.ui.mainwindow.views.group.layoutpanel;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

//==================================================================================================
//LayoutPaneSelector
//==================================================================================================
public class LayoutPaneSelector
{
    protected final LayoutPane layoutPane;
    protected final Pane contentPane;
    protected final LayoutPaneModel layoutModel;
    /**
     * Rubber-band outline, added to contentPane during a drag and removed again on release.
     */
    protected final Rectangle selectionRect = new Rectangle();
    protected final UndoManager undoManager;
    
    /**
     * Drag anchor in contentPane's local coordinates, written only by a press without Ctrl and
     * read by the drag and release handlers.
     */
    protected DoubleProperty rectStartX = new SimpleDoubleProperty();
    protected DoubleProperty rectStartY = new SimpleDoubleProperty();

    public LayoutPaneSelector(LayoutPane layoutPane, Pane contentPane, LayoutPaneModel layoutModel, UndoManager undoManager)
    {
        this.layoutPane = layoutPane;
        this.contentPane = contentPane;
        this.layoutModel = layoutModel;
        this.undoManager = undoManager;

        // Transparent fill keeps the nodes under the band visible; the stroke colour is a
        // looked-up CSS colour resolved from a stylesheet.
        selectionRect.setFill(Color.TRANSPARENT);
        selectionRect.setStyle("-fx-stroke: -v3-device-box-selected-border-fill; -fx-stroke-width : 1.5");
    }
    
    public void activated()
    {
    }
    
    /**
     * Toggles one node in or out of the selection; only adding takes a "Select" snapshot, removal
     * records none, and the event is not read.
     */
    public void _selectNode(LayoutNode thisNode, MouseEvent event)
    {
        if (layoutModel.selection.contains(thisNode))
            layoutModel.selection.remove(thisNode);
        else
        {
            layoutModel.selection.add(thisNode);
            undoManager.takeModelSnapshot("Select");
        }
    }
    
    public void viewPortMousePressed(MouseEvent event)
    {
        // Disabled pane, secondary button and Ctrl each make this handler do nothing; the drag and
        // release handlers open with the same three guards.
        if (layoutPane.disableSelectAndDrag())
            return;
        
        if (event.isSecondaryButtonDown())
            return;
        
        if (event.isControlDown() == false)
        {
            // Scene position converted into contentPane's space, where selectionRect is drawn.
            Point2D pointerInScene = contentPane.sceneToLocal(event.getSceneX(), event.getSceneY());
    
            rectStartX.set(pointerInScene.getX());
            rectStartY.set(pointerInScene.getY());
    
            layoutPane.setCursor(Cursor.CROSSHAIR);
            layoutPane.requestFocus();
        }
    }
    
    /**
     * Builds the rectangle from the anchor and the pointer whichever side the pointer is on, so
     * that with the pointer strictly off the anchor on both axes the width and height come out
     * positive. Example: anchor (100,100) and pointer (60,40) take the first branch and give x 60,
     * y 40, width 40, height 60.
     */
    public void viewPortMouseDragged(MouseEvent event)
    {
        if (layoutPane.disableSelectAndDrag())
            return;
        
        if (event.isSecondaryButtonDown())
            return;
        
        if (event.isControlDown() == false)
        {
            Point2D dragPos = contentPane.sceneToLocal(event.getSceneX(), event.getSceneY());
    
            // Up-left of the anchor: overlap mode with a dashed stroke; without Shift, touching
            // nodes are added, and with Shift they are removed.
            if ((rectStartX.get() > dragPos.getX()) && (rectStartY.get() > dragPos.getY()))
            {
                selectionRect.setX(dragPos.getX());
                selectionRect.setY(dragPos.getY());
                selectionRect.setWidth(rectStartX.get() - dragPos.getX());
                selectionRect.setHeight(rectStartY.get() - dragPos.getY());
    
                selectionRect.getStrokeDashArray().addAll(2d, 4d);
    
                selectContentInterestsRect(selectionRect, event.isShiftDown() == false);
            }
            // mouse dragged down-left of anchor point
            else if ((rectStartX.get() > dragPos.getX()) && (rectStartY.get() < dragPos.getY()))
            {
                selectionRect.setWidth(rectStartX.get() - dragPos.getX());
                selectionRect.setHeight(dragPos.getY() - rectStartY.get());
                selectionRect.setX(rectStartX.get() - selectionRect.getWidth());
                selectionRect.setY(rectStartY.get());
    
                selectionRect.getStrokeDashArray().addAll(2d, 4d);
    
                selectContentInterestsRect(selectionRect, event.isShiftDown() == false);
            }
            else if ((dragPos.getX() > rectStartX.get()) && (rectStartY.get() > dragPos.getY()))
            {
                // Up-right of the anchor: containment mode with a solid stroke; x works out to the
                // anchor's x and y to the pointer's y.
                selectionRect.setWidth(dragPos.getX() - rectStartX.get());
                selectionRect.setHeight(rectStartY.get() - dragPos.getY());
                selectionRect.setX(dragPos.getX() - selectionRect.getWidth());
                selectionRect.setY(dragPos.getY());
    
                selectionRect.getStrokeDashArray().clear();
    
                if (event.isShiftDown())
                    clearContentInRect(selectionRect);
                else
                    selectContentInRect(selectionRect);
            }
            else
            {
                // Down-right branch. Example: anchor (100,100) and pointer (150,130) give x 100, y
                // 100, width 50, height 30.
                selectionRect.setX(rectStartX.get());
                selectionRect.setY(rectStartY.get());
                selectionRect.setWidth(dragPos.getX() - rectStartX.get());
                selectionRect.setHeight(dragPos.getY() - rectStartY.get());
    
                selectionRect.getStrokeDashArray().clear();
    
                if (event.isShiftDown())
                    clearContentInRect(selectionRect);
                else
                    selectContentInRect(selectionRect);
            }
    
            // Added on the first drag only, since adding the same child to a JavaFX parent twice
            // throws.
            if (contentPane.getChildren().contains(selectionRect) == false)
            {
                contentPane.getChildren().add(selectionRect);
            }
        }
    }
    
    /**
     * Counts press and release as a click when within one pixel on both axes; (10,10) to (11,9.5)
     * passes, while (10,10) to (12,10) does not.
     */
    public static boolean equalWithin1Pixel(double startX, double startY, double endX, double endY)
    {
        // check if pointer -down and -up are within 1 pixel
        return (Math.abs(startX - endX) <= 1) && (Math.abs(startY - endY) <= 1);
    }
    
    public void viewPortMouseReleased(MouseEvent event)
    {
        if (layoutPane.disableSelectAndDrag())
            return;
        
        if (event.isSecondaryButtonDown())
            return;
        
        if (event.isControlDown() == false)
        {
            layoutPane.setCursor(Cursor.DEFAULT);
            // List removal does nothing when no drag ever added the band.
            contentPane.getChildren().remove(selectionRect);
    
            Point2D pos = contentPane.sceneToLocal(event.getSceneX(), event.getSceneY());
            // A click rather than a drag clears the whole selection, and this clear takes no undo
            // snapshot.
            if (equalWithin1Pixel(rectStartX.get(), rectStartY.get(), pos.getX(), pos.getY()))
            {
                clearSelection();
            }
        }
    }
    
    public void clearSelection()
    {
        layoutModel.selection.clear();
    }

    /**
     * Adds each content node whose layout box (layoutX/Y plus layout-bounds size) lies wholly
     * inside rect, casting it to LayoutNode. One "Select" snapshot is taken, and only if something
     * new was added.
     */
    protected void selectContentInRect(Rectangle rect)
    {
        boolean didSelect = false;
        BoundingBox bb = new BoundingBox(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        for (Node node : layoutPane.getContent())
        {
            if (bb.contains(node.getLayoutX(), node.getLayoutY(), node.getLayoutBounds().getWidth(), node.getLayoutBounds().getHeight()))
            {
                if (layoutModel.selection.contains(node) == false)
                {
                    layoutModel.selection.add((LayoutNode) node);
                    didSelect = true;
                }
            }
        }

        if (didSelect)
            undoManager.takeModelSnapshot("Select");
    }

    /**
     * Overlap mode: any intersection with a node's layout box counts. With select false, each
     * overlapping node is removed and didClear is set even if the node was not selected. One
     * snapshot at most per call, named after the mode.
     */
    protected void selectContentInterestsRect(Rectangle rect, boolean select)
    {
        boolean didSelect = false;
        boolean didClear = false;
        BoundingBox bb = new BoundingBox(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        for (Node node : layoutPane.getContent())
        {
            // select nodes
            if (bb.intersects(node.getLayoutX(), node.getLayoutY(), node.getLayoutBounds().getWidth(), node.getLayoutBounds().getHeight()))
            {
                if (select)
                {
                    if (layoutModel.selection.contains(node) == false)
                    {
                        layoutModel.selection.add((LayoutNode) node);
                        didSelect = true;
                    }
                }
                // clear nodes
                else
                {
                    layoutModel.selection.remove((LayoutNode) node);
                    didClear = true;
                }
            }
        }

        if (didSelect)
            undoManager.takeModelSnapshot("Select");
        else if (didClear)
            undoManager.takeModelSnapshot("Clear");
    }

    /**
     * Removes selected nodes whose layout box lies wholly inside rect, taking one "unSelect"
     * snapshot only when at least one node was removed.
     */
    protected void clearContentInRect(Rectangle rect)
    {
        boolean didClear = false;
        BoundingBox bb = new BoundingBox(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
        for (Node node : layoutPane.getContent())
        {
            if (bb.contains(node.getLayoutX(), node.getLayoutY(), node.getLayoutBounds().getWidth(), node.getLayoutBounds().getHeight()))
            {
                if (layoutModel.selection.contains(node) == true)
                {
                    layoutModel.selection.remove(node);
                    didClear = true;
                }
            }
        }
        
        if (didClear)
            undoManager.takeModelSnapshot("unSelect");
    }

}
