package com.evberen.d3.core.slice.matlab;

import com.evberen.common.preset.xsd.slice.pointdata.PointData;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for converting MATLAB {@link PointData} XML types to
 * {@link D4ReceiverPoint} domain objects.
 *
 * <p><b>Coercion rule:</b> the {@code <pointData>} XML carries
 * per-point x, z coordinates and four binary coverage flags. Per-point heights
 * are not present; the parser defaults all points to {@code listeningHeight =
 * ListeningHeight.standing()}.
 *
 * <p><b>Coverage priority:</b> when a point is marked positive in multiple
 * coverage matrices (which should not occur from a well-formed MATLAB engine),
 * the priority order is: {@code AUDIENCE > AVOID > HARD_AVOID > DONT_CARE}.
 */
public final class PointDataAdapter {

    // ==================== CONSTRUCTOR ====================

    private PointDataAdapter() {
        // Utility class
    }

    // ==================== PUBLIC API ====================

    /**
     * Parses a {@link PointData} XML object into a list of {@link D4ReceiverPoint}
     * domain objects.
     *
     * @param pointData the XML binding object
     * @return the list of receiver points
     * @throws NullPointerException if {@code pointData} is null or required
     *         fields are missing
     */
    public static List<D4ReceiverPoint> parseReceiverPoints(PointData pointData) {
        // numPoints drives every loop, so point or flag lists shorter than it throw
        // ArrayIndexOutOfBoundsException, and extra entries are ignored.
        int numPoints = pointData.getMetadata().getNumPoints();
        double[][] points = parsePoints2D(pointData.getPoints2D(), numPoints);
        CoverageType[] coverages = parseCoverages(pointData.getCoverage(), numPoints);

        List<D4ReceiverPoint> result = new ArrayList<>(numPoints);
        for (int i = 0; i < numPoints; i++) {
            // Every point gets the standing height because the XML carries no per-point heights.
            result.add(new D4ReceiverPoint(points[i][0], points[i][1],
                    coverages[i], ListeningHeight.standing()));
        }
        return result;
    }

    // ==================== POINTS PARSING ====================

    /**
     * Parses the {@code points2D} string into a {@code double[numPoints][2]}
     * array.
     *
     * <p>Format: {@code [x1 z1; x2 z2; ...; xN zN]} or
     * {@code "x1 z1; x2 z2; ..."} (optional brackets), coordinates
     * space-separated, points separated by {@code ";"}. Each point has
     * exactly two coordinates (x, z).
     *
     * @param points2dString the raw string from the XML
     * @param numPoints      expected number of points
     * @return {@code double[numPoints][2]} with column 0 = x, column 1 = z
     * @throws NumberFormatException if any coordinate cannot be parsed
     */
    static double[][] parsePoints2D(String points2dString, int numPoints) {
        String trimmed = points2dString.trim();
        // Strip optional MATLAB "[" / "]" bracket wrapper
        if (trimmed.startsWith("[")) trimmed = trimmed.substring(1);
        if (trimmed.endsWith("]")) trimmed = trimmed.substring(0, trimmed.length() - 1);

        // The split tolerates whitespace after ";" but not before it; the trim on each point
        // handles the rest.
        String[] pointStrings = trimmed.split(";\\s*");
        double[][] result = new double[numPoints][2];

        for (int i = 0; i < numPoints; i++) {
            // A point with fewer than two tokens throws ArrayIndexOutOfBoundsException, and any
            // third token is ignored.
            String[] coords = pointStrings[i].trim().split("\\s+");
            result[i][0] = Double.parseDouble(coords[0]);
            result[i][1] = Double.parseDouble(coords[1]);
        }

        return result;
    }

    // ==================== COVERAGE PARSING ====================

    /**
     * Parses the four coverage matrix strings into a per-point
     * {@link CoverageType} array using priority matching.
     *
     * <p>Priority order: {@code AUDIENCE > AVOID > HARD_AVOID > DONT_CARE}.
     * When a point is marked positive in multiple matrices (should not occur
     * from a well-formed MATLAB engine), the highest-priority type wins.
     * A point with no flag set to "1" becomes DONT_CARE.
     *
     * @param coverage   the coverage container from PointData
     * @param numPoints  expected number of data points
     * @return array of {@link CoverageType} indexed by point index (length =
     *         {@code numPoints})
     */
    static CoverageType[] parseCoverages(PointData.Coverage coverage, int numPoints) {
        // The flags are compared as exact text, so "1.0" or "true" do not count as set.
        String[] audience   = coverage.getAudience().trim().split("\\s+");
        String[] avoid      = coverage.getAvoid().trim().split("\\s+");
        String[] hardAvoid  = coverage.getHardAvoid().trim().split("\\s+");
        String[] dontCare   = coverage.getDontCare().trim().split("\\s+");

        CoverageType[] result = new CoverageType[numPoints];
        for (int i = 0; i < numPoints; i++) {
            // The order of this chain is the priority, so reordering it changes which type wins on
            // a conflict.
            if ("1".equals(audience[i])) {
                result[i] = CoverageType.AUDIENCE;
            } else if ("1".equals(avoid[i])) {
                result[i] = CoverageType.AVOID;
            } else if ("1".equals(hardAvoid[i])) {
                result[i] = CoverageType.HARD_AVOID;
            } else if ("1".equals(dontCare[i])) {
                result[i] = CoverageType.DONT_CARE;
            } else {
                // No flag matches — default to DONT_CARE (no constraint)
                result[i] = CoverageType.DONT_CARE;
            }
        }
        return result;
    }
}
