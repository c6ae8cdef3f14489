/*
 * Opens the configured release notes file in the system browser through AWT Desktop, and stays
 * enabled whether or not a project is open. If the platform cannot browse, nothing happens; an I/O
 * failure is logged and not shown to the user.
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

/**
 * The action is responsible with opening the release notes page.
 */
public class OpenReleaseNotes extends AbstractD3Action {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenReleaseNotes.class);

    /**
     * The application configuration.
     */
    @Inject
    private D3AppConfig appConfig;

    /**
     * Create the action.
     */
    public OpenReleaseNotes() {
        super("openReleaseNotesAction");
    }

    @Override
    public void configure() {
        super.configure();
        /* action is always available */
        setDisabled(false);

        /* action is not dependent on an opened project */
        setProjectDependentAction(false);
    }

    @Override
    public void performAction() {
        // Both checks come first because Desktop calls throw on platforms that lack desktop or
        // browse support.
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                String filePath = appConfig.getReleaseNotesPath();
                try {
                    // A relative path is resolved against the working directory and made canonical
                    // before being turned into a file URI.
                    File file = new File(new File(filePath).getCanonicalPath());
                    desktop.browse(file.toURI());
                } catch (IOException e) {
                    // Covers failures of both the canonical path resolution and the browse call.
                    LOGGER.error("Error opening release notes at location " + filePath, e);
                }
            }
        }
    }
}
