/*
 * Debug action that toggles speaker debugging. Each run reads the current flag, stores its
 * negation as the "speakers.debug" property, and logs the value read back.
 */
package com.evberen.d3.ui.base.actions.debug;

import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeakerDebugAction extends AbstractD3Action {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpeakerDebugAction.class);
    @Inject
    private D3AppConfig d3Config;

    public SpeakerDebugAction() {
        super("speakerdebugaction");
    }

    @Override
    public void configure() {
        super.configure();
    }

    @Override
    public void performAction() {
        boolean speakerDebug = d3Config.isSpeakerDebug();
        // Writing the negation of the value just read makes successive runs alternate between true
        // and false.
        d3Config.setProperty("speakers.debug", Boolean.toString(!speakerDebug));
        // The log reads the flag again from the config, so it shows what the config now reports.
        LOGGER.debug("Speaker debug set to " + d3Config.isSpeakerDebug());
    }
}
