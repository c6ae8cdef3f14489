package com.evberen.d3.core.slice.domain;

import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates receiver section points along the slice section wall lines.
 *
 * <p>Receiver points are generated at a configurable spacing interval along
 * each wall segment that has a coverage type other than DONT_CARE.</p>
 */
public final class ReceiverSectionGeneration {

    private ReceiverSectionGeneration() {
    }

    /**
     * Generates receiver points along the slice section wall lines.
     *
     * @param userSection           the user section with wall segments
     * @param spacingMetres         desired distance between receiver points
     * @return list of generated receiver points (never null)
     */
    public static List<D4ReceiverPoint> generate(
            UserSection userSection,
            double spacingMetres) {
        // Fewer than 3 vertices cannot form a closed section, so an empty list is returned.
        if (userSection == null || userSection.getVertexCount() < 3) {
            return List.of();
        }

        List<D4ReceiverPoint> points = new ArrayList<>();
        List<UserSectionVertex> vertices = userSection.getVertices();
        List<UserSectionSegment> segments = userSection.getSegments();

        // Generate points for each segment based on its coverage type and listening height
        for (int i = 0; i < segments.size(); i++) {
            UserSectionSegment seg = segments.get(i);
            CoverageType coverage = seg.getCoverageType();

            // Skip DONT_CARE segments
            if (coverage == CoverageType.DONT_CARE) {
                continue;
            }

            // Segment i is assumed to span vertex i to vertex (i+1) mod n, so the segment list
            // must line up with the vertex order.
            UserSectionVertex v1 = vertices.get(i);
            UserSectionVertex v2 = vertices.get((i + 1) % vertices.size());

            double dx = v2.getX() - v1.getX();
            double dz = v2.getZ() - v1.getZ();
            double length = Math.sqrt(dx * dx + dz * dz);

            if (length < GeometryUtils.EPSILON) {
                continue;
            }

            // Spacing varies by coverage type
            double effectiveSpacing = (coverage == CoverageType.AUDIENCE)
                    ? spacingMetres
                    : spacingMetres * 2.0; // Wider spacing for non-audience segments

            // Example: a 10 m audience segment with 3 m spacing gives round(3.33)=3 intervals and
            // 4 points. Non-audience segments use double spacing, and there is at least one
            // interval.
            int numPoints = Math.max(1, (int) Math.round(length / effectiveSpacing));

            // Height offset for audience (listening height), 0 for others
            double heightOffset = getHeightOffset(coverage, seg.getListeningHeight());

            // Generate points including endpoints
            for (int j = 0; j <= numPoints; j++) {
                double t = (numPoints > 0)
                        ? (double) j / numPoints
                        : 0.0;

                double x = v1.getX() + t * dx;
                // The height offset is added to Z, so audience points are shifted in Z by the
                // listening height.
                double z = v1.getZ() + t * dz + heightOffset;

                points.add(new D4ReceiverPoint(
                        x, z,
                        coverage,
                        seg.getListeningHeight()
                ));
            }
        }

        return points;
    }

    /**
     * Returns height offset for elevated positioning based on coverage type:
     * the listening height for audience segments, 0 otherwise.
     */
    static double getHeightOffset(CoverageType coverage, ListeningHeight listeningHeight) {
        if (coverage != CoverageType.AUDIENCE) {
            return 0.0;
        }

        // Return the listening height as offset
        return (listeningHeight != null)
                ? listeningHeight.getValue()
                : ListeningHeight.STANDING_HEIGHT; // Default
    }
}
