/*
 * Draws a chain of four-cornered "cabinet" outlines whose direction follows an array of angles. On
 * each layout pass, computePositions rebuilds the Cabinet corner list from the angles and the pane
 * size. layoutChildren then replaces all children with one Polygon per cabinet. Angles add up:
 * each cabinet is turned by the sum of its own and all earlier angles around its upper-right
 * corner, and the next cabinet starts just below it. setAngles and setAngle request a new layout,
 * so the outline is redrawn after each change.
 */
package com.evberen.d3.ui.base.components.d2;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polygon;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

/**
 * Class takes an array of side angles and prints array shell.
 *
 */
public class D2ArrayPane extends Pane {
    /**
     * Degrees by which the two left (rear) corners are swung toward each other around the
     * right-hand corners, so the rear edge comes out shorter than the front edge.
     */
    public static final int NARROW_REAR_ANGLE = 4;
    public static final int MAX_CABINET_WIDTH = 90;
    /**
     * Upper bound in pixels for a cabinet's height, applied after the share of canvas height is
     * computed.
     */
    public static final int MAX_CABINET_HEIGHT = 45;
    public static final int CABINET_SPADING = 2;
    /**
     * Padding is this fraction of the pane width and is subtracted on both sides of both axes,
     * including the vertical one.
     */
    public static final double INNER_PADDING_RATIO = 0.1;
    /**
     * Fraction of each cabinet's equal share of canvas height that the cabinet itself fills; the
     * rest of the share is left empty.
     */
    public static final double CABINET_HEIGHT = 0.9;
    /**
     * Fraction of canvas width used as a cabinet-width cap; the width is also capped at twice the
     * cabinet height.
     */
    public static final double CABINET_WIDTH = 0.4;

    private double[] angles;
    /**
     * Cleared and refilled by computePositions on every layout pass, so it only ever holds corners
     * for the current size and angles.
     */
    private List<Cabinet> cabinets = new ArrayList<>();

    /**
     * Corner points of one cabinet in pane coordinates; upperRight is the pivot that the cabinet's
     * rotations turn around.
     */
    private class Cabinet {
        public Point2D upperLeft;
        public Point2D upperRight;
        public Point2D bottomRight;
        public Point2D bottomLeft;
    }

    public D2ArrayPane() {
        getStyleClass().add("array-cabinets-pane");
    }

    public double[] getAngles() {
        return angles;
    }

    /**
     * The array reference is stored as given, so later setAngle calls write into the caller's
     * array.
     */
    public void setAngles(double[] angles) {
        this.angles = angles;
        requestLayout();
    }

    public Double getAngle(int index){
        return angles[index];
    }

    /**
     * Needs a prior setAngles with a non-null array, and an index inside it.
     */
    public void setAngle(int index, double angle){
        angles[index] = angle;
        requestLayout();
    }

    public int getCabinetsCount(){
        return angles.length;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren(); // let the parent resize children
        computePositions();
        // UI
        getChildren().clear();
        if(cabinets != null) {
            for (Cabinet cabinet : cabinets) {
                Polygon polygon = new Polygon(
                        cabinet.upperLeft.getX(), cabinet.upperLeft.getY(),
                        cabinet.upperRight.getX(), cabinet.upperRight.getY(),
                        cabinet.bottomRight.getX(), cabinet.bottomRight.getY(),
                        cabinet.bottomLeft.getX(), cabinet.bottomLeft.getY()
                );
                getChildren().add(polygon);
            }
        }
    }
    /**
     * Sizing trace: width 500, height 400 and four angles give padding 50, canvas 400 by 300,
     * cabinetHeight min(300/4*0.9=67.5, 45)=45, cabinetWidth min(400*0.4=160, 90)=90, and a first
     * pivot at (290, 50).
     */
    private void computePositions() {
        cabinets.clear();
        if(angles == null){
            return;
        }

        // angles
        double totalAngle = 0;
        // size
        double padding = getLayoutBounds().getWidth() * INNER_PADDING_RATIO;

        double wCanVas = getLayoutBounds().getWidth() - 2 * padding;
        double hCanvas = getLayoutBounds().getHeight() - 2 * padding;
        double cabinetHeight = Math.min(hCanvas / getCabinetsCount() * CABINET_HEIGHT, MAX_CABINET_HEIGHT);
        double cabinetWidth = Math.min(wCanVas * CABINET_WIDTH, cabinetHeight * 2);

        double spacing = CABINET_SPADING;
        double xPosition = wCanVas / 2 + cabinetWidth;
        double yPosition = padding;
        Transform totalTransform = new Translate(xPosition, yPosition);

        // Each angle is added to the running total, so it is measured relative to the previous
        // cabinet rather than to the pane.
        for(double angle: angles){
            totalAngle = totalAngle + angle;
            // getTx and getTy are where totalTransform sends the origin, which is this cabinet's
            // upper-right corner, so every corner is rotated about it.
            Rotate rotateMatrix = new Rotate(totalAngle, totalTransform.getTx(), totalTransform.getTy());

            Cabinet cabinet = new Cabinet();
            cabinets.add(cabinet);
            cabinet.upperRight = totalTransform.transform(0, 0);

            // createConcatenation applies its argument first: the origin goes to the pivot, shifts
            // left by cabinetWidth, swings -4 degrees about the pivot, then turns by the total
            // angle. With angle 0 and the trace above, this gives roughly (200.2, 56.3).
            Transform upperLeft = rotateMatrix
                    .createConcatenation(new Rotate(-NARROW_REAR_ANGLE, cabinet.upperRight.getX(), cabinet.upperRight.getY()))
                    .createConcatenation(new Translate(-cabinetWidth, 0))
                    .createConcatenation(totalTransform);
            cabinet.upperLeft = upperLeft.transform(0, 0);

            Transform bottomRight = rotateMatrix
                    .createConcatenation(new Translate(0, cabinetHeight))
                    .createConcatenation(totalTransform);
            cabinet.bottomRight = bottomRight.transform(0, 0);

            // The +4 degree swing is about the lower-right corner before the main rotation,
            // mirroring the upper-left case. With angle 0 this gives roughly (200.2, 88.7).
            Transform bottomLeft = rotateMatrix
                    .createConcatenation(new Rotate(NARROW_REAR_ANGLE, cabinet.upperRight.getX(), cabinet.upperRight.getY() + cabinetHeight))
                    .createConcatenation(new Translate(-cabinetWidth, cabinetHeight))
                    .createConcatenation(totalTransform);
            cabinet.bottomLeft = bottomLeft.transform(0, 0);

            // The next pivot lies cabinetHeight plus spacing below the current one along the
            // rotated direction. For example, (290, 50) becomes (290, 97) when the angle is 0.
            totalTransform = rotateMatrix
                    .createConcatenation(new Translate(0, cabinetHeight + spacing))
                    .createConcatenation(totalTransform);
        }
    }
}
