/*
 * Builds the new array on working copies of the outlines, edges and aiming lines, cutting cabinets
 * from the bottom or appending them one at a time, and only then writes the new geometry and lines
 * to the slice and marks the acoustics stale. Each appended cabinet k is derived from cabinets k-2
 * and k-1, so cabinets are added in order and each new aiming line feeds the next step. Undo
 * restores a snapshot taken before any change, and repeated counts from one drag merge so that
 * undo returns to the count before the drag.
 */
package com.evberen.d3.core.slice.commands;

import com.evberen.d3.core.slice.cascades.SliceCascades;
import com.evberen.d3.core.slice.guards.SliceGuards;
import com.evberen.d3.model.project.venue.slice.d4.AimingLine;
import com.evberen.d3.model.project.venue.slice.d4.ArrayGeometry2D;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.LineSegment2D;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Changes the number of cabinets of the slice array. Cabinets are removed from the bottom; added
 * cabinets continue the array below the last one with the same spacing and splay as the last two
 * (so at least two cabinets are needed to add more).
 */
public class ArrayCabinetCountSetCommand extends MergeableSliceCommand {

    private final D4SliceModel sliceModel;
    private int count;
    private SliceArrayGeometry.Snapshot previous;

    public ArrayCabinetCountSetCommand(D4SliceModel sliceModel, int count) {
        this.sliceModel = sliceModel;
        this.count = count;
    }

