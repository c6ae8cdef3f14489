package com.evberen.d3.ui.base.services.slice;

import com.evberen.common.utils.taskprogress.ProgressDelegate;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Monotone progress feed for a stage that has no internal measure of its advance.
 *
 * <p>Every tick closes a fixed fraction of the remaining distance to the stage's budget: fast at
 * the start, slowing as it nears the budget, never reaching it. The last increment, landing
 * exactly at the budget, is reported only at {@link #close()}.
 */
final class CreepingProgress implements AutoCloseable {

    static final long DEFAULT_PERIOD_MS = 250;
    static final double DEFAULT_RATE = 0.04;

    private final ProgressDelegate target;
    private final double budget;
    private final double rate;
    private final ScheduledExecutorService ticker;

    private double reported;
    private boolean closed;

    private CreepingProgress(ProgressDelegate target, double budget, double rate) {
        this.target = target;
        this.budget = budget;
        this.rate = rate;
        // Daemon thread so a ticker left running does not keep the JVM alive.
        this.ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "progress-creep");
            t.setDaemon(true);
            return t;
        });
    }

    static CreepingProgress start(ProgressDelegate target, double budget) {
        return start(target, budget, DEFAULT_PERIOD_MS, DEFAULT_RATE);
    }

    static CreepingProgress start(ProgressDelegate target, double budget, long periodMs,
            double rate) {
        CreepingProgress creep = new CreepingProgress(target, budget, rate);
        creep.ticker.scheduleAtFixedRate(creep::tick, periodMs, periodMs, TimeUnit.MILLISECONDS);
        return creep;
    }

    private synchronized void tick() {
        if (closed) {
            return;
        }
        // Each step is rate times the gap left: with budget 0.5 and rate 0.04 the first tick adds
        // 0.02, the next 0.0192, so the total approaches but never reaches the budget.
        double step = (budget - reported) * rate;
        reported += step;
        target.incrementProgress(step);
    }

    /** The amount reported so far. */
    synchronized double reported() {
        return reported;
    }

    @Override
    public void close() {
        // Stopping the ticker first, outside the lock, keeps new ticks from starting; a tick
        // already running is serialised by the lock and then sees closed.
        ticker.shutdownNow();
        synchronized (this) {
            // A second close reports nothing, so the budget is added only once in total.
            if (closed) {
                return;
            }
            closed = true;
            // Report the remainder so the total lands exactly at the budget.
            double rest = budget - reported;
            reported = budget;
            // Skipped when nothing remains, so a zero or negative budget never sends a
            // non-positive step.
            if (rest > 0) {
                target.incrementProgress(rest);
            }
        }
    }
}
