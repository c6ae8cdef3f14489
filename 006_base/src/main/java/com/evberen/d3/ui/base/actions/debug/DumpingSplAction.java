/*
 * Debug action that toggles SPL data dumping. Each run reads the current flag, stores its negation
 * as the "spl.dataDump" property, and logs the value read back.
 */
package com.evberen.d3.ui.base.actions.debug;

import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpingSplAction extends AbstractD3Action {
    private static final Logger LOGGER = LoggerFactory.getLogger(DumpingSplAction.class);
    @Inject
    private D3AppConfig d3Config;

    public DumpingSplAction() {
        super("dumpingsplaction");
    }

    @Override
    public void configure() {
        super.configure();
    }

    @Override
    public void performAction() {
        boolean splDataDump = d3Config.isSplDataDump();
        // Writing the negation of the value just read makes successive runs alternate between true
        // and false.
        d3Config.setProperty("spl.dataDump", Boolean.toString(!splDataDump));
        // The log reads the flag again from the config, so it shows what the config now reports.
        LOGGER.debug("SPL data dumping set to " + d3Config.isSplDataDump());
    }
}
