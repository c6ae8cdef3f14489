/*
 * Binds the receiver point definition of a slice, with each field mapped to an element of the same
 * name in propOrder order. Positions are Point2DType text, and the four default-parameter fields
 * each hold a sampling choice for one coverage type. The line segments sit in a lineSegments
 * wrapper as repeated segment elements, and each segment may carry its own sampling choice. All
 * fields start null and stay null when their element is absent.
 */
package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * The receiver point definition of a slice (root element {@code sliceRecPoints}): source, coverage
 * start and stop and mix positions (relative to the array, "x z" in metres), the default sampling
 * of each coverage type and the line segments. Element names are the field names.
 */
@XmlRootElement(name = SliceRecPoints.ELEMENT)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceRecPointsType", propOrder = { "sourcePos", "covStart", "covStop", "mixPos", "audienceDefParams", "avoidDefParams", "hardAvoidDefParams", "dontCareDefParams", "lineSegments" })
public class SliceRecPoints {

    // Root element name, shared with the @XmlRootElement annotation above.
    public static final String ELEMENT = "sliceRecPoints";

    // Each of the four positions is kept as raw "x z" text, so parsing and checking the
    // coordinates falls to the caller.
    protected Point2DType sourcePos;
    protected Point2DType covStart;
    protected Point2DType covStop;
    protected Point2DType mixPos;
    // Holds one default sampling per coverage type. A segment's own sampling fields, inherited
    // from BaseSamplingChoiceType, are stored separately, and this class only holds both.
    protected AudienceDefParamsType audienceDefParams;
    protected AvoidDefParamsType avoidDefParams;
    protected HardAvoidDefParamsType hardAvoidDefParams;
    protected DontCareDefParamsType dontCareDefParams;
    // Wrapper object that is null when the lineSegments element is absent, so callers check it
    // before calling getSegment.
    protected SliceRecPoints.LineSegments lineSegments;

    public Point2DType getSourcePos() {
        return sourcePos;
    }

    public void setSourcePos(Point2DType value) {
        this.sourcePos = value;
    }

    public Point2DType getCovStart() {
        return covStart;
    }

    public void setCovStart(Point2DType value) {
        this.covStart = value;
    }

    public Point2DType getCovStop() {
        return covStop;
    }

    public void setCovStop(Point2DType value) {
        this.covStop = value;
    }

    public Point2DType getMixPos() {
        return mixPos;
    }

    public void setMixPos(Point2DType value) {
        this.mixPos = value;
    }

    public AudienceDefParamsType getAudienceDefParams() {
        return audienceDefParams;
    }

    public void setAudienceDefParams(AudienceDefParamsType value) {
        this.audienceDefParams = value;
    }

    public AvoidDefParamsType getAvoidDefParams() {
        return avoidDefParams;
    }

    public void setAvoidDefParams(AvoidDefParamsType value) {
        this.avoidDefParams = value;
    }

    public HardAvoidDefParamsType getHardAvoidDefParams() {
        return hardAvoidDefParams;
    }

    public void setHardAvoidDefParams(HardAvoidDefParamsType value) {
        this.hardAvoidDefParams = value;
    }

    public DontCareDefParamsType getDontCareDefParams() {
        return dontCareDefParams;
    }

    public void setDontCareDefParams(DontCareDefParamsType value) {
        this.dontCareDefParams = value;
    }

    public SliceRecPoints.LineSegments getLineSegments() {
        return lineSegments;
    }

    public void setLineSegments(SliceRecPoints.LineSegments value) {
        this.lineSegments = value;
    }

    /**
     * The line segments of the slice, in order along the line.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "LineSegmentsType", propOrder = { "segment" })
    public static class LineSegments {

        // Inside the wrapper, each entry becomes one segment element, in list order.
        protected List<LineSegmentType> segment;

        // Creates the list on first call and returns that same list, so segments added through it
        // are the ones marshalled.
        public List<LineSegmentType> getSegment() {
            if (segment == null) {
                segment = new ArrayList<>();
            }
            return segment;
        }
    }

}
