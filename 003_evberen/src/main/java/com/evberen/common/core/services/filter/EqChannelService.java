package com.evberen.common.core.services.filter;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.spl.FreqVector;

import org.ojalgo.matrix.store.ElementsSupplier;
import org.ojalgo.scalar.ComplexNumber;

/**
 * Computes the complex frequency response of an EQ channel, i.e. of a filter set.
 */
public interface EqChannelService
{
    /**
     * The response of the filter set at each frequency of the vector, as a 1 x F row.
     */
    ElementsSupplier<ComplexNumber> calculateEQChannel(FilterSet filterSet, FreqVector freqVector);
}
