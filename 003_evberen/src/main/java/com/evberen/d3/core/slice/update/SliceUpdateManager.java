package com.evberen.d3.core.slice.update;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central update manager for the slice view.
 * <p>
 * Two update types:
 * <ul>
 *   <li><b>Debounced updates</b> — async work is scheduled on a background
 *       thread after {@link #DEBOUNCE_MS} of inactivity.</li>
 *   <li><b>Continuous operations</b> — all async work is deferred until the
 *       operation completes.</li>
 * </ul>
 * Also manages the AnimationTimer that invokes the render callback at most once per frame.
 */
@Singleton
public class SliceUpdateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SliceUpdateManager.class);

    /** Delay before pending async work executes after the last debounced change. */
    static final long DEBOUNCE_MS = 150;

    /**
     * Set by any thread and cleared by the frame handler with compareAndSet, so requests raised
     * while a render runs survive to the next frame.
     */
    private final AtomicBoolean updateRequested = new AtomicBoolean(false);
    private volatile Runnable renderCallback;

    /** Single background thread for all async computation. */
    private final ScheduledExecutorService executor;

    /** Scheduled work items, keyed by name for coalescing / cancellation. */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> pendingWork = new ConcurrentHashMap<>();

    /** Deferred work items queued during a continuous operation (drag). */
    private final ConcurrentHashMap<String, Runnable> deferredWork = new ConcurrentHashMap<>();
    /**
     * Not volatile and unsynchronised; begin, end and queue calls are expected on one thread, or a
     * queued item may see a stale flag.
     */
    private boolean dragInProgress;

    private AnimationTimer animationTimer;
    private volatile boolean running;

    @Inject
    public SliceUpdateManager() {
        // One daemon thread runs every task in schedule order and never keeps the JVM alive at
        // exit.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SliceUpdateManager-async");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Requests an update on the next animation frame.
     * Multiple calls per frame are coalesced into a single render.
     * Safe to call from any thread.
     */
    public void requestUpdate() {
        updateRequested.set(true);
    }

    /**
     * Sets the render callback invoked on the FX thread at most once per frame
     * when an update has been requested.
     */
    public void setRenderCallback(Runnable callback) {
        this.renderCallback = callback;
    }

    /**
     * Queues an async work item.
     * <p>
     * During a continuous operation (drag): the work is deferred until
     * {@link #endContinuousOperation()} is called.
     * <p>
     * Otherwise: the work is scheduled after {@link #DEBOUNCE_MS} of inactivity
     * (i.e. if called again before the timer fires, the old task is cancelled
     * and a new timer starts).
     *
     * @param key      unique name for this work item (used for coalescing)
     * @param work     the computation to execute on the background thread
     */
    public void queueAsyncWork(String key, Runnable work) {
        if (dragInProgress) {
            // A later item with the same key replaces the earlier one, so only the last work per
            // key runs after the drag.
            deferredWork.put(key, work);
            return;
        }
        scheduleWork(key, work);
    }

    /**
     * Enters continuous operation mode — typically called on drag start.
     * All async work is deferred until {@link #endContinuousOperation()}.
     */
    public void beginContinuousOperation() {
        dragInProgress = true;
    }

    /**
     * Exits continuous operation mode — typically called on drag end.
     * Schedules all deferred work.
     */
    public void endContinuousOperation() {
        // Guarded so a stray end without a begin does not reschedule anything.
        if (dragInProgress) {
            dragInProgress = false;
            processDeferredWork();
        }
    }

    /**
     * Starts the update timer.
     */
    public void start() {
        // Repeated start calls must not create a second timer, which would render twice per frame.
        if (running) {
            return;
        }
        running = true;
        animationTimer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // Clears the flag before the callback runs; an exception in the callback is logged
                // and the request is not retried.
                if (updateRequested.compareAndSet(true, false)) {
                    Runnable cb = renderCallback;
                    if (cb != null) {
                        try {
                            cb.run();
                        } catch (Exception e) {
                            LOGGER.error("Render callback error", e);
                        }
                    }
                }
            }
        };
        animationTimer.start();
    }

    /**
     * Stops the update timer and cancels any pending async work.
     */
    public void stop() {
        running = false;
        if (animationTimer != null) {
            animationTimer.stop();
            // Nulled so a later start builds a fresh timer.
            animationTimer = null;
        }
        cancelPendingWork();
    }

    /**
     * Releases all resources (timer + executor).
     */
    public void shutdown() {
        stop();
        // Interrupts a task that is already running; after this the executor accepts no more work
        // and the manager cannot be restarted.
        executor.shutdownNow();
    }

    /**
     * Returns true if an update is pending (not yet rendered).
     */
    boolean isUpdateRequested() {
        return updateRequested.get();
    }

    /**
     * Returns pending work items.
     */
    Map<String, ScheduledFuture<?>> getPendingWork() {
        return pendingWork;
    }

    /**
     * Returns deferred work items.
     */
    Map<String, Runnable> getDeferredWork() {
        return deferredWork;
    }

    // ---- internal ----

    private void scheduleWork(String key, Runnable work) {
        // Cancel any pending (not yet started) task with the same key
        ScheduledFuture<?> existing = pendingWork.remove(key);
        if (existing != null) {
            // A task already running finishes; only one still waiting is dropped, so the newest
            // call always gets the full delay.
            existing.cancel(false); // false = don't interrupt running tasks
        }

        ScheduledFuture<?> future = executor.schedule(() -> {
            // Removes its own entry first, so a map entry means "scheduled, not yet started".
            pendingWork.remove(key);
            try {
                work.run();
            } catch (Exception e) {
                LOGGER.error("Async work '{}' failed", key, e);
            }
        }, DEBOUNCE_MS, TimeUnit.MILLISECONDS);

        // Put after scheduling; with a 150 ms delay the task cannot normally start first and
        // remove itself before this runs.
        pendingWork.put(key, future);
    }

    private void processDeferredWork() {
        // Collect all deferred items and schedule them
        Map<String, Runnable> snapshot = new ConcurrentHashMap<>(deferredWork);
        deferredWork.clear();
        for (Map.Entry<String, Runnable> entry : snapshot.entrySet()) {
            scheduleWork(entry.getKey(), entry.getValue());
        }
    }

    private void cancelPendingWork() {
        for (ScheduledFuture<?> future : pendingWork.values()) {
            // Running tasks are not interrupted; they may complete after stop.
            future.cancel(false);
        }
        pendingWork.clear();
        deferredWork.clear();
    }
}
