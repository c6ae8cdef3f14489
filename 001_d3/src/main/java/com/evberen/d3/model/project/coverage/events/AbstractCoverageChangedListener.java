/*
 * Implements every coverage callback of CoverageChangedListener with an empty body, so a subclass
 * overrides only the events it cares about and inherits no-ops for the rest.
 */
package com.evberen.d3.model.project.coverage.events;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.shell.base.Composite;

public class AbstractCoverageChangedListener implements CoverageChangedListener
{
    @Override
    public void handleCoverageExtended(final Coverage.Zone zone, final AbstractEntity entity)
    {
        // nothing to do
    }

    @Override
    public void handleCoverageShrunk(final Coverage.Zone zone, final AbstractEntity entity)
    {
        // nothing to do
    }

    @Override
    public void handleAudienceHeightChanged(final Composite<?> c, final double oldValue, final double newValue)
    {
        // nothing to do
    }

}
