/*
 * Gives model updaters a way to run work off the calling thread through the injected task service.
 * runAsync wraps a Callable in a BkgTask named by processId and hands it to the service. The
 * task's call() catches every Exception, logs it and returns null, so callbacks must expect a null
 * result after a failure.
 */
package com.evberen.d3.core.updater.base;

import com.evberen.common.core.concurency.BkgTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractModelUpdater implements ModelUpdater {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractModelUpdater.class);

    /**
     * Field-injected, so the field stays null until injection has happened, and runAsync needs an
     * injected instance.
     */
    @Inject
    private ModelUpdaterTaskService taskService;

    protected ModelUpdaterTaskService getTaskService() {
        return taskService;
    }

    public <T> void runAsync(String processId, Callable<T> callable, ResultCallback<T> resultCallback) {
        var asyncTask = new BkgTask<T>(processId) {

            @Override
            protected void succeeded() {
                super.succeeded();
                // The callback runs after the superclass success handling and receives the value
                // that call() returned, which may be null.
                resultCallback.processResult(this.getValue());
            }

            @Override
            protected T call() {
                T result = null;
                try {
                    result = callable.call();
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Logged separately from other failures; the task returns null instead of failing.
                    LOGGER.error("Async call failed with ArrayIndexOutOfBoundsException", e);
                } catch (Exception e) {
                    LOGGER.error("Async call failed", e);
                }
                return result;
            }
        };
        // Submitting only hands the task over; runAsync returns without waiting for the result.
        taskService.executeTask(asyncTask);
    }
}
