/*
 * Maps filter EQ parameters to the header group they are shown under, by looking up the parameter
 * behind a FilterEQParam. The table is fixed when the class loads and lists only VX, TMAX and XMAX
 * parameters; every other parameter falls back to GENERAL.
 */
package com.evberen.common.core.components.charts.data.filtereq;

import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;

import java.util.Map;

/**
 * Which group each filter EQ parameter belongs to; parameters not listed are GENERAL.
 */
public final class FilterEQParamGroupMembers
{
    /**
     * Map.ofEntries builds an unmodifiable map and throws during class initialisation if a key is
     * listed twice, so each parameter belongs to exactly one group.
     */
    private static final Map<FilterParameter, FilterEQParamGroup> GROUPS = Map.ofEntries(
            Map.entry(LineaFilterParameter.VX_ACTIVATED, FilterEQParamGroup.VX),
            Map.entry(LineaFilterParameter.VX_THRESHOLD, FilterEQParamGroup.VX),
            Map.entry(LineaFilterParameter.VX_THRESHOLD_VOLTS, FilterEQParamGroup.VX),
            Map.entry(LineaFilterParameter.VX_OVERSHOOT, FilterEQParamGroup.VX),
            Map.entry(LineaFilterParameter.VX_FREQUENCY, FilterEQParamGroup.VX),
            Map.entry(LineaFilterParameter.VX_THRESHOLD_HIGH, FilterEQParamGroup.VX),
            Map.entry(LineaFilterParameter.VX_OVERSHOOT_HIGH, FilterEQParamGroup.VX),
            Map.entry(LineaFilterParameter.TMAX_THRESHOLD, FilterEQParamGroup.TMAX),
            Map.entry(LineaFilterParameter.TMAX_ATTACK, FilterEQParamGroup.TMAX),
            Map.entry(LineaFilterParameter.TMAX_RELEASE, FilterEQParamGroup.TMAX),
            Map.entry(LineaFilterParameter.XMAX_THRESHOLD, FilterEQParamGroup.XMAX),
            Map.entry(LineaFilterParameter.XMAX_FREQUENCY, FilterEQParamGroup.XMAX),
            Map.entry(LineaFilterParameter.XMAX_MIN_FREQUENCY, FilterEQParamGroup.XMAX));

    private FilterEQParamGroupMembers()
    {
    }

    public static FilterEQParamGroup getGroup(final FilterEQParam param)
    {
        // The lookup goes by the underlying FilterParameter, so two FilterEQParam objects for the
        // same parameter always land in the same group.
        return GROUPS.getOrDefault(param.getParameter(), FilterEQParamGroup.GENERAL);
    }
}
