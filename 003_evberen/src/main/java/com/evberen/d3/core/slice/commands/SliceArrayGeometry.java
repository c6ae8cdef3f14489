package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.slice.domain.ArrayGeometryCalculation;
import com.evberen.d3.model.project.venue.slice.d4.AimingLine;
import com.evberen.d3.model.project.venue.slice.d4.ArrayGeometry2D;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.UnaryOperator;

/**
 * The array as the slice holds it: its source position, the projected outline of each cabinet
 * (face i belongs to cabinet i) and one aiming line per cabinet, whose start is the cabinet
 * centre and whose direction is the cabinet's aim. Used by the array commands to move and rotate
 * cabinets and to restore the previous state on undo.
 */
final class SliceArrayGeometry {

    /** Distance under which two projected points are taken as the same point (metres). */
    private static final double SAME_POINT = 1e-6;

    private SliceArrayGeometry() {}

    /** Copy of the array geometry of a slice, to be put back on undo. */
    record Snapshot(Position2D sourcePosition, ArrayGeometry2D geometry, List<AimingLine> aimingLines) {

        static Snapshot of(D4SliceModel sliceModel) {
            // The geometry and the list are copied, so later edits of the slice do not reach the
            // snapshot.
            return new Snapshot(sliceModel.getSourcePosition(),
                    new ArrayGeometry2D(sliceModel.getArrayGeometry2D()),
                    new ArrayList<>(sliceModel.getAimingLines()));
        }

        void restore(D4SliceModel sliceModel) {
            sliceModel.setSourcePosition(sourcePosition);
            // Copied again on restore, so the snapshot is never edited and can be restored more
            // than once.
            sliceModel.setArrayGeometry2D(new ArrayGeometry2D(geometry));
            sliceModel.setAimingLines(new ArrayList<>(aimingLines));
        }
    }

    /** Number of cabinets: the larger of the outline count and the highest aimed cabinet + 1. */
    static int cabinetCount(D4SliceModel sliceModel) {
        // E.g. 3 outlines and a line on cabinet 4 give 5.
        int count = sliceModel.getArrayGeometry2D().getFaces().size();
        for (AimingLine line : sliceModel.getAimingLines()) {
            count = Math.max(count, line.getCabinetIndex() + 1);
        }
        return count;
    }

    /** The aiming line of a cabinet, or null when the cabinet has none. */
    static AimingLine aimingLine(D4SliceModel sliceModel, int cabinetIndex) {
        for (AimingLine line : sliceModel.getAimingLines()) {
            if (line.getCabinetIndex() == cabinetIndex) {
                return line;
            }
        }
        return null;
    }

    /**
     * Aim of a cabinet in degrees above the horizontal (negative = aimed down).
     *
     * @throws IllegalStateException when the cabinet has no aiming line
     */
    static double aimDegrees(D4SliceModel sliceModel, int cabinetIndex) {
        AimingLine line = aimingLine(sliceModel, cabinetIndex);
        if (line == null) {
            throw new IllegalStateException("Cabinet " + cabinetIndex + " has no aiming line");
        }
        // E.g. a direction of (1, -1) gives -45°.
        return Math.toDegrees(Math.atan2(line.getEnd().getZ() - line.getStart().getZ(),
                line.getEnd().getX() - line.getStart().getX()));
    }

    /** Mean aim of all aimed cabinets in degrees, see {@link #aimDegrees}. */
    static double arrayAimDegrees(D4SliceModel sliceModel) {
        List<AimingLine> lines = sliceModel.getAimingLines();
        // Without this the mean would be 0/0, NaN.
        if (lines.isEmpty()) {
            throw new IllegalStateException("The slice array has no aiming lines");
        }
        double sum = 0;
        for (AimingLine line : lines) {
            // E.g. aims of -2° and -6° give a mean of -4°.
            sum += aimDegrees(sliceModel, line.getCabinetIndex());
        }
        return sum / lines.size();
    }

    /**
     * The hinge between two neighbouring cabinets: the point of cabinet {@code cabinetIndex}'s
     * outline nearest to the outline of the cabinet before it (its centre when outlines are
     * missing).
     */
    static Position2D hinge(D4SliceModel sliceModel, int cabinetIndex) {
        List<List<Position2D>> faces = sliceModel.getArrayGeometry2D().getFaces();
        // Cabinet 0 and cabinets without an outline turn about their centre.
        if (cabinetIndex < 1 || cabinetIndex >= faces.size()) {
            AimingLine line = aimingLine(sliceModel, cabinetIndex);
            if (line == null) {
                throw new IllegalStateException("Cabinet " + cabinetIndex + " has no outline and no aiming line");
            }
            return line.getStart();
        }
        Position2D best = null;
        double bestDistance = Double.MAX_VALUE;
        // Returns the point on the lower cabinet of the closest pair; on ties the first wins. It
        // is null when either outline is empty.
        for (Position2D p : faces.get(cabinetIndex)) {
            for (Position2D q : faces.get(cabinetIndex - 1)) {
                double d = Math.hypot(p.getX() - q.getX(), p.getZ() - q.getZ());
                if (d < bestDistance) {
                    bestDistance = d;
                    best = p;
                }
            }
        }
        return best;
    }

