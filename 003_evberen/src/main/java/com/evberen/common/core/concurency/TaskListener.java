package com.evberen.common.core.concurency;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Watches a running {@link BkgTask} and runs code on the FX thread for it.
 */
public interface TaskListener {

    /**
     * Runs the runnable on the FX thread without waiting for it.
     */
    void callAsyncOnFxThread(Runnable runnable);

    /**
     * Runs the runnable on the FX thread and waits for it; a failure there is rethrown wrapped.
     */
    void callSyncOnFxThread(Runnable runnable) throws ExecutionException;

    <T> T callSyncOnFxThread(Callable<T> callable);

}
