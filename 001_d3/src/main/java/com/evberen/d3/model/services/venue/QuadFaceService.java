package com.evberen.d3.model.services.venue;

import com.evberen.common.utils.Pair;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.utils.GeoMath;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * QuadFace helper and updater.
 */
public class QuadFaceService {

    /**
     * Builds a point from the stored insert fields as they stand, before any world rotation is
     * applied.
     */
    public Point getOriginPosition(final QuadFace inputObject) {
        return new Point(inputObject.getInsertX(), inputObject.getInsertY(), inputObject.getInsertZ());
    }

    /**
     * For WORLD faces the stored insert is kept in the unrotated frame, so it is rotated about Z
     * by the face's rotate angle to give its world position; other rotate types store it directly.
     */
    public Point getWorldOriginPosition(final QuadFace inputObject) {
        final Point insert = getOriginPosition(inputObject);
        if (inputObject.getRotateType() == QuadFace.Rotate.WORLD) {
            return GeoMath.multiply(GeoMath.createRotation(0, 0, inputObject.getRotate()), insert);
        } else {
            return insert;
        }
    }

    /**
     * Inverse of getWorldOriginPosition: a WORLD face has the point rotated by the negative angle
     * before it is stored, so reading it back returns the same point.
     */
    public void setWorldOriginPosition(final QuadFace inputObject, final Point point) {
        Point insert = point;
        if (inputObject.getRotateType() == QuadFace.Rotate.WORLD) {
            insert = GeoMath.multiply(GeoMath.createRotation(0, 0, -inputObject.getRotate()), point);
        }
        inputObject.setInsertX(insert.getX());
        inputObject.setInsertY(insert.getY());
        inputObject.setInsertZ(insert.getZ());
    }

    /**
     * Approximates the QuadFace's rotate, inclination and insert position from its
     * current vertices, regenerates the vertices from these parameters and returns
     * the maximum distance between the original and the regenerated vertices.
     * Returns 0 without changes if the face is degenerate.
     */
    public double refitParametersToVertices(final QuadFace inputObject) {
        final Point[] v = new Point[4];
        for (int i = 0; i < v.length; i++) {
            final Vertex vertex = inputObject.getChildren().get(i);
            v[i] = new Point(vertex.getX(), vertex.getY(), vertex.getZ());
        }

        // Front face corners b = v[0], t = v[1], back corners f = v[3], e = v[2]
        final Point bt = midpoint(v[0], v[1]);
        final Point ef = midpoint(v[3], v[2]);
        Point tAxis = normalise(GeoMath.subtract(v[1], v[0]));
        if (tAxis == null) {
            tAxis = normalise(GeoMath.subtract(v[2], v[3]));
        }
        // The length axis runs from the front-edge midpoint to the back-edge midpoint, so it also
        // works for trapezoids whose front and back widths differ.
        final Point lAxis = normalise(GeoMath.subtract(ef, bt));

        // Both axes collapse only when all four corners coincide to within 1e-9, so there is
        // nothing to fit and the face is left as it is.
        if (tAxis == null && lAxis == null) {
            return 0; // Degenerate face, nothing to fit
        }

        if (tAxis != null) {
            // atan2(x, y) measures the angle from the +Y axis, because the unrotated width axis
            // runs along Y (see updateFaceVertices).
            inputObject.setRotate(Math.toDegrees(Math.atan2(tAxis.getX(), tAxis.getY())));
        }
        if (lAxis != null) {
            final double horizontal = Math.hypot(lAxis.getX(), lAxis.getY());
            // Inclination is the elevation of the length axis: for example a direction of (3, 4,
            // 5) has horizontal length 5 and gives 45 degrees.
            inputObject.setInclination(Math.toDegrees(Math.atan2(lAxis.getZ(), horizontal)));
        }

        // Shift the origin from the front centre according to the face's origin point setting
        Point origin = bt;
        // The front centre's Y is -frontWidth/2, 0 or +frontWidth/2 depending on the origin point,
        // so the insert moves that far back along the width axis from the front midpoint.
        final double heightZero = computeFrontCenterPoint(inputObject).getY();
        if (heightZero != 0 && tAxis != null) {
            origin = GeoMath.subtract(bt, scale(tAxis, heightZero));
        }
        // The parameters have to be set before the regeneration because updateFaceVertices reads
        // only them, not the old vertices.
        setWorldOriginPosition(inputObject, origin);
        updateFaceVertices(inputObject);

        // The deviation is non-zero when the old corners cannot be reproduced, for instance when
        // the face is skewed or its width does not match the stored widths.
        double maxDeviation = 0;
        for (int i = 0; i < v.length; i++) {
            final Vertex vertex = inputObject.getChildren().get(i);
            maxDeviation = Math.max(maxDeviation, GeoMath.distance(v[i],
                    new Point(vertex.getX(), vertex.getY(), vertex.getZ())));
        }
        return maxDeviation;
    }