    /**
     * The motion that rotates a point counter-clockwise by angleDeg about pivot (the origin when
     * null) and then translates it by (dx, dz).
     */
    static UnaryOperator<Position2D> rigid(Position2D pivot, double angleDeg, double dx, double dz) {
        // E.g. (1, 0) turned by 90° about the origin gives (0, 1).
        double cos = Math.cos(Math.toRadians(angleDeg));
        double sin = Math.sin(Math.toRadians(angleDeg));
        double px = pivot != null ? pivot.getX() : 0.0;
        double pz = pivot != null ? pivot.getZ() : 0.0;
        return p -> new Position2D(
                px + (p.getX() - px) * cos - (p.getZ() - pz) * sin + dx,
                pz + (p.getX() - px) * sin + (p.getZ() - pz) * cos + dz);
    }

    /**
     * Rotates (counter-clockwise, degrees) about a pivot and then translates the outline and the
     * aim of the selected cabinets, moves the edges whose both ends lie on a moved outline (all
     * edges when every cabinet moves) and re-aims the moved cabinets against the slice.
     */
    static void transform(D4SliceModel sliceModel, IntPredicate cabinets, Position2D pivot,
            double angleDeg, double dx, double dz) {
        // Kept apart from move to turn directions, which take no pivot or shift.
        double cos = Math.cos(Math.toRadians(angleDeg));
        double sin = Math.sin(Math.toRadians(angleDeg));
        UnaryOperator<Position2D> move = rigid(pivot, angleDeg, dx, dz);

        ArrayGeometry2D old = sliceModel.getArrayGeometry2D();
        ArrayGeometry2D geometry = new ArrayGeometry2D();
        List<Position2D> movedPoints = new ArrayList<>();
        // Stays true only when every outline moves. All edges then move, even those whose ends
        // match no outline point.
        boolean all = true;
        for (int i = 0; i < old.getFaces().size(); i++) {
            if (cabinets.test(i)) {
                movedPoints.addAll(old.getFaces().get(i));
                geometry.addFace(old.getFaces().get(i).stream().map(move).toList());
            } else {
                all = false;
                geometry.addFace(old.getFaces().get(i));
            }
        }
        for (LineSegment2D edge : old.getEdges()) {
            // Ends are matched within SAME_POINT, not by equality.
            boolean moves = all || (contains(movedPoints, edge.getStart()) && contains(movedPoints, edge.getEnd()));
            geometry.addEdge(moves
                    ? new LineSegment2D(move.apply(edge.getStart()), move.apply(edge.getEnd()), edge.getFaceId())
                    : edge);
        }
        sliceModel.setArrayGeometry2D(geometry);

        List<AimingLine> lines = new ArrayList<>();
        for (AimingLine line : sliceModel.getAimingLines()) {
            // Lines of unselected cabinets are kept unchanged.
            if (!cabinets.test(line.getCabinetIndex())) {
                lines.add(line);
                continue;
            }
            double dirX = line.getEnd().getX() - line.getStart().getX();
            double dirZ = line.getEnd().getZ() - line.getStart().getZ();
            Position2D start = move.apply(line.getStart());
            // The start moves with the cabinet. The end is found again against the slice, so the
            // line length is not kept.
            AimingLine aimed = aim(sliceModel, line.getCabinetIndex(), start,
                    dirX * cos - dirZ * sin, dirX * sin + dirZ * cos);
            // When no hit is found, the cabinet loses its aiming line.
            if (aimed != null) {
                lines.add(aimed);
            }
        }
        sliceModel.setAimingLines(lines);
    }

    /**
     * Sets the angle between cabinet {@code index - 1} and cabinet {@code index} (degrees, positive
     * when the lower cabinet is aimed further down) by turning cabinet {@code index} and all below
     * it about their hinge.
     */
    static void setSplay(D4SliceModel sliceModel, int index, double splayDeg) {
        int count = cabinetCount(sliceModel);
        // Cabinet 0 has no cabinet above it, so it has no splay.
        if (index < 1 || index >= count) {
            throw new IndexOutOfBoundsException("No splay between cabinets " + (index - 1) + " and " + index
                    + " of " + count);
        }
        // E.g. the cabinet above aims at -2° and the splay is 4°, so the target is -6°. A cabinet
        // now at -5° turns by -1°, and all below turn with it, keeping their own splays.
        double targetAim = aimDegrees(sliceModel, index - 1) - splayDeg;
        transform(sliceModel, c -> c >= index, hinge(sliceModel, index),
                targetAim - aimDegrees(sliceModel, index), 0.0, 0.0);
    }

    /** The aiming line of a cabinet at start in the given direction, ended where it meets the slice. */
    static AimingLine aim(D4SliceModel sliceModel, int cabinetIndex, Position2D start, double dirX, double dirZ) {
        double length = Math.hypot(dirX, dirZ);
        // A zero-length direction cannot be normalised.
        if (length < SAME_POINT) {
            return null;
        }
        List<AimingLine> aimed = ArrayGeometryCalculation.recalculateAimingLines(sliceModel,
                List.of(start), List.<double[]>of(new double[] { dirX / length, dirZ / length }));
        if (aimed.isEmpty()) {
            return null;
        }
        AimingLine line = aimed.get(0);
        // Keeps the calculated ends and termination type, but puts back the given cabinet index.
        return new AimingLine(line.getStart(), line.getEnd(), cabinetIndex, line.getTerminationType());
    }

    static boolean contains(List<Position2D> points, Position2D point) {
        for (Position2D p : points) {
            // The tolerance is per axis, a square rather than a circle.
            if (Math.abs(p.getX() - point.getX()) < SAME_POINT && Math.abs(p.getZ() - point.getZ()) < SAME_POINT) {
                return true;
            }
        }
        return false;
    }
}
