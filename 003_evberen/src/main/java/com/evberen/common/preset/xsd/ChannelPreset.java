/*
 * Binds one channel of a preset. JAXB reads and writes the fields directly, name first and then
 * filters. There is no setter for the filter list, so callers fill it by adding to the list the
 * getter returns.
 */
package com.evberen.common.preset.xsd;

import com.evberen.common.speaker.library.xsd.filter.FilterContainer;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One channel of a preset: its name and its filters in signal order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChannelPresetType", propOrder = { "name", "filters" })
public class ChannelPreset {

    protected String name;

    // Each filter is its own element, named by FilterContainer.FILTER and repeated directly inside
    // the channel with no wrapping element.
    @XmlElement(name = FilterContainer.FILTER)
    protected List<FilterContainer.FilterType> filters;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Creates the list on first call and returns that same list, so additions through it are what
    // get marshalled.
    public List<FilterContainer.FilterType> getFilters() {
        if (filters == null) {
            filters = new ArrayList<>();
        }
        return filters;
    }
}
