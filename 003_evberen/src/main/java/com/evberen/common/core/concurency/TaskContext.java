package com.evberen.common.core.concurency;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/**
 * What the code running inside a {@link BkgTask} may use: progress reporting through the task's
 * progress delegate, and calls on the FX thread through the task's listener. A task started without
 * a listener runs its FX calls through {@link Platform} directly.
 */
public class TaskContext {

    private final BkgTask<?> task;

    public TaskContext(BkgTask<?> task) {
        this.task = task;
    }

    public void publishMessage(String message) {
        task.getProgressDelegate().publishMessage(message);
    }

    public void incrementProgress(double value) {
        task.getProgressDelegate().incrementProgress(value);
    }

    public boolean isCancelRequest() {
        return task.getProgressDelegate().isCancelRequest();
    }

    public void callAsyncOnFxThread(Runnable runnable) {
        TaskListener listener = task.getTaskListener();
        if (listener != null) {
            listener.callAsyncOnFxThread(runnable);
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Waits for the runnable. Without a listener, a failure in it comes back as an
     * ExecutionException holding the cause, and so does an interrupt while waiting.
     */
    public void callSyncOnFxThread(Runnable runnable) throws ExecutionException {
        TaskListener listener = task.getTaskListener();
        if (listener != null) {
            listener.callSyncOnFxThread(runnable);
        } else {
            runOnFxThread(new FutureTask<Void>(runnable, null));
        }
    }

    /**
     * Unlike the Runnable form, this throws nothing checked. Without a listener, a failure or an
     * interrupt while waiting is rethrown as an IllegalStateException holding the cause.
     */
    public <T> T callSyncOnFxThread(Callable<T> callable) {
        TaskListener listener = task.getTaskListener();
        if (listener != null) {
            return listener.callSyncOnFxThread(callable);
        }
        try {
            return runOnFxThread(new FutureTask<>(callable));
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private static <T> T runOnFxThread(FutureTask<T> future) throws ExecutionException {
        // Already on the FX thread: waiting for a queued call would never return.
        if (Platform.isFxApplicationThread()) {
            future.run();
        } else {
            Platform.runLater(future);
        }
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restore the interrupt flag, which was cleared when the exception was thrown, so code
            // further up still sees it.
            Thread.currentThread().interrupt();
            throw new ExecutionException("Interrupted while waiting for the FX thread", e);
        }
    }

}
