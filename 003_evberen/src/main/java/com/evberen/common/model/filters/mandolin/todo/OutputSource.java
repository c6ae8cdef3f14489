/*
 * Binds a LineaFilter to the OUTPUT_SOURCE type and adds no parameters or accessors.
 */
package com.evberen.common.model.filters.mandolin.todo;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class OutputSource extends LineaFilter {

    public OutputSource(final long id) {
        super(id, LineaFilterType.OUTPUT_SOURCE);
    }

}
