package com.evberen.common.core.concurency;

import com.evberen.common.utils.taskprogress.NullProgressDelegate;
import com.evberen.common.utils.taskprogress.ProgressDelegate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A background task of a category (one running task per category is managed). It reports progress
 * through its progress delegate, which it starts when it runs and finishes when it ends, and keeps
 * named parameters that the caller adds before it starts.
 */
public abstract class BkgTask<T> extends Task<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BkgTask.class);

    private final String category;
    /**
     * ConcurrentHashMap rejects null values, which is why addParam removes the entry on null.
     */
    private final Map<String, Object> params = new ConcurrentHashMap<>();
    private final TaskContext context = new TaskContext(this);

    /**
     * Never null, because the setter replaces null with a NullProgressDelegate, so the lifecycle
     * hooks call it without checks.
     */
    private volatile ProgressDelegate progressDelegate = new NullProgressDelegate();
    /**
     * May be null; it is set from any thread, hence volatile.
     */
    private volatile TaskListener taskListener;

    protected BkgTask(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public TaskContext getContext() {
        return context;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setProgressDelegate(ProgressDelegate progressDelegate) {
        this.progressDelegate = progressDelegate != null ? progressDelegate : new NullProgressDelegate();
    }

    public TaskListener getTaskListener() {
        return taskListener;
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * Stores a named parameter (a null value removes it).
     */
    public void addParam(String name, Object value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    public Object getParam(String name) {
        return params.get(name);
    }

    @Override
    protected void running() {
        // Task calls its state hooks on the FX thread, so the delegate is started there.
        super.running();
        progressDelegate.taskStarted();
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        progressDelegate.taskFinished();
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        progressDelegate.taskFinished();
    }

    @Override
    protected void failed() {
        super.failed();
        // Finished before onFailed, so progress ends even if a subclass handler throws.
        progressDelegate.taskFinished();
        onFailed(getException());
    }

    /**
     * Called on the FX thread when call() threw; logs the failure unless a subclass handles it.
     */
    protected void onFailed(Throwable exception) {
        // With one placeholder, SLF4J takes the trailing exception as the throwable and logs its
        // stack trace.
        LOGGER.error("Background task '{}' failed.", category, exception);
    }

}
