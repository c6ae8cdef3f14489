/*
 * Loads a project bundled as a classpath resource: setSource stores the class used to resolve the
 * resource and the resource path, and performAction logs an opening event, opens that resource as
 * a stream and hands it to the queued load of the base class.
 */
package com.evberen.d3.ui.base.actions.project.load;

import com.evberen.common.utils.reporting.countly.CountlyEventName;
import com.evberen.common.utils.reporting.countly.CountlyLogger;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action is used to load a project which is available from within the
 * application classpath.
 *
 */
public class LoadProjectInClasspathAction extends AbstractOneshotLoadAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadProjectInClasspathAction.class);
    private Class<?> rootClass;
    private String streamPath;

    public LoadProjectInClasspathAction(String actionId) {
        super(actionId);
    }

    public Class<?> getRootClass() {
        return rootClass;
    }

    public String getStreamPath() {
        return streamPath;
    }

    public void setSource(Class<?> rootClass, String streamPath) {
        this.rootClass = rootClass;
        this.streamPath = streamPath;
    }

    @Override
    public void performAction() {
        // Nothing happens until setSource has supplied both a non-blank path and a class.
        if (StringUtils.isBlank(streamPath) || rootClass == null) {
            return;
        }

        CountlyLogger.logEvent(CountlyEventName.OPENING_PROJECT, "file", streamPath);

        try {
            // Class.getResourceAsStream resolves a relative path against the class's package and a
            // path with a leading slash against the classpath root.
            InputStream inputStream = getRootClass().getResourceAsStream(getStreamPath());
            loadProject(inputStream);
        } catch (final Exception ex) {
            LOGGER.error("Error opening classpath project from '" + getStreamPath() + "' and class '" + getRootClass()
                    + "'!!!", ex);
        }
    }
}
