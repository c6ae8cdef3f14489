package com.evberen.d3.core.persistence.compatibility;

import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

/**
 * Cleans up a user-defined section left with duplicated consecutive vertices.
 *
 * <p>The cleanup walks consecutive vertices and drops a vertex lying within
 * {@link #COINCIDENCE_TOLERANCE} of the previous one, along with the segment at
 * its position. It only acts when the section carries exactly one segment per
 * vertex, and never reduces the section below 3 vertices.
 *
 * <p>It only returns a non-zero result when there was something to remove.
 */
public final class UserSectionRepair {

    /** Distance below which two vertices are treated as the same point. */
    private static final double COINCIDENCE_TOLERANCE = 0.01; // 1 cm

    /**
     * Result of a repair attempt.
     *
     * @param removedVertices vertices dropped as duplicates; 0 means nothing changed
     * @param skipped         true when the section was too degenerate to repair
     *                        automatically (it would fall below 3 vertices)
     */
    public record Result(int removedVertices, boolean skipped) {
    }

    private static final Result NOTHING = new Result(0, false);

    private UserSectionRepair() {
        // utility
    }

    /**
     * Repairs the user section of {@code model} in place. A no-op when the model
     * has no section or its section carries no duplicated geometry.
     */
    public static Result repair(D4SliceModel model) {
        // Requires exactly one segment per vertex; any other shape is returned unchanged.
        UserSection section = model != null ? model.getUserSection() : null;
        if (section == null || section.getVertexCount() == 0
                || section.getVertexCount() != section.getSegmentCount()) {
            // Nothing to do: absent, empty, or a shape this repair does not target.
            return NOTHING;
        }

        // Dry-run on a copy first, so a repair that would destroy the section is
        // detected before any mutation reaches the model.
        UserSection dryRun = new UserSection(section);
        // A null reference position keeps the dry run from shifting the model's real reference
        // index.
        int wouldRemove = removeConsecutiveDuplicates(dryRun, null);
        if (wouldRemove == 0) {
            return NOTHING;
        }
        // Reports the section as skipped and leaves it unchanged if the repair would leave fewer
        // than 3 vertices.
        if (dryRun.getVertexCount() < 3) {
            return new Result(0, true);
        }

        // Only this pass mutates the model. Being deterministic, it removes the same count as the
        // dry run.
        removeConsecutiveDuplicates(section, model.getReferencePosition());
        section.renumberVertices();
        return new Result(wouldRemove, false);
    }

    /**
     * Drops every vertex coincident with its predecessor, together with the
     * segment before it, then drops trailing vertices that coincide with the
     * first vertex.
     *
     * @return the number of vertices dropped
     */
    private static int removeConsecutiveDuplicates(UserSection section, ReferencePosition ref) {
        int removed = 0;
        // i does not advance after a removal, so a run of duplicates collapses to its first
        // vertex; for example A, A, A, B becomes A, B.
        for (int i = 1; i < section.getVertexCount(); ) {
            if (coincident(section.getVertex(i - 1), section.getVertex(i))) {
                removeVertexAndSegment(section, ref, i, i - 1);
                removed++;
            } else {
                i++;
            }
        }
        // Treats the section as closed: a trailing vertex equal to the first duplicates it, and
        // its own trailing segment goes with it.
        while (section.getVertexCount() > 1
                && coincident(section.getVertex(section.getVertexCount() - 1), section.getVertex(0))) {
            int last = section.getVertexCount() - 1;
            removeVertexAndSegment(section, ref, last, last);
            removed++;
        }
        return removed;
    }

    private static boolean coincident(UserSectionVertex a, UserSectionVertex b) {
        // Distance is measured in the X-Z plane; Y is ignored.
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ()) < COINCIDENCE_TOLERANCE;
    }

    /**
     * Deletes {@code vertexIndex} together with the segment at {@code segmentIndex}
     * and shifts the reference position's segment index so it still points at a
     * valid segment.
     */
    private static void removeVertexAndSegment(UserSection section, ReferencePosition ref,
                                               int vertexIndex, int segmentIndex) {
        section.removeVertex(vertexIndex);
        section.removeSegment(segmentIndex);
        // A later segment shifts down by one. If the removed index was the last one, the reference
        // wraps to segment 0.
        if (ref != null && section.getSegmentCount() > 0) {
            int idx = ref.getSegmentIndex();
            if (idx > segmentIndex) {
                ref.setSegmentIndex(idx - 1);
            } else if (idx == segmentIndex && idx >= section.getSegmentCount()) {
                ref.setSegmentIndex(0);
            }
        }
    }
}
