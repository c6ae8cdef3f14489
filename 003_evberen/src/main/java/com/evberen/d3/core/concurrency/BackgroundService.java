package com.evberen.d3.core.concurrency;

import com.evberen.common.core.concurency.TaskContext;

/**
 * A service whose work runs in a background task and reports progress and messages to it. The
 * context is set before each run.
 */
public interface BackgroundService {

	/**
	 * Called before each run, so the work reports to the current task's context.
	 */
	void setTaskContext(TaskContext context);
}
