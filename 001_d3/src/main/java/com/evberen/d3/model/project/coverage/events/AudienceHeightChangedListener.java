/*
 * Callbacks for changes to audience height settings: the uniform flag (with whether to emit an
 * event), the uniform height type, and a custom height's old and new values.
 */
package com.evberen.d3.model.project.coverage.events;

import com.evberen.d3.model.project.coverage.AudienceHeightSettings;

public interface AudienceHeightChangedListener
{

    void handleUniformChanged(boolean value, boolean emitEvent);

    void handleUniformTypeChanged(AudienceHeightSettings.AudienceHeightType value);

    void handleCustomHeightChanged(double oldValue, double newValue);
}
