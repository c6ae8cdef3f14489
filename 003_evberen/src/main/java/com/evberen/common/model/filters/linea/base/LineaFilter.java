/*
 * Base for Linea filters that keeps a hidden flag in the inherited parameter store under HIDDEN.
 */
package com.evberen.common.model.filters.linea.base;

import com.evberen.common.model.filters.base.Filter;

public abstract class LineaFilter extends Filter {
    public LineaFilter(long id, LineaFilterType type) {
        super(id, type);
    }

    public void setHidden(boolean hidden) {
        setValue(LineaFilterParameter.HIDDEN, hidden);
    }

    public boolean isHidden() {
        return (boolean)getValue(LineaFilterParameter.HIDDEN);
    }

    public static boolean isHiddenFilter(Filter filter) {
        // hasValue is checked before isHidden, so the boolean cast runs only when a HIDDEN value
        // is stored; any other Filter type gives false.
        return filter instanceof LineaFilter lineaFilter &&
                lineaFilter.hasValue(LineaFilterParameter.HIDDEN) &&
                lineaFilter.isHidden();
    }
}
