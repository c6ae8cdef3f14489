package com.evberen.common.speaker.library.xsd.speaker;

import com.evberen.common.speaker.library.adapters.ConfigItemValueAdapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationMapType", propOrder = {
    "value"
})
public class ConfigurationMapType {

    // @XmlValue maps the element text itself, so the whole list is written as one text value,
    // converted by ConfigItemValueAdapter.
    @XmlValue
    @XmlJavaTypeAdapter(ConfigItemValueAdapter.class)
    protected List<Integer> value;

    /**
     * Gets the value of the value property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the value property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getValue().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Integer }
     *
     *
     * @return
     *     The value of the value property.
     */
    public List<Integer> getValue() {
        // Lazy creation returns an empty list instead of null when the element had no text.
        if (value == null) {
            value = new ArrayList<>();
        }
        return this.value;
    }

}
