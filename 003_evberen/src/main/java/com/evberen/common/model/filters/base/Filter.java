/*
 * Holds a filter's type and its parameter values keyed by FilterParameter, plus an optional set of
 * parameters marked indeterminate. setValue and setType report changes through the inherited
 * notifySet, and setValue uses the parameter's model property name as the key. getValue casts the
 * stored object to whatever type the caller expects. toString walks the values in insertion order
 * to print a readable summary.
 */
package com.evberen.common.model.filters.base;

import com.google.common.base.Strings;
import com.evberen.common.model.base.NamedMObject;
import com.evberen.common.model.base.exceptions.MissingFilterParameterException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Filter extends NamedMObject {
    public static final String PROP_TYPE = "type";

    private FilterType type;
    /**
     * Insertion-ordered and wrapped synchronized; a parameter counts as present when it has a key,
     * even if its value is null.
     */
    private Map<FilterParameter, Object> valueMap;
    /**
     * Created lazily by the first markIndeterminate, so it stays null for filters that were never
     * marked.
     */
    private Set<FilterParameter> indeterminateSet;

    public Filter(long id, FilterType type) {
        super(id);
        this.type = type;
        this.valueMap = Collections.synchronizedMap(new LinkedHashMap<>());
    }

    protected void setType(FilterType type) {
        Object oldType = this.type;
        this.type = type;
        notifySet(PROP_TYPE, oldType, type);
    }

    public FilterType getType() {
        return this.type;
    }

    public boolean hasValue(FilterParameter filterParameter) {
        return valueMap.containsKey(filterParameter);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(FilterParameter filterParameter) {
        Object value = valueMap.get(filterParameter);
        // An absent key and a stored null both end here, so getValue never returns null. The cast
        // below is unchecked, so a wrong expected type fails at the caller, for example reading a
        // Boolean into a double.
        if (value == null) {
            throw new MissingFilterParameterException(String.format(
                    "Parameter '%s' not defined for filter type %s",
                    filterParameter, this.type));
        }
        return (T) value;
    }

    public Collection<FilterParameter> getParameters() {
        // Read-only view over the live key set, so later setValue and unsetValue calls show
        // through it.
        return Collections.unmodifiableSet(valueMap.keySet());
    }

    public void setValue(FilterParameter filterParameter, Object value) {
        Object oldValue = valueMap.get(filterParameter);
        valueMap.put(filterParameter, value);
        notifySet(filterParameter.getModelProperty(), oldValue, value);
    }

    public void unsetValue(FilterParameter filterParameter) {
        // Unlike setValue, removal fires no change notification.
        valueMap.remove(filterParameter);
    }

    public boolean hasValues() {
        return valueMap.isEmpty() == false;
    }

    public void markIndeterminate(FilterParameter filterParameter) {
        if (indeterminateSet == null) {
            indeterminateSet = Collections.synchronizedSet(new LinkedHashSet<>());
        }
        indeterminateSet.add(filterParameter);
    }

    public void clearIndeterminate(FilterParameter filterParameter) {
        if (indeterminateSet != null) {
            indeterminateSet.remove(filterParameter);
        }
    }

    /**
     * False for every parameter until markIndeterminate has created the set.
     */
    public boolean isIndeterminate(FilterParameter filterParameter) {
        if (indeterminateSet == null) {
            return false;
        }
        return indeterminateSet.contains(filterParameter);
    }

    @Override
    public String toString() {
        final String nl = System.getProperty("line.separator");
        StringBuilder str = new StringBuilder("Filter");
        if (!Strings.isNullOrEmpty(this.getName())) {
            str.append(nl).append("  name: ").append(this.getName());
        }
        str.append(nl).append("  type: ").append(this.getType().getTypeName());
        str.append(nl).append("  parameters:").append(nl);
        for (Map.Entry<FilterParameter, Object> entry : valueMap.entrySet()) {
            str.append("    " + entry.getKey().getName()).append(": ");
            // Float arrays are expanded element by element; other values use their own toString.
            if (entry.getValue() instanceof float[]) {
                str.append(Arrays.toString((float[]) entry.getValue()));
            } else {
                str.append(entry.getValue());
            }
            str.append(nl);
        }
        return str.toString();
    }
}
