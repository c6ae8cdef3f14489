/*
 * Listens for coverage changes: a zone extended or shrunk for an entity, and an audience height
 * change on a composite, given its old and new values. Every method defaults to a no-op, so
 * implementers override only what they need.
 */
package com.evberen.d3.model.project.coverage.events;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.shell.base.Composite;

public interface CoverageChangedListener
{
    default void handleCoverageExtended(final Coverage.Zone zone, final AbstractEntity entity)
    {
        // nothing to do
    }

    default void handleCoverageShrunk(final Coverage.Zone zone, final AbstractEntity entity)
    {
        // nothing to do
    }

    default void handleAudienceHeightChanged(final Composite<?> c, final double oldValue, final double newValue)
    {
        // nothing to do
    }
}
