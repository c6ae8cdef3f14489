package com.evberen.common.model.filters.linea;

import com.evberen.common.model.filters.linea.base.LineaFilter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;

/**
 * A output source filter model class.
 * The filter represents the source within the line.
 *
 */
public class OutputSource extends LineaFilter {

    /**
     * Instantiates a new Output source.
     *
     * @param id the id
     */
    public OutputSource(long id) {
        // The type is fixed to OUTPUT_SOURCE at construction.
        super(id, LineaFilterType.OUTPUT_SOURCE);
    }

    /**
     * Sets source.
     *
     * @param source the source
     */
    public void setSource(int source) {
        setValue(LineaFilterParameter.SOURCE, source);
    }

    /**
     * Gets source.
     *
     * @return the source
     */
    public int getSource() {
        // The cast unboxes an Integer, so a null or non-Integer value stored under SOURCE throws
        // here.
        return (int) getValue(LineaFilterParameter.SOURCE);
    }
}
