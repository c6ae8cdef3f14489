package com.evberen.d3.core.updater.parameters;

import com.evberen.d3.core.services.LimiterService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.updater.base.AbstractModelUpdater;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updater for the headroom available in a system.
 */
public class HeadroomUpdater extends AbstractModelUpdater {
	private static final Logger LOGGER = LoggerFactory.getLogger(HeadroomUpdater.class);

	/**
	 * How long (ms) to wait after the most recent change before actually
	 * re-running the headroom computation, so that a quick series of changes
	 * results in a single recompute.
	 */
	private static final long HEADROOM_RECOMPUTE_DEBOUNCE_MS = 300;
	
	@Inject private LimiterService limiterService;
	@Inject private SoundSystemService soundSystemService;

	// Cache of the headroom of each speaker-setup at 0dB of inputGain and speaker-gain
	// We cache this so gain changes don't require a full recompute
	private final Map<SpeakerSetup, double[]> headroomAt0;

	/**
	 * Guarded by its own monitor, since the debounce thread, the JavaFX thread and event handlers
	 * all touch it. Holds at most one pending recompute per setup.
	 */
	private final Map<SpeakerSetup, ScheduledFuture<?>> pendingRecomputes = new HashMap<>();
	/**
	 * A single thread keeps scheduled recomputes in order. The thread is a daemon so it never
	 * keeps the JVM alive at shutdown.
	 */
	private final ScheduledExecutorService debounceExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "headroom-recompute-debounce");
		t.setDaemon(true);
		return t;
	});
	
	public HeadroomUpdater() {
		headroomAt0 = new HashMap<>();
	}
	
	@Override
	public void handleSpeakerSetupChangedEvent(SpeakerSetup setup, String property, PropertyChangedArgs args) {	
		switch (property) {
		// These events change the filtering itself, so the cached 0dB headroom is recomputed at
		// once rather than debounced.
		case "tfReady":
		case "initialised":
		case "refreshHeadroom":
			computeHeadroomAt0Gain(setup);
			break;
		// A gain-only change reuses the cached 0dB headroom and just shifts it, which avoids a
		// limiter run.
		case "inputGain":
			updateSpeakerSetupHeadroom(setup);
			break;
		case "inputFilterSet":
			// Defer the expensive recompute: see HEADROOM_RECOMPUTE_DEBOUNCE_MS.
			scheduleHeadroomRecompute(setup);
			break;
		default:
			break;
		}
	}

	/**
	 * Schedules computeHeadroomAt0Gain() for `setup` after HEADROOM_RECOMPUTE_DEBOUNCE_MS
	 * of quiet time. Any still-pending recompute for that setup is cancelled, so
	 * a continuous stream of changes collapses to a single recompute after the
	 * stream goes idle.
	 */
	private void scheduleHeadroomRecompute(SpeakerSetup setup) {
		synchronized (pendingRecomputes) {
			// Cancelling with false lets a task already running finish. It then only removes its
			// own entry and posts its work to the FX queue.
			ScheduledFuture<?> pending = pendingRecomputes.remove(setup);
			if (pending != null) {
				pending.cancel(false);
			}
			pendingRecomputes.put(setup, debounceExecutor.schedule(() -> {
				// Removing the entry before running means a change arriving during the recompute
				// schedules a fresh one instead of being dropped.
				synchronized (pendingRecomputes) {
					pendingRecomputes.remove(setup);
				}
				// Run the recompute on the JavaFX thread.
				Platform.runLater(() -> {
					try {
						computeHeadroomAt0Gain(setup);
					} catch (RuntimeException e) {
						// Failures are logged instead of thrown, because an exception escaping
						// runLater would be lost on the FX thread.
						LOGGER.error("Debounced headroom recompute failed for setup '{}'", setup.getName(), e);
					}
				});
			}, HEADROOM_RECOMPUTE_DEBOUNCE_MS, TimeUnit.MILLISECONDS));
		}
	}

	@Override
	public void handleSpeakerChangedEvent(AbstractSpeaker speaker, String property) {
		switch (property) {
		case "gain": {
			SpeakerSetup setup = soundSystemService.findSpeakerSetup(speaker);
			// A speaker outside any setup has no headroom to refresh.
			if (setup != null) {
				// Debounced like inputFilterSet above.
				scheduleHeadroomRecompute(setup);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void handleInputSettingsChangedEvent(InputSettings inputSettings, String property) {
		switch (property) {
		// The spectrum type shapes the 0dB result of every setup, so all of them are recomputed
		// synchronously.
		case "spectrumType": { // The headroom at 0dB inputGain must be recomputed for every setup
			List<SpeakerSetup> setupList = soundSystemService.getSoundSystem().getSpeakerSetups();
			for (SpeakerSetup setup : setupList) {
				computeHeadroomAt0Gain(setup);
			}
			break;
		}
		case "inputGain": {
			List<SpeakerSetup> setupList = soundSystemService.getSoundSystem().getSpeakerSetups();
			for (SpeakerSetup setup : setupList) {
				updateSpeakerSetupHeadroom(setup);
			}
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void handleSpeakerSetupRemovedEvent(SpeakerSetup speakerSetup) {
		// Drops the cache entry and any pending recompute so a removed setup is not recomputed
		// later.
		headroomAt0.remove(speakerSetup);
		synchronized (pendingRecomputes) {
			ScheduledFuture<?> pending = pendingRecomputes.remove(speakerSetup);
			if (pending != null) {
				pending.cancel(false);
			}
		}
	}
	
	/**
	 * Computes the headroom of the specified speaker-setup and stores the result in {@link SpeakerSetup#setHeadroom(double[])}
	 * @param setup	setup to update the headroom of
	 */
	private void updateSpeakerSetupHeadroom(SpeakerSetup setup) {
		if (setup.isInitialised()) {
			double[] headroomBase = headroomAt0.get(setup);
			// With no cached base (not yet computed, or the limiter returned empty), the existing
			// headroom is left unchanged.
			if (headroomBase != null) {
				// Recompute headroom as appropriate: headroom[i] = headroomBase[i] - (system inputGain + setup inputGain)
				SoundSystem soundSystem = soundSystemService.getSoundSystem();
				double totalInputGain = soundSystem.getInputSettings().getInputGain() + setup.getInputGain();
				
				double[] result = new double[headroomBase.length];
				for (int i = 0; i < headroomBase.length; i++) {
					// For example, a base of 12 dB with a system gain of 3 and a setup gain of 2
					// gives 7 dB.
					result[i] = headroomBase[i] - totalInputGain;
				}
				
				setup.setHeadroom(result);
			}
		}
	}
	
	/**
	 * Computes the headroom of the specified speaker-setup at 0dB input and overall gain, and inserts this into the
	 * {@link #headroomAt0} map.
	 * @param setup	setup to compute the headroom of
	 */
	private void computeHeadroomAt0Gain(SpeakerSetup setup) {
		if (setup.isInitialised()) {
			// An empty result leaves both the cache and the setup's headroom untouched.
			Optional<double[]> result = limiterService.computeHeadroom(setup, 0.0);
			if (result.isPresent()) {
				headroomAt0.put(setup, result.get());
				updateSpeakerSetupHeadroom(setup);
			}
		}
	}
}
