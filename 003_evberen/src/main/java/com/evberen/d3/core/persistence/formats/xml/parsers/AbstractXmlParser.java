package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.evberen.common.core.concurency.TaskContext;

/**
 * Base class for XML parsers holding the task context used for progress
 * reporting.
 */
public abstract class AbstractXmlParser {

    /**
     * Null until setContext is called; subclasses that report progress dereference it without
     * checking.
     */
    private TaskContext context;

    public TaskContext getContext() {
	return context;
    }

    public void setContext(TaskContext context) {
	this.context = context;
    }

}
