/*
 * Help-menu action that opens the getting-started guide, whose path comes from the injected
 * config, in the desktop's default browser. configure keeps it enabled without an open project.
 * performAction does nothing if the desktop or BROWSE is unsupported, and logs any IOException.
 */
package com.evberen.d3.ui.base.actions.helpmenu;

import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenGettingStartedGuide extends AbstractD3Action {

	private static final Logger LOGGER = LoggerFactory.getLogger(OpenGettingStartedGuide.class);
	
	@Inject
	private D3AppConfig appConfig;

	public OpenGettingStartedGuide() {
		super("openGettingStartedGuideAction");	
	}

	@Override
	public void configure() {
		super.configure();
		setDisabled(false);
		setProjectDependentAction(false);
	}

	@Override
	public void performAction() {
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				String filePath = appConfig.getGettingStartedGuidePath();
				try{
					// Canonicalising resolves a relative configured path against the working
					// directory, so toURI gets an absolute file.
					File file = new File(new File(filePath).getCanonicalPath());
					desktop.browse(file.toURI());
				} catch (IOException e) {
					LOGGER.error("Error opening Getting Started Guide at location " + filePath, e);
				}
			}
		}
	}

}
