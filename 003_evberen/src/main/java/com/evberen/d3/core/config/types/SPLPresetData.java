/*
 * Holds an SPL preset's name, frequency limits and resolution, and builds its display label from
 * them. The private no-argument state, with limits and resolution all null, is the none preset,
 * labelled "- None -". Otherwise the label joins the name with formatted limits: both limits for
 * broadband, and the lower limit with the resolution for any other resolution.
 */
package com.evberen.d3.core.config.types;

import com.evberen.d3.model.project.spl.resolution.Resolution;

import java.text.NumberFormat;
import java.util.Locale;

public class SPLPresetData
{
    private static final String DEFAULT_NO_PRESET_NAME = "- None -";

    // Number formatting
    private static final ThreadLocal<NumberFormat> integerFormatter =
            new ThreadLocal<>()
            {
                // Each thread gets its own formatter because NumberFormat instances are not
                // thread-safe. The formatter uses the default locale as it stands when a thread
                // first formats.
                @Override
                protected NumberFormat initialValue()
                {
                    return NumberFormat.getIntegerInstance(Locale.getDefault());
                }
            };

    private String name;
    private Double lowerLimit;
    private Double upperLimit;
    private Resolution resolution;

    public static SPLPresetData getDefaultNonePreset()
    {
        return new SPLPresetData();
    }

    private SPLPresetData()
    {

    }

    public SPLPresetData(String name, Double lowerLimit, Double upperLimit, Resolution resolution)
    {
        this();

        this.name = name;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.resolution = resolution;
    }

    private StringBuilder formatLimit(Double limit)
    {
        // If limit is greater than or equal to 1kHz represent in kHz
        StringBuilder limitStringBuilder = new StringBuilder();
        // Values of 1000 and up are divided by 1000 and shown in kHz, so 20000 becomes "20 kHz"
        // and 1250 becomes "1 kHz" after integer rounding. A null limit throws
        // NullPointerException on unboxing.
        if (limit >= 1000)
        {
            limitStringBuilder.append(integerFormatter.get().format(limit / 1000.0)).append(" kHz");
        }
        else
        {
            limitStringBuilder.append(integerFormatter.get().format(limit)).append(" Hz");
        }

        return limitStringBuilder;
    }

    public String getName()
    {
        // The none label is used only when all three fields are null, so the name alone does not
        // matter here. A null resolution with set limits falls to the non-broadband branch.
        if (lowerLimit == null && upperLimit == null && resolution == null)
        {
            return DEFAULT_NO_PRESET_NAME;
        }

        String nameString = "";
        if (resolution == Resolution.BROADBAND)
        {
            // Example: A(L) 20 Hz - 20 kHz
            StringBuilder lowerLimitStringBuilder = formatLimit(lowerLimit);
            StringBuilder upperLimitStringBuilder = formatLimit(upperLimit);

            nameString = String.format("%s %s - %s", name, lowerLimitStringBuilder, upperLimitStringBuilder);
        }
        else
        {
            // Name, lower limit and resolution, e.g. "L 25 Hz (<resolution>)"
            StringBuilder lowerLimitStringBuilder = formatLimit(lowerLimit);

            nameString = String.format("%s %s (%s)", name, lowerLimitStringBuilder, resolution);
        }

        return nameString;
    }

    public Double getLowerLimit()
    {
        return lowerLimit;
    }

    public Double getUpperLimit()
    {
        return upperLimit;
    }

    public Resolution getResolution()
    {
        return resolution;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
