/*
 * Converts a RangeOptions to a pipe-separated text of five fields and back, for use as an OWNER
 * config converter. getConfigString writes the axis key name, the auto-range flag, the lower
 * bound, the upper bound and the tick unit in that order, and convert reads them back by position,
 * so the two methods must change together.
 */
package com.evberen.d3.core.config.convertors;

import com.evberen.common.core.config.types.charts.AxisKey;
import com.evberen.common.core.config.types.charts.RangeOptions;

import java.lang.reflect.Method;

import org.aeonbits.owner.Converter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows for conversion of RangeOptions to or from a String.
 */
public class RangeOptionsConvertor implements Converter<RangeOptions>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RangeOptionsConvertor.class);

    public static String getConfigString(RangeOptions rangeOptions)
    {
        return rangeOptions.getAxisKey().name() + "|" +
            rangeOptions.isAutoRange() + "|" +
            rangeOptions.getLowerBound() + "|" +
            rangeOptions.getUpperBound() + "|" +
            rangeOptions.getTickUnit();
    }

    @Override
    public RangeOptions convert(Method method, String input)
    {
        LOGGER.trace(String.format("Processing RangeOptions data: %s", input));

        if (StringUtils.isNotBlank(input))
        {
            // The pipe is escaped because split takes a regex. For example, "X|true|0.0|10.0|1.0"
            // gives five parts. Fewer than five parts throws an index exception, and a non-numeric
            // bound throws NumberFormatException.
            String[] inputString = input.split("\\|");

            AxisKey axisKey = AxisKey.valueOf(inputString[0]);
            boolean autoRange = Boolean.valueOf(inputString[1]);
            Double lowerBound = Double.valueOf(inputString[2]);
            Double upperBound = Double.valueOf(inputString[3]);
            Double tickUnit = Double.valueOf(inputString[4]);

            return new RangeOptions(axisKey, autoRange, lowerBound, upperBound, tickUnit);
        }
        else
        {
            // We have no data so return nothing
            return null;
        }
    }
}
