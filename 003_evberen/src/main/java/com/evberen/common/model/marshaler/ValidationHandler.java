/*
 * Logs each JAXB validation event and then tells JAXB to proceed. The message goes out at warn
 * level, while the severity, linked exception and locator position go out at debug level.
 */
package com.evberen.common.model.marshaler;

import jakarta.xml.bind.ValidationEvent;
import jakarta.xml.bind.ValidationEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationHandler implements  ValidationEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationHandler.class);

    public boolean handleEvent(ValidationEvent event) {
        LOGGER.warn("XML file validation output:");
        LOGGER.warn(event.getMessage());
        LOGGER.debug("SEVERITY:  " + event.getSeverity());
        LOGGER.debug("LINKED EXCEPTION:  " + event.getLinkedException());
        LOGGER.debug("LOCATOR");
        LOGGER.debug("    LINE NUMBER:  " + event.getLocator().getLineNumber());
        LOGGER.debug("    COLUMN NUMBER:  " + event.getLocator().getColumnNumber());
        LOGGER.debug("    OFFSET:  " + event.getLocator().getOffset());
        LOGGER.debug("    OBJECT:  " + event.getLocator().getObject());
        LOGGER.debug("    NODE:  " + event.getLocator().getNode());
        LOGGER.debug("    URL:  " + event.getLocator().getURL());
        LOGGER.warn("marshall/unmarshall continues...");
        // Returning true asks JAXB to continue past this event instead of aborting the marshal or
        // unmarshal.
        return true;
    }
}
