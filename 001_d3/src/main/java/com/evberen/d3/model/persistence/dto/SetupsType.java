package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around a repeated setup element, which holds SpeakerSetupType items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetupsType", propOrder = {
    "setup"
})
public class SetupsType {

    protected List<SpeakerSetupType> setup;

    /**
     * Gets the value of the setup property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the setup property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSetup().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SpeakerSetupType }
     *
     *
     */
    public List<SpeakerSetupType> getSetup() {
        // Creating the list lazily means callers never see null, and the returned list is the live
        // one.
        if (setup == null) {
            setup = new ArrayList<>();
        }
        return this.setup;
    }

}