    @Override
    public void execute() {
        SliceGuards.requireSliceModel(sliceModel);
        if (count < 1) {
            throw new IllegalArgumentException("An array needs at least one cabinet: " + count);
        }
        previous = SliceArrayGeometry.Snapshot.of(sliceModel);

        ArrayGeometry2D geometry = sliceModel.getArrayGeometry2D();
        List<List<Position2D>> faces = new ArrayList<>(geometry.getFaces());
        List<LineSegment2D> edges = new ArrayList<>(geometry.getEdges());
        List<AimingLine> lines = new ArrayList<>(sliceModel.getAimingLines());
        // Counts aimed cabinets as well as outlines, so a slice with more aiming lines than
        // outlines still has all of them counted.
        int current = SliceArrayGeometry.cabinetCount(sliceModel);

        if (count < current) {
            removeCabinets(faces, edges, lines);
        }
        // The loop starts at the current count, so it does nothing when the count shrinks or stays
        // the same. If addCabinet throws midway, the slice is left unchanged, because the model is
        // only written after the loop.
        for (int k = current; k < count; k++) {
            addCabinet(k, faces, edges, lines);
        }

        ArrayGeometry2D newGeometry = new ArrayGeometry2D();
        faces.forEach(newGeometry::addFace);
        edges.forEach(newGeometry::addEdge);
        sliceModel.setArrayGeometry2D(newGeometry);
        sliceModel.setAimingLines(lines);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    private void removeCabinets(List<List<Position2D>> faces, List<LineSegment2D> edges, List<AimingLine> lines) {
        // There may be fewer outlines than count, so kept is capped at the outline count. For
        // example, 5 outlines and count 3 keep faces 0 to 2.
        int kept = Math.min(count, faces.size());
        List<Position2D> keptPoints = new ArrayList<>();
        faces.subList(0, kept).forEach(keptPoints::addAll);
        List<Position2D> removedPoints = new ArrayList<>();
        faces.subList(kept, faces.size()).forEach(removedPoints::addAll);
        faces.subList(kept, faces.size()).clear();
        // An edge goes with the removed cabinets when it touches them and is not wholly on a kept one.
        edges.removeIf(e -> (SliceArrayGeometry.contains(removedPoints, e.getStart())
                || SliceArrayGeometry.contains(removedPoints, e.getEnd()))
                && !(SliceArrayGeometry.contains(keptPoints, e.getStart())
                        && SliceArrayGeometry.contains(keptPoints, e.getEnd())));
        // Aiming lines are removed by cabinet index, whatever the number of outlines was.
        lines.removeIf(line -> line.getCabinetIndex() >= count);
    }

    /**
     * Adds cabinet k by moving cabinet k-1 the way cabinet k-2 maps onto cabinet k-1.
     */
    private void addCabinet(int k, List<List<Position2D>> faces, List<LineSegment2D> edges, List<AimingLine> lines) {
        // Searches the working list, so a line appended for k-1 in the previous loop step is found
        // here.
        AimingLine prev = find(lines, k - 2);
        AimingLine last = find(lines, k - 1);
        if (prev == null || last == null) {
            throw new IllegalStateException("Cabinets can only be added below two aimed cabinets");
        }
        // Example: both aims are 0° and the starts are (0,0) and (0,-0.5). The angle is 0, move is
        // a pure shift by (0,-0.5), and the new cabinet starts at (0,-1).
        double angle = aim(last) - aim(prev);
        // Turns like k-2 → k-1 about cabinet k-2 and shifts by their distance: k-2 lands on k-1.
        UnaryOperator<Position2D> move = SliceArrayGeometry.rigid(prev.getStart(), angle,
                last.getStart().getX() - prev.getStart().getX(), last.getStart().getZ() - prev.getStart().getZ());

        // An outline is added only when the outlines reach exactly cabinet k-1; otherwise only the
        // aiming line is extended. Edges lying wholly on the last outline are copied along with
        // it.
        if (faces.size() == k && k >= 1) {
            List<Position2D> lastFace = faces.get(k - 1);
            faces.add(lastFace.stream().map(move).toList());
            List<LineSegment2D> added = new ArrayList<>();
            for (LineSegment2D edge : edges) {
                if (SliceArrayGeometry.contains(lastFace, edge.getStart())
                        && SliceArrayGeometry.contains(lastFace, edge.getEnd())) {
                    added.add(new LineSegment2D(move.apply(edge.getStart()), move.apply(edge.getEnd()), edge.getFaceId()));
                }
            }
            edges.addAll(added);
        }

        double dirX = last.getEnd().getX() - last.getStart().getX();
        double dirZ = last.getEnd().getZ() - last.getStart().getZ();
        // The direction is a vector, so it is only turned, not shifted.
        Position2D dir = SliceArrayGeometry.rigid(null, angle, 0.0, 0.0).apply(new Position2D(dirX, dirZ));
        AimingLine line = SliceArrayGeometry.aim(sliceModel, k, move.apply(last.getStart()), dir.getX(), dir.getZ());
        // aim returns null for a zero-length direction or when the slice calculation gives no
        // line. Cabinet k then has no aiming line, and adding cabinet k+1 throws.
        if (line != null) {
            lines.add(line);
        }
    }

    private static AimingLine find(List<AimingLine> lines, int cabinetIndex) {
        for (AimingLine line : lines) {
            if (line.getCabinetIndex() == cabinetIndex) {
                return line;
            }
        }
        return null;
    }

    /**
     * Gives degrees above the horizontal from the start to the end; for example, a line going
     * (1,-1) gives -45.
     */
    private static double aim(AimingLine line) {
        return Math.toDegrees(Math.atan2(line.getEnd().getZ() - line.getStart().getZ(),
                line.getEnd().getX() - line.getStart().getX()));
    }

    @Override
    public void undo() {
        previous.restore(sliceModel);
        SliceCascades.markAcousticDirty(sliceModel);
    }

    @Override
    protected boolean isSameTarget(MergeableSliceCommand other) {
        return ((ArrayCabinetCountSetCommand) other).sliceModel == sliceModel;
    }

    @Override
    protected void mergeValues(MergeableSliceCommand other) {
        // Keeps the latest count, while previous stays the snapshot from the first command of the
        // drag.
        this.count = ((ArrayCabinetCountSetCommand) other).count;
    }

    @Override
    public String toString() {
        return "Set Cabinet Count";
    }
}
