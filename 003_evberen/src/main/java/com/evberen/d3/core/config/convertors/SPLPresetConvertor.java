/*
 * Parses a pipe-separated preset text holding a name, a lower limit, an upper limit and a
 * resolution into SPLPresetData, as an OWNER config converter. Null or blank input yields the
 * default none preset rather than null.
 */
package com.evberen.d3.core.config.convertors;

import com.evberen.d3.core.config.types.SPLPresetData;
import com.evberen.d3.model.project.spl.resolution.Resolution;

import java.lang.reflect.Method;

import org.aeonbits.owner.Converter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPLPresetConvertor implements Converter<SPLPresetData>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SPLPresetConvertor.class);

    @Override
    public SPLPresetData convert(Method method, String input)
    {
        LOGGER.trace(String.format("Processing SPL Preset data: %s", input));

        if (StringUtils.isNotBlank(input))
        {
            // For example, "A(L)|20|20000|BROADBAND" splits into four fields by position. The
            // resolution field must match a Resolution constant name exactly.
            String[] inputString = input.split("\\|");

            String name = inputString[0];
            Double lowerLimit = Double.valueOf(inputString[1]);
            Double upperLimit = Double.valueOf(inputString[2]);
            Resolution resolution = Resolution.valueOf(inputString[3]);

            return new SPLPresetData(name, lowerLimit, upperLimit, resolution);
        }
        else
        {
            // We have no data so return the default none preset
            return SPLPresetData.getDefaultNonePreset();
        }
    }
}
