/*
 * Raises the sound system's input gain by the headroom that the limiter service reports. If no
 * headroom value is present, nothing changes.
 */
package com.evberen.d3.ui.base.actions.soundpressure;

import com.evberen.d3.core.services.LimiterService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.util.Optional;

import javax.inject.Inject;

public class FindMaxSPLAction extends AbstractD3Action {

    @Inject
    private LimiterService limiterService;

    @Inject
    private SoundSystemService soundSystemService;

    public FindMaxSPLAction() {
        super("findmaxsplaction");
    }

    @Override
    public void performAction() {
        Optional<Double> systemHeadroom = limiterService.getSystemHeadroom();
        if (systemHeadroom.isPresent()) {
            InputSettings inputSettings = soundSystemService.getInputSettings();
            // The headroom is added as it comes: for example, a gain of 2.0 with a headroom of 3.5
            // becomes 5.5. A negative headroom lowers the gain.
            inputSettings.setInputGain(inputSettings.getInputGain() + systemHeadroom.get());
        }
    }

}
