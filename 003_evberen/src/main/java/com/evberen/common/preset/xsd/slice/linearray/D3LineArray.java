/*
 * Binds the line array document exchanged with the slice optimisation. JAXB maps each field to an
 * element of the same name, in propOrder order, and the processors subtree nests the grouping
 * settings and the EQ settings. Position, rotation and the per-cabinet vectors stay as raw
 * space-separated strings, so callers parse and format them. The list fields have no setters, so
 * callers fill them through the lists the getters create on first use.
 */
package com.evberen.common.preset.xsd.slice.linearray;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A line array as the slice optimisation reads and returns it (root element {@code d3LineArray}).
 * Element names are the field names. Vectors are space-separated text: position "x y z" (m),
 * rotation "0 tilt turn" (deg), one splay pin index and one input configuration index per
 * cabinet, top to bottom. boxTypeNames and numBoxes repeat once per box type, in array order.
 */
@XmlRootElement(name = D3LineArray.ELEMENT)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D3LineArrayType", propOrder = { "prodName", "position", "rotation", "deploymentName", "frameName",
        "transitionFrameNames", "boxTypeNames", "numBoxes", "splayPinIndices", "iInputConfig", "processors" })
public class D3LineArray {

    // Root element name, shared with the @XmlRootElement annotation above.
    public static final String ELEMENT = "d3LineArray";

    protected String prodName;
    protected String position;
    protected String rotation;
    protected String deploymentName;
    protected String frameName;
    // This is an unwrapped list: each entry is written as its own transitionFrameNames element, in
    // list order.
    protected List<String> transitionFrameNames;
    // boxTypeNames and numBoxes are parallel by index. With names [A, B] and counts [8, 4], the
    // array is 8 cabinets of A and then 4 of B, 12 in all. The per-cabinet strings splayPinIndices
    // and iInputConfig then hold 12 entries each.
    protected List<String> boxTypeNames;
    // Each count is written as its own numBoxes element, in the same order as boxTypeNames.
    protected List<Integer> numBoxes;
    // Holds one index per cabinet, top to bottom, as a single space-separated text.
    protected String splayPinIndices;
    protected String iInputConfig;
    // This is null when the processors element is absent, so callers check it before reading the
    // grouping or the EQ settings.
    protected ProcessorsType processors;

    public String getProdName() {
        return prodName;
    }

    public void setProdName(String value) {
        this.prodName = value;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String value) {
        this.position = value;
    }

    public String getRotation() {
        return rotation;
    }

    public void setRotation(String value) {
        this.rotation = value;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public void setDeploymentName(String value) {
        this.deploymentName = value;
    }

    public String getFrameName() {
        return frameName;
    }

    public void setFrameName(String value) {
        this.frameName = value;
    }

    // Creates the list on first call, so this getter never returns null and the returned list is
    // the one that is marshalled.
    public List<String> getTransitionFrameNames() {
        if (transitionFrameNames == null) {
            transitionFrameNames = new ArrayList<>();
        }
        return transitionFrameNames;
    }

    public List<String> getBoxTypeNames() {
        if (boxTypeNames == null) {
            boxTypeNames = new ArrayList<>();
        }
        return boxTypeNames;
    }

    // Creates the list lazily, like the name list; keep both lists the same length so their
    // indices pair up.
    public List<Integer> getNumBoxes() {
        if (numBoxes == null) {
            numBoxes = new ArrayList<>();
        }
        return numBoxes;
    }

    public String getSplayPinIndices() {
        return splayPinIndices;
    }

    public void setSplayPinIndices(String value) {
        this.splayPinIndices = value;
    }

    // The getter is named getIInputConfig, but the XML element name comes from the field,
    // iInputConfig.
    public String getIInputConfig() {
        return iInputConfig;
    }

    public void setIInputConfig(String value) {
        this.iInputConfig = value;
    }

    public ProcessorsType getProcessors() {
        return processors;
    }

    public void setProcessors(ProcessorsType value) {
        this.processors = value;
    }

}
