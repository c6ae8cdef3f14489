package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Changing propOrder changes the element order in saved files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SliceModelType", propOrder = {
    "markerGroups",
    "segments",
    "receiverPoints",
    "originMarker",
    "currentReceiverPointIndex",
    "processors",
    "chartModel"
})
public class SliceModelType {

    // The first three elements are required in the schema, though they can still be null after
    // unmarshalling.
    @XmlElement(required = true)
    protected SliceMarkerGroupsType markerGroups;
    @XmlElement(required = true)
    protected SliceSegmentsType segments;
    @XmlElement(required = true)
    protected ReceiverPointsType receiverPoints;
    // The elements from here on are optional and are null when absent.
    protected SliceVertexMarkerType originMarker;
    // A boxed Integer, so a missing element stays null rather than becoming 0; nothing here checks
    // it against the number of receiver points.
    protected Integer currentReceiverPointIndex;
    // Null when the file has no processors element.
    protected ProcessorsType processors;
    // Null when the file has no chartModel element.
    protected ChartModelType chartModel;

    /**
     * Gets the value of the markerGroups property.
     *
     * @return
     *     possible object is
     *     {@link SliceMarkerGroupsType }
     *
     */
    public SliceMarkerGroupsType getMarkerGroups() {
        return markerGroups;
    }

    /**
     * Sets the value of the markerGroups property.
     *
     * @param value
     *     allowed object is
     *     {@link SliceMarkerGroupsType }
     *
     */
    public void setMarkerGroups(SliceMarkerGroupsType value) {
        this.markerGroups = value;
    }

    /**
     * Gets the value of the segments property.
     *
     * @return
     *     possible object is
     *     {@link SliceSegmentsType }
     *
     */
    public SliceSegmentsType getSegments() {
        return segments;
    }

    /**
     * Sets the value of the segments property.
     *
     * @param value
     *     allowed object is
     *     {@link SliceSegmentsType }
     *
     */
    public void setSegments(SliceSegmentsType value) {
        this.segments = value;
    }

    /**
     * Gets the value of the receiverPoints property.
     *
     * @return
     *     possible object is
     *     {@link ReceiverPointsType }
     *
     */
    public ReceiverPointsType getReceiverPoints() {
        return receiverPoints;
    }

    /**
     * Sets the value of the receiverPoints property.
     *
     * @param value
     *     allowed object is
     *     {@link ReceiverPointsType }
     *
     */
    public void setReceiverPoints(ReceiverPointsType value) {
        this.receiverPoints = value;
    }

    /**
     * Gets the value of the originMarker property.
     *
     * @return
     *     possible object is
     *     {@link SliceVertexMarkerType }
     *
     */
    public SliceVertexMarkerType getOriginMarker() {
        return originMarker;
    }

    /**
     * Sets the value of the originMarker property.
     *
     * @param value
     *     allowed object is
     *     {@link SliceVertexMarkerType }
     *
     */
    public void setOriginMarker(SliceVertexMarkerType value) {
        this.originMarker = value;
    }

    /**
     * Gets the value of the currentReceiverPointIndex property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getCurrentReceiverPointIndex() {
        return currentReceiverPointIndex;
    }

    /**
     * Sets the value of the currentReceiverPointIndex property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setCurrentReceiverPointIndex(Integer value) {
        this.currentReceiverPointIndex = value;
    }

    /**
     * Gets the value of the processors property.
     *
     * @return
     *     possible object is
     *     {@link ProcessorsType }
     *
     */
    public ProcessorsType getProcessors() {
        return processors;
    }

    /**
     * Sets the value of the processors property.
     *
     * @param value
     *     allowed object is
     *     {@link ProcessorsType }
     *
     */
    public void setProcessors(ProcessorsType value) {
        this.processors = value;
    }

    /**
     * Gets the value of the chartModel property.
     *
     * @return
     *     possible object is
     *     {@link ChartModelType }
     *
     */
    public ChartModelType getChartModel() {
        return chartModel;
    }

    /**
     * Sets the value of the chartModel property.
     *
     * @param value
     *     allowed object is
     *     {@link ChartModelType }
     *
     */
    public void setChartModel(ChartModelType value) {
        this.chartModel = value;
    }

}
