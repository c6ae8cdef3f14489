package com.evberen.d3calc.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one thread of the native pressure calculation. Tasks run one at a time in the order they
 * were submitted, so initialising, using and shutting down the (not thread-safe) calculator never
 * overlap. The thread is a daemon and does not keep the program alive.
 */
public class D3CalcThreadPoolExecutor extends ThreadPoolExecutor {

	private static D3CalcThreadPoolExecutor instance;

	private D3CalcThreadPoolExecutor() {
		// Core and maximum size 1 with an unbounded queue: there is never a second worker, and
		// tasks queue rather than being rejected.
		super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new CalcThreadFactory());
	}

	/**
	 * Synchronized so that concurrent first calls create only one executor.
	 */
	public static synchronized D3CalcThreadPoolExecutor getInstance() {
		if (instance == null) {
			instance = new D3CalcThreadPoolExecutor();
		}
		return instance;
	}

	private static class CalcThreadFactory implements ThreadFactory {

		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable runnable) {
			// Names run d3calc-1, d3calc-2 and so on; a higher number means the worker thread was
			// replaced.
			Thread thread = new Thread(runnable, "d3calc-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	}
}
