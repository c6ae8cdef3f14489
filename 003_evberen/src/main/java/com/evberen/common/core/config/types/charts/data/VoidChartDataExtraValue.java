package com.evberen.common.core.config.types.charts.data;

/**
 * The extra value type of series that carry no extra data; their points hold null.
 */
public final class VoidChartDataExtraValue implements ChartDataExtraValue
{
}
