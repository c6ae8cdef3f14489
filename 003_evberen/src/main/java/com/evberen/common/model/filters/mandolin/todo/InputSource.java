/*
 * Binds a LineaFilter to the INPUT_SOURCE type and adds no parameters or accessors.
 */
package com.evberen.common.model.filters.mandolin.todo;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

public class InputSource extends LineaFilter {

    public InputSource(final long id) {
        super(id, LineaFilterType.INPUT_SOURCE);
    }
}