    private Point midpoint(final Point a, final Point b) {
        return new Point((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, (a.getZ() + b.getZ()) / 2);
    }

    private Point scale(final Point point, final double factor) {
        return new Point(point.getX() * factor, point.getY() * factor, point.getZ() * factor);
    }

    private Point normalise(final Point vector) {
        final double length = GeoMath.vectorLength(vector);
        // Vectors shorter than 1e-9 count as having no direction; callers receive null and have to
        // handle it.
        if (length < 1e-9) {
            return null;
        }
        return scale(vector, 1 / length);
    }

    /**
     * Children 0 to 3 are overwritten in the order b, t, f, e: front left, front right, back
     * right, back left.
     */
    public void updateFaceVertices(final QuadFace inputObject) {
        final Point frontPoint = computeFrontCenterPoint(inputObject);

        // Front left vertex
        final double frontWidth = inputObject.getFrontWidth() / 2;
        // Copies are made so the shared front point stays unchanged; it is used again as the pivot
        // of the inclination rotation.
        final Point b = new Point(frontPoint); // Start from front middle
        b.setY(b.getY() - frontWidth); // and go left

        // Front right vertex
        final Point t = new Point(frontPoint); // Start from front main point
        t.setY(t.getY() + frontWidth); // and go right

        final Point backPoint = computeBackCenterPoint(inputObject);

        // Back right vertex
        final double backWidth = inputObject.getBackWidth() / 2;
        final Point f = new Point(backPoint); // Start from back main point
        f.setY(f.getY() + backWidth); // and go right

        // Back left vertex
        final Point e = new Point(backPoint); // Start from back main point
        e.setY(e.getY() - backWidth); // and go left

        // First calculate all points in the right inclination but at the front point zero position (0,0,0)

        // Prepare rotation matrix
        final RealMatrix inclinationRotationMatrix = GeoMath.createRotation(0, inputObject.getInclination(), 0, frontPoint);

        // Calculate all points with the rotation matrix
        Point[] transformedPoints = GeoMath.multiply(inclinationRotationMatrix, b, t, f, e);

        // Now we place the points at the right position (in space)
        final Point move = new Point(inputObject.getInsertX(), inputObject.getInsertY(), inputObject.getInsertZ());

        // Prepare translation matrix
        final RealMatrix translationMatrix = GeoMath.createTranslate(move);

        // Translate all points
        transformedPoints = GeoMath.multiply(translationMatrix, transformedPoints);

        // And again the rotation
        if (inputObject.getRotateType() == QuadFace.Rotate.LOCAL) {
            // Rotation around the insert point of the shape
            final RealMatrix localRotationMatrix = GeoMath.createRotation(0, 0, inputObject.getRotate(), move);

            // Rotate all points at rotate angle
            transformedPoints = GeoMath.multiply(localRotationMatrix, transformedPoints);
        } else if (inputObject.getRotateType() == QuadFace.Rotate.WORLD) {
            // Rotation around the center of the world
            final RealMatrix worldRotationMatrix = GeoMath.createRotation(0, 0, inputObject.getRotate(), new Point(0, 0, 0));

            // Rotate all points at rotate angle
            transformedPoints = GeoMath.multiply(worldRotationMatrix, transformedPoints);
        }

        setVertices(inputObject, transformedPoints);
    }

    public double getHeight(final QuadFace inputObject) {
        final double inclinationRad = Math.toRadians(inputObject.getInclination());

        // For example, inclination 30 and length 10 give a height of 5.
        return Math.sin(inclinationRad) * inputObject.getLength();
    }

    public double getDepth(final QuadFace inputObject) {
        final double inclinationRad = Math.toRadians(inputObject.getInclination());

        return Math.cos(inclinationRad) * inputObject.getLength();
    }

    /**
     * Inverse of getDepth/getHeight. When height and depth are both 0 the angle is NaN, and so is
     * the inclination returned.
     */
    public Pair<Double, Double> cartesian2Polar(final double depth, final double height) {
        // Formula ai = arctan(ti / De)
        // And li= hi / sin(ai)
        final double angle = Math.atan(height / depth);
        final double inclination = Math.toDegrees(angle);
        double length = height / Math.sin(angle);
        // sin(0) = 0 makes a zero height divide 0/0; in that case the face is flat, so its length
        // equals its depth.
        if (Double.isNaN(length)) {
            length = depth;
        }

        return new Pair<>(inclination, length);
    }

    private Point computeFrontCenterPoint(final QuadFace inputObject) {
        final double frontWidth = inputObject.getFrontWidth() / 2;

        final Point point;
        // The origin point chooses which part of the front edge sits at the local origin; for
        // example a LEFT origin with width 4 puts the centre at Y = -2.
        switch (inputObject.getOriginPoint()) {
            case LEFT:
                point = new Point(0, -frontWidth, 0);
                break;
            case CENTER:
                point = new Point(0, 0, 0);
                break;
            case RIGHT:
                point = new Point(0, frontWidth, 0);
                break;
            default:
                throw new IllegalStateException("Invalid origin value for " + inputObject.getOriginPoint() + "!!!");
        }

        return point;
    }

    private Point computeBackCenterPoint(final QuadFace inputObject) {
        final Point frontPoint = computeFrontCenterPoint(inputObject);

        // The back centre sits straight back along X by the face's length, in line with the front
        // centre.
        return new Point(inputObject.getLength(), frontPoint.getY(), 0);
    }

    private void setVertices(final QuadFace inputObject, final Point... newVertices) {
        // The assert runs only with assertions enabled; otherwise the face is expected to have at
        // least four Vertex children.
        assert (newVertices.length == 4) : "Quad vertices needed!";

        for (int i = 0; i < newVertices.length; i++) {
            final Point newVertex = newVertices[i];
            final Vertex vertex = inputObject.getChildren().get(i);
            vertex.setX(newVertex.getX());
            vertex.setY(newVertex.getY());
            vertex.setZ(newVertex.getZ());
        }
    }
}
