package com.evberen.common.preset.xsd.slice.pointdata;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The receiver points sampled on a slice (root element {@code pointData}), as the slice core
 * returns them:
 *
 * <pre>
 * &lt;pointData&gt;
 *   &lt;metadata&gt;&lt;numPoints&gt;3&lt;/numPoints&gt;&lt;/metadata&gt;
 *   &lt;points2D&gt;[x1 z1; x2 z2; x3 z3]&lt;/points2D&gt;
 *   &lt;coverage&gt;
 *     &lt;audience&gt;1 1 0&lt;/audience&gt;
 *     &lt;avoid&gt;0 0 1&lt;/avoid&gt;
 *     &lt;hardAvoid&gt;0 0 0&lt;/hardAvoid&gt;
 *     &lt;dontCare&gt;0 0 0&lt;/dontCare&gt;
 *   &lt;/coverage&gt;
 * &lt;/pointData&gt;
 * </pre>
 *
 * Coverage flags are "1" or "0", one per point. Element names are the field names.
 */
@XmlRootElement(name = PointData.ELEMENT)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PointDataType", propOrder = { "metadata", "points2D", "coverage" })
public class PointData {

    // Must match the root element name in the point data the slice core returns.
    public static final String ELEMENT = "pointData";

    protected Metadata metadata;
    // Kept as the raw text "[x1 z1; x2 z2; x3 z3]", with points separated by ";". Nothing here
    // parses or checks it.
    protected String points2D;
    protected Coverage coverage;

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata value) {
        this.metadata = value;
    }

    public String getPoints2D() {
        return points2D;
    }

    public void setPoints2D(String value) {
        this.points2D = value;
    }

    public Coverage getCoverage() {
        return coverage;
    }

    public void setCoverage(Coverage value) {
        this.coverage = value;
    }

    /**
     * Counts of the point data.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "numPoints" })
    public static class Metadata {

        // Should equal the number of points in points2D and of flags in each coverage list.
        // Nothing here checks that, and a missing element reads as 0.
        protected int numPoints;

        public int getNumPoints() {
            return numPoints;
        }

        public void setNumPoints(int value) {
            this.numPoints = value;
        }
    }

    /**
     * One space-separated flag list per coverage type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "audience", "avoid", "hardAvoid", "dontCare" })
    public static class Coverage {

        // Each list holds one flag per point. In the example "1 1 0" and "0 0 1", points 1 and 2
        // are audience and point 3 is avoid.
        protected String audience;
        protected String avoid;
        protected String hardAvoid;
        protected String dontCare;

        public String getAudience() {
            return audience;
        }

        public void setAudience(String value) {
            this.audience = value;
        }

        public String getAvoid() {
            return avoid;
        }

        public void setAvoid(String value) {
            this.avoid = value;
        }

        public String getHardAvoid() {
            return hardAvoid;
        }

        public void setHardAvoid(String value) {
            this.hardAvoid = value;
        }

        public String getDontCare() {
            return dontCare;
        }

        public void setDontCare(String value) {
            this.dontCare = value;
        }
    }
}
