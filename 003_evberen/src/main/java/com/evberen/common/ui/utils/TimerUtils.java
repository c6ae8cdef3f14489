package com.evberen.common.ui.utils;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

/**
 * Timer helper function to schedule some task to be executed after some time or at regular period.
 * All scheduled codes is run safely on the JavaFX app thread. Timers are run as daemon to not interfere
 * with UI app. 
 */
public class TimerUtils {

	/**
	 * One shared daemon timer thread runs every task, so a slow task delays all the others, and
	 * the JVM can exit while tasks are still pending.
	 */
	private static Timer timer = new Timer(true);

	public static void runAfter(long millis, Runnable action) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The Timer thread only hands the action to the FX thread; the action itself never
				// runs on the timer thread.
				Platform.runLater(action);
			}
		}, millis);
	}

	public static void runEvery(long millis, Runnable action) {
		// There is no initial delay, so the first run comes straight away. Fixed-rate scheduling
		// makes up for late runs with bursts. There is no way to cancel the task.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(action);
			}
		}, 0, millis);
	}

}
