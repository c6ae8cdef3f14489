package com.evberen.common.core.services.charts.filtereq;

import com.evberen.common.model.filters.base.FilterSet;

import java.util.List;

/**
 * Computes the curves of a filter EQ chart into its chart model.
 */
public interface FilterEQChartService
{
    /**
     * Replaces the chart model's curves with the response of each filter of the set and their
     * total, and returns the names of the curves (the total last).
     *
     * @param useMatlab true to have the acoustic core compute the curves
     */
    List<String> computeTransferFunctions(FilterSet filterSet, boolean useMatlab);
}
