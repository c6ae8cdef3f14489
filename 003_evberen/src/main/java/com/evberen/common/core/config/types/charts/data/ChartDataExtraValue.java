package com.evberen.common.core.config.types.charts.data;

/**
 * Extra data a chart series carries on each of its points (for example the filter a filter EQ
 * curve belongs to).
 */
public interface ChartDataExtraValue
{
}
