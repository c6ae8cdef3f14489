package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Each pivotAngle entry is a PivotAngleType, and each one is checked separately with isValid.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PivotAnglesType", propOrder = {
    "pivotAngle"
})
public class PivotAnglesType {

    // Required applies only at the schema level. An absent list reads as null until the getter is
    // first called.
    @XmlElement(required = true)
    protected List<PivotAngleType> pivotAngle;

    /**
     * Gets the value of the pivotAngle property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pivotAngle property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPivotAngle().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link PivotAngleType }
     * 
     * 
     */
    public List<PivotAngleType> getPivotAngle() {
        // Creates the list lazily, so the getter never returns null.
        if (pivotAngle == null) {
            pivotAngle = new ArrayList<PivotAngleType>();
        }
        return this.pivotAngle;
    }

}
