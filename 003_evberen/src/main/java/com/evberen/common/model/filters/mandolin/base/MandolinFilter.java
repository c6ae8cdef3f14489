package com.evberen.common.model.filters.mandolin.base;

import com.evberen.common.model.filters.base.Filter;

/**
 * Base for filters whose type is a MandolinFilterType; the constructor accepts no other type, so a
 * Mandolin filter cannot carry a Linea type.
 */
public abstract class MandolinFilter extends Filter {

    /**
     * @param filterType The type of filter to create.
     */
    public MandolinFilter(final long id, final MandolinFilterType filterType) {
        super(id, filterType);
    }
}
