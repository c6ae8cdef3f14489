/*
 * Central argument and state checks for slice operations. The require methods return nothing and
 * throw when a precondition is violated, while the has and is methods answer the same questions as
 * booleans for callers that branch instead. Null or missing inputs raise IllegalArgumentException
 * or IllegalStateException, and out-of-range indices raise IndexOutOfBoundsException.
 */
package com.evberen.d3.core.slice.guards;

import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;

public final class SliceGuards {

    private SliceGuards() {
        // Stateless utility.
    }

    public static void requireSliceModel(D4SliceModel sliceModel) {
        if (sliceModel == null) {
            throw new IllegalArgumentException("sliceModel is required");
        }
    }
    /**
     * Checks the model first, so a null model gives IllegalArgumentException, and only a present
     * model without a section gives IllegalStateException.
     */
    public static void requireUserSection(D4SliceModel sliceModel) {
        requireSliceModel(sliceModel);
        if (sliceModel.getUserSection() == null) {
            throw new IllegalStateException("No user section exists");
        }
    }
    /**
     * Accepts 0 through the vertex count minus 1; userSection must be non-null.
     */
    public static void requireValidVertexIndex(int index, UserSection userSection) {
        if (index < 0 || index >= userSection.getVertexCount()) {
            throw new IndexOutOfBoundsException("Invalid vertex index: " + index);
        }
    }
    public static void requireValidSegmentIndex(int index, UserSection userSection) {
        if (index < 0 || index >= userSection.getSegmentCount()) {
            throw new IndexOutOfBoundsException("Invalid segment index: " + index);
        }
    }
    /**
     * name only labels the message, for example "vertex.x must be finite"; NaN and both infinities
     * are rejected.
     */
    public static void requireValidCoordinates(Position2D point, String name) {
        if (point == null) {
            throw new IllegalArgumentException(name + " is null");
        }
        if (Double.isNaN(point.getX()) || Double.isInfinite(point.getX())) {
            throw new IllegalArgumentException(name + ".x must be finite");
        }
        if (Double.isNaN(point.getZ()) || Double.isInfinite(point.getZ())) {
            throw new IllegalArgumentException(name + ".z must be finite");
        }
    }
    /**
     * Passes only when the section has more than minCount vertices, so one can be removed and
     * minCount still remain: with minCount 2, a count of 3 passes and a count of 2 throws.
     */
    public static void requireMinimumVertexCount(UserSection userSection, int minCount) {
        if (userSection.getVertexCount() <= minCount) {
            throw new IllegalStateException("Cannot delete vertex: minimum " + minCount + " vertices required");
        }
    }
    public static void requireValidCoverageType(CoverageType coverageType) {
        if (coverageType == null) {
            throw new IllegalArgumentException("Coverage type is required");
        }
    }
    public static void requireValidListeningHeightType(ListeningHeight.Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Listening height type is required");
        }
    }
    public static boolean hasUserSection(D4SliceModel sliceModel) {
        return sliceModel != null && sliceModel.getUserSection() != null;
    }
    /**
     * Both start and stop positions must be set; one of them alone counts as no extents.
     */
    public static boolean hasCoverageExtents(D4SliceModel sliceModel) {
        return sliceModel != null
                && sliceModel.getStartCoverageExtentPosition() != null
                && sliceModel.getStopCoverageExtentPosition() != null;
    }
    public static boolean isValidSegmentIndex(int index, UserSection userSection) {
        return index >= 0 && index < userSection.getSegmentCount();
    }
}
