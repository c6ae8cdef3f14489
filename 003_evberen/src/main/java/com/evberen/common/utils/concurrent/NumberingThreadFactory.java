package com.evberen.common.utils.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads with a prefix and a running number, e.g. "SPL worker-1", "SPL worker-2".
 * The threads are daemons, so idle pool threads do not keep the program alive.
 */
public class NumberingThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger counter = new AtomicInteger();

    public NumberingThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Numbers start at 1 and are unique across threads. The prefix carries any separator: "SPL
        // worker-" gives "SPL worker-1".
        Thread thread = new Thread(runnable, prefix + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }

}
