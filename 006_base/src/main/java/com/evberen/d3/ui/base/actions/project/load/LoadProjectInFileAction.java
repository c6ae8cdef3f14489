/*
 * Loads a project from a file path set beforehand with setFileName: performAction skips blank
 * names, checks that the file exists, logs an opening event carrying only the file's name, and
 * passes an open stream to the base class, which loads it later on the FX thread.
 */
package com.evberen.d3.ui.base.actions.project.load;

import com.evberen.common.utils.reporting.countly.CountlyEventName;
import com.evberen.common.utils.reporting.countly.CountlyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action is used to load a project from a predefined file on disk.
 *
 */
public class LoadProjectInFileAction extends AbstractOneshotLoadAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadProjectInFileAction.class);
    private String fileName;

    public LoadProjectInFileAction(String actionId) {
        super(actionId);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void performAction() {
        if (StringUtils.isBlank(fileName)) {
            return;
        }

        LOGGER.info("Loading predefined file '{}'.", fileName);

        try {
            // A relative name resolves against the working directory of the process.
            File file = new File(fileName);
            if (file.exists()) {
                CountlyLogger.logEvent(CountlyEventName.OPENING_PROJECT, "file", file.getName());
                InputStream fileIo = new FileInputStream(file);
                loadProject(fileIo);
            } else {
                LOGGER.error("Requested demo file doesn't exist!!!");
            }
        } catch (final IOException ex) {
            LOGGER.error("Error opening demo project: '" + fileName + "'", ex);
        }
    }
}
