package com.evberen.common.speaker.library.xsd.filter;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * Named filter sets, as read from a system's output filter file (Filters/AllOutput.xml) or
 * returned by the acoustic core. The element and attribute names are the constants below:
 *
 * <pre>
 * &lt;FilterContainer&gt;
 *   &lt;filterSet name="HF"&gt;
 *     &lt;item type="GAIN" name="Gain"&gt;
 *       &lt;PARAMETER&gt;
 *         &lt;item name="gain"&gt;-3.0&lt;/item&gt;
 *       &lt;/PARAMETER&gt;
 *     &lt;/item&gt;
 *   &lt;/filterSet&gt;
 * &lt;/FilterContainer&gt;
 * </pre>
 *
 * A filter's type is the XML spec id of a LINEA filter type (GAIN, DELAY, PEAK, LOW_PASS...),
 * a parameter's name the model property of a LINEA filter parameter (gain, time, frequency...).
 */
@XmlRootElement(name = FilterContainer.ROOT)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilterContainerType", propOrder = { "filterSets" })
public class FilterContainer {

    public static final String ROOT = "FilterContainer";
    public static final String FILTER_SET = "filterSet";
    // Filters and parameters share the element name "item" and differ only by nesting: under
    // filterSet or under PARAMETER. The two constants can change independently.
    public static final String FILTER = "item";
    public static final String PARAMETERS = "PARAMETER";
    public static final String PARAMETER = "item";
    public static final String NAME = "name";
    public static final String TYPE = "type";

    @XmlElement(name = FILTER_SET)
    protected List<FilterSetType> filterSets;

    /**
     * The live list of filter sets, in document order.
     */
    public List<FilterSetType> getFilterSets() {
        // Created on first access so callers can add without a null check; an empty list writes no
        // filterSet elements.
        if (filterSets == null) {
            filterSets = new ArrayList<>();
        }
        return filterSets;
    }

    /**
     * The first filter set of that name, or null.
     */
    public FilterSetType getFilterSet(final String name) {
        // Exact, case-sensitive match; a set without a name never matches, even when searching for
        // null.
        return getFilterSets().stream().filter(s -> s.getName() != null && s.getName().equals(name))
                .findFirst().orElse(null);
    }

    /**
     * One named filter set: its filters in signal order.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "FilterSetType", propOrder = { "filters" })
    public static class FilterSetType {

        // Without schema validation a missing attribute is not rejected on reading, so the name
        // can be null.
        @XmlAttribute(name = NAME, required = true)
        protected String name;

        @XmlElement(name = FILTER)
        protected List<FilterType> filters;

        public String getName() {
            return name;
        }

        public void setName(final String value) {
            this.name = value;
        }

        public List<FilterType> getFilters() {
            if (filters == null) {
                filters = new ArrayList<>();
            }
            return filters;
        }
    }

    /**
     * One filter: its type, an optional name and its parameter values.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "FilterType", propOrder = { "parameters" })
    public static class FilterType {

        @XmlAttribute(name = TYPE, required = true)
        protected String type;

        @XmlAttribute(name = NAME)
        protected String name;

        @XmlElement(name = PARAMETERS)
        protected ParametersType parameters;

        public String getType() {
            return type;
        }

        public void setType(final String value) {
            this.type = value;
        }

        public String getName() {
            return name;
        }

        public void setName(final String value) {
            this.name = value;
        }

        // Calling this creates the PARAMETER element, so a filter read through it is then written
        // with an empty PARAMETER element even when it has no parameters.
        public ParametersType getParameters() {
            if (parameters == null) {
                parameters = new ParametersType();
            }
            return parameters;
        }
    }

    /**
     * The parameter values of a filter.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ParametersType", propOrder = { "parameters" })
    public static class ParametersType {

        @XmlElement(name = PARAMETER)
        protected List<ParameterType> parameters;

        public List<ParameterType> getParameters() {
            if (parameters == null) {
                parameters = new ArrayList<>();
            }
            return parameters;
        }
    }

    /**
     * One parameter value, as text (numbers with '.', booleans as true/false, lists separated by
     * spaces).
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ParameterType")
    public static class ParameterType {

        @XmlAttribute(name = NAME, required = true)
        protected String name;

        /**
         * The element text is taken as is, including surrounding whitespace; parseLineaValue trims
         * it.
         */
        @XmlValue
        protected String value;

        public String getName() {
            return name;
        }

        public void setName(final String value) {
            this.name = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(final String value) {
            this.value = value;
        }
    }
}
