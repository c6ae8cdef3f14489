package com.evberen.d3.core.slice.domain;

import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;

/**
 * Handles segment inheritance when vertices are deleted.
 *
 * <p>When a vertex is deleted, the two segments adjacent to it are merged.
 * The resulting merged segment inherits the properties of the earlier
 * original segment in the path.</p>
 */
public final class SegmentMergeInheritance {

    private SegmentMergeInheritance() {
    }

    /**
     * Result of a segment merge operation.
     *
     * @param updatedSection    the section after vertex deletion
     * @param inheritedCoverage coverage type inherited from earlier segment
     * @param inheritedHeight   listening height inherited from earlier segment
     */
    public record MergeResult(
            UserSection updatedSection,
            CoverageType inheritedCoverage,
            ListeningHeight inheritedHeight) {
    }

    /**
     * Deletes a vertex and merges the two adjacent segments.
     * The merged segment inherits from the earlier original segment.
     *
     * @param userSection   the user section
     * @param vertexIndex   index of the vertex to delete (0 to vertexCount-1)
     * @return the merge result with updated section and inherited properties
     * @throws IllegalArgumentException if trying to delete would result in less than 3 vertices
     */
    public static MergeResult merge(UserSection userSection, int vertexIndex) {
        int n = userSection.getVertexCount();
        // Deleting from 3 or fewer vertices would leave fewer than a triangle, so the request is
        // refused before the section is changed.
        if (n <= 3) {
            throw new IllegalArgumentException("Cannot delete vertex: minimum 3 vertices required");
        }

        // The two segments adjacent to this vertex are at indices:
        // - vertexIndex - 1 (mod n) : segment ending at this vertex
        // - vertexIndex (mod n) : segment starting at this vertex

        // Determine which segment is "earlier" in the path
        // For vertex i, segment[i] goes from v[i] to v[i+1]
        // The segment before vertex i is segment[i-1]
        // The segment at vertex i is segment[i] (when i < n)

        int earlierIndex = (vertexIndex - 1 + n) % n;  // segment ending at this vertex
        // This is vertexIndex reduced modulo the segment count, not n, so it assumes the two
        // counts match.
        int laterIndex = vertexIndex % userSection.getSegmentCount();  // segment starting at this vertex

        // Get properties from the earlier segment
        UserSectionSegment earlierSeg = userSection.getSegment(earlierIndex);
        // Properties are read before anything is removed, because the removals below shift the
        // segment indices.
        CoverageType inheritedCoverage = earlierSeg.getBaseCoverage();
        ListeningHeight inheritedHeight = earlierSeg.getListeningHeight();

        // Perform deletion (removes vertex and later segment)
        // Handle segment ordering for safe deletion
        if (laterIndex >= earlierIndex) {
            userSection.removeSegment(laterIndex);
            userSection.removeVertex(vertexIndex);
        } else {
            userSection.removeVertex(vertexIndex);
            userSection.removeSegment(laterIndex);
        }

        // The same section object is changed in place and returned inside the result.
        return new MergeResult(userSection, inheritedCoverage, inheritedHeight);
    }
}
