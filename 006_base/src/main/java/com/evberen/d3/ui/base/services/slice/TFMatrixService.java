package com.evberen.d3.ui.base.services.slice;

import com.google.inject.Singleton;
import com.evberen.common.core.services.model.project.events.ProjectClosingListener;
import com.evberen.common.javafx.utils.DialogUtils;
import com.evberen.common.model.spl.FreqVector;
import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.common.speaker.library.SystemId;
import com.evberen.common.utils.events.EventsService;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.JOptCoreService;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.MatlabSpeakerDataMissingException;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.optcore.response.wrappers.SliceComposeResponseWrapper;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.base.ConfigurationService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.utils.SpeakerSetupServiceFactory;
import com.evberen.d3.core.slice.matlab.D4LineArrayInput;
import com.evberen.d3.core.slice.matlab.D4LineArrayInputFactory;
import com.evberen.d3.core.slice.matlab.D4LineArrayMarshaller;
import com.evberen.d3.core.updater.base.AbstractModelUpdater;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.services.StatusBarUIService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service responsible for TFMatrix computation, storage, and caching.
 *
 * Two modules:
 *   A) SPEAKER - TFMatrix computation for speaker setups (DEFAULT/OPTIMIZED/OPTIMFILTERCURRENT)
 *   B) SNAPSHOT - Cache read-through for snapshot TFMatrix with async background computation
 */
@Singleton
public class TFMatrixService extends AbstractModelUpdater {

	private static final Logger LOGGER = LoggerFactory.getLogger(TFMatrixService.class);

	// ==================== Speaker Dependencies ====================

	@Inject
	private SpeakerSetupServiceFactory serviceFactory;

	@Inject
	private DeviceLibraryService libraryService;

	@Inject
	private JOptCoreService jOptCoreService;

	@Inject
	private OptCoreService optCoreService;

	@Inject
	private D4LineArrayInputFactory lineArrayInputFactory;

	@Inject
	protected D3UserConfig userConfig;

	@Inject
	private SymmetryService symmetryService;

	@Inject
	private StatusBarUIService statusBarService;

	// Setup ids for which the missing-optimisation-data dialog has already been shown.
	private final Set<String> speakerDataMissingWarned = ConcurrentHashMap.newKeySet();

	// ==================== Snapshot Cache ====================

	/**
	 * Cache map for snapshot TFMatrix data.
	 * Key format: "{setupId}_{snapshotName}"
	 */
	private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

	/**
	 * Tracks which snapshot keys are currently being computed in the background.
	 * Prevents duplicate computations for the same key.
	 */
	private final Set<String> inProgressComputations = ConcurrentHashMap.newKeySet();

	/**
	 * The listener waiting for a key's computation to complete.
	 * When the computation finishes, it is removed and notified.
	 */
	private final Map<String, CacheComputationListener> pendingListeners = new ConcurrentHashMap<>();

	/**
	 * Executor for background snapshot TFMatrix computations.
	 * Pool size is half the available processors (at least one); workers are
	 * low-priority daemon threads.
	 */
	private static final int TF_POOL_SIZE =
			Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
	private final ExecutorService executor = Executors.newFixedThreadPool(TF_POOL_SIZE, r -> {
		Thread t = new Thread(r, "TFMatrix-Service-Worker");
		// Daemon workers do not keep the JVM alive at exit.
		t.setDaemon(true);
		// Priority 3 is below Thread.NORM_PRIORITY (5), so the UI thread takes precedence.
		t.setPriority(3);
		return t;
	});

	// Setup ids for which the recompose-unavailable message has already been logged; see logRecomposeUnavailableOnce().
	private final Set<String> recomposeUnavailableWarned = ConcurrentHashMap.newKeySet();

	// ==================== Constructor ====================

	/**
	 * Registers a ProjectClosingListener so that clearCache() runs when the project closes.
	 */
	@Inject
	public TFMatrixService(final EventsService eventsService) {
		// Closing a project empties the snapshot cache, because keys built from setup ids and
		// snapshot names belong to that project.
		eventsService.registerEventHandler(new ProjectClosingListener() {
			@Override
			public void handleProjectClosingEvent() {
				clearCache();
			}
		});
	}

	// ==================== Speaker TFMatrix (Module A) ====================

	/**
	 * Called when a SpeakerSetup property changes.
	 * Acts on "boxCountChanged" (composite change start/end) and on "initialised", "tfMatrixDirty"
	 * and "rearranged" (TFMatrix update); all other property changes are ignored.
	 */
	public void handleSpeakerSetupChangedEvent(final SpeakerSetup setup, final String property,
			final PropertyChangedArgs args) {

		switch (property) {
			// Signals the start (false) or end (true) of a composite change on the setup.
			case "boxCountChanged":
				handleCompositeChangeSignal(setup, args);
				break;

			case "initialised":
			case "tfMatrixDirty":
			case "rearranged":
				// Only recompute if the setup has been initialised.
				if (setup.isInitialised()) {
					// No rebuild runs during a recall, because the recall supplies its own
					// TFMatrix state.
					final D4SliceModel current = setup.getPersistedD4SliceModel();
					if (current != null && current.isRecallInProgress()) {
						LOGGER.debug("[TFMatrix] Skipping updateTfMatrix during recall for setup '{}' (id={})", setup.getName(), setup.getId());
						break;
					}
					// While a composite change is open on this setup, defer the rebuild until it ends.
					if (setup.isCompositeChangeInProgress()) {
						deferRebuild(setup, property);
						break;
					}
					updateTfMatrix(setup, property);
				}
				break;

			default:
				// Ignore all other property changes.
				break;
		}
	}

	/**
	 * Composite change lifecycle:
	 *   - {@code false}: begins (or nests) a composite change; rebuilds are deferred meanwhile.
	 *   - {@code true}: ends it and, once the outermost change has ended, runs the owed rebuild once.
	 */
	private void handleCompositeChangeSignal(final SpeakerSetup setup, final PropertyChangedArgs args) {
		// Any new value other than Boolean.TRUE, including null, counts as the start of a
		// composite change.
		final boolean finished = Boolean.TRUE.equals(args.getNewValue());
		final long setupId = setup.getId();
		if (!finished) {
			setup.beginCompositeChange();
			LOGGER.debug("[TFMatrix] Composite change started for setup '{}' (id={}) - deferring rebuilds", setup.getName(), setupId);
			return;
		}
		// This returns false while an outer composite change is still open. Only the outermost end
		// falls through to run the owed rebuild.
		if (!setup.endCompositeChange()) {
			LOGGER.debug("[TFMatrix] Nested composite change ended for setup '{}' (id={}) - still deferring", setup.getName(), setupId);
			return;
		}
		final String owed = setup.getDeferredTfRebuildProperty();
		// The owed property is cleared before the initialised and recall checks. A rebuild skipped
		// for either reason is therefore dropped, not carried into the next composite change.
		setup.setDeferredTfRebuildProperty(null);
		if (owed == null) {
			LOGGER.debug("[TFMatrix] Composite change ended for setup '{}' (id={}) - nothing owed", setup.getName(), setupId);
			return;
		}
		if (!setup.isInitialised()) {
			return;
		}
		final D4SliceModel current = setup.getPersistedD4SliceModel();
		if (current != null && current.isRecallInProgress()) {
			// The owed rebuild is skipped while a recall is in progress.
			LOGGER.debug("[TFMatrix] Composite change ended for setup '{}' (id={}) during recall - skipping owed rebuild",
					setup.getName(), setupId);
			return;
		}
		LOGGER.debug("[TFMatrix] Composite change ended for setup '{}' (id={}) - running deferred rebuild ({})",
				setup.getName(), setupId, owed);
		updateTfMatrix(setup, owed);
	}

	/** Records the owed rebuild property; once tfMatrixDirty is owed it is kept, otherwise the latest property wins. */
	private void deferRebuild(final SpeakerSetup setup, final String property) {
		final String existing = setup.getDeferredTfRebuildProperty();
		// Once tfMatrixDirty is owed, a later "rearranged" must not replace it. A rearrange with
		// matching dimensions keeps the old TFMatrix, so losing the dirty flag would skip a
		// rebuild that was needed.
		if (!"tfMatrixDirty".equals(existing)) {
			setup.setDeferredTfRebuildProperty(property);
		}
		LOGGER.debug("[TFMatrix] Deferring '{}' rebuild for setup '{}' (id={}) until its composite change ends",
				property, setup.getName(), setup.getId());
	}

	/**
	 * Routes TFMatrix computation for a setup:
	 *   - mirror: TF readiness follows the master, nothing computed
	 *   - optimized filters present: clear stale state, recompose, keep a valid TFMatrix, or compute from the filters
	 *   - D2 import with a valid TFMatrix, or a rearrange with matching dimensions: keep the existing TFMatrix
	 *   - otherwise DEFAULT: compute from scratch
	 */
	private void updateTfMatrix(final SpeakerSetup setup, final String property) {

		// SYMMETRY GUARD: mirror speakers get their TFMatrix from master.
		if (symmetryService.isMirror(setup)) {
			final SpeakerSetup master = symmetryService.getMaster(setup);
			// A mirror only copies the master's ready flag here; its matrix is supplied when the
			// master's TFMatrix is applied.
			setup.setTFReady(master.isTFReady());
			LOGGER.info("[TFMatrix] SKIP setup '{}' (id={}) - mirror; TF follows master '{}'",
					setup.getName(), setup.getId(), master.getName());
			return;
		}

		// Optimized filters exist for this setup.
		if (setup.getOptimFilterContainerXml() != null) {
			// If the array shape no longer matches the stored optimized data, the optimized state is cleared
			// and the update runs again on the default path.
			if (clearOptimizedStateIfArrayShapeChanged(setup, property)) {
				// This recursion ends after one extra pass. clearOptimizedStateIfArrayShapeChanged
				// has just set the optim filter XML to null, so the second call skips this branch
				// and takes the D2, rearrange or DEFAULT path.
				updateTfMatrix(setup, property);
				return;
			}
			if (shouldRecomposeOptimizedFilters(setup, property)) {
				recomposeOptimizedFiltersAsync(setup, property);
				return;
			}
			// Keep an existing TFMatrix whose dimensions still match the current setup.
			if (setup.getTfMatrix() != null && tfMatrixValid(setup)) {
				setup.setTFReady(true);
				LOGGER.info("[TFMatrix] DEFAULT skip for setup '{}' (id={}) - optimized filters present", setup.getName(), setup.getId());
				return;
			}
			LOGGER.info("[TFMatrix] Computing from optimized filters for setup '{}' (id={})", setup.getName(), setup.getId());
			restoreFromOptimFilterCurrent(setup);
			return;
		}

		// If the setup was imported from D2 and its TFMatrix is valid, keep it and skip the DEFAULT computation.
		if (setup.hasSpeakerFlag(SpeakerFlag.IMPORTED_FROM_D2) && setup.getTfMatrix() != null && tfMatrixValid(setup)) {
			LOGGER.info("[TFMatrix] DEFAULT skip for setup '{}' (id={}) - D2 import with valid TFMatrix", setup.getName(), setup.getId());
			setup.setTFReady(true);
			return;
		}

		// If rearranged and the existing TFMatrix has matching dimensions, keep it.
		// tfMatrixDirty events still trigger a full recompute.
		if ("rearranged".equals(property) && tfMatrixValid(setup)) {
			setup.setTFReady(true);
			LOGGER.debug("[TFMatrix] DEFAULT skip for setup '{}' (id={}) - positional rearrange, TF dimensions unchanged", setup.getName(), setup.getId());
			return;
		}

		// DEFAULT path: mark ready=false, compute async.
		setup.setTFReady(false);
		final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		// With no active sources nothing is computed, and the setup stays not-ready.
		if (!wrapper.getAllActiveSources().isEmpty()) {
			this.computeDefaultTfMatrixAsync(setup);
		}
		else {
			LOGGER.warn("[TFMatrix] DEFAULT skip for setup '{}' (id={}) - no active sources", setup.getName(), setup.getId());
		}
	}

	/**
	 * Clears OPTIMIZED state when the array shape no longer matches the stored slice optimizer data
	 * (source count vs. stored maps, elemental group count vs. stored EQ FIR).
	 *
	 * @return {@code true} when stale optimized state was cleared and default TFMatrix computation must run for the current project topology
	 */
	private boolean clearOptimizedStateIfArrayShapeChanged(final SpeakerSetup setup, final String property) {
		// Only these two properties can change the array shape; "initialised" never clears
		// optimized data.
		if (!"tfMatrixDirty".equals(property) && !"rearranged".equals(property)) {
			return false;
		}
		if (setup.getPersistedD4SliceModel() == null) {
			return false;
		}
		final D4LineArrayInput lineArrayInput = this.lineArrayInputFactory.build(setup, setup.getPersistedD4SliceModel());
		final int currentSourceCount = new SpeakerSetupWrapper(setup).getAllActiveSources().size();
		final int currentGroupCount = this.getElementalGroupCount(lineArrayInput);
		// With no active sources or no groups there is nothing to compare against, so stored
		// optimized data is kept as is.
		if (currentSourceCount == 0 || currentGroupCount == 0) {
			return false;
		}
		// -1 marks a piece of stored data that is absent. Absent data is never compared, so only
		// data that is present and of a different length counts as a shape change.
		final int storedFilterMapCount = setup.getOptimSourceToFilterSetMap() != null
				? setup.getOptimSourceToFilterSetMap().length : -1;
		final int storedElemGroupMapCount = setup.getElemGroupMap() != null ? setup.getElemGroupMap().length : -1;
		final int storedGroupCount = setup.getSliceEqFIR() != null ? setup.getSliceEqFIR().length : -1;
		// Either stored per-source array differing from the current source count is enough. For
		// example, a filter map of 12 against 11 active sources clears the state.
		final boolean sourceShapeChanged = (storedFilterMapCount >= 0 && storedFilterMapCount != currentSourceCount)
				|| (storedElemGroupMapCount >= 0 && storedElemGroupMapCount != currentSourceCount);
		final boolean groupShapeChanged = storedGroupCount >= 0 && storedGroupCount != currentGroupCount;
		if (!sourceShapeChanged && !groupShapeChanged) {
			return false;
		}
		LOGGER.info("[MLA2-EQ-VHOR] Clearing stale optimized filters for setup '{}' (id={}): stored sources filterMap={}, elemGroupMap={}, EQ FIR groups={}; current sources={}, groups={} after {}. Rerun Slice EQ optimisation.",
				setup.getName(), setup.getId(),
				storedFilterMapCount, storedElemGroupMapCount, storedGroupCount,
				currentSourceCount, currentGroupCount, property);
		// Every piece of optimized state is cleared together, with the TFMatrix, so no half-stale
		// combination of filters and maps survives.
		setup.setOptimFilterContainerXml(null);
		setup.setOptimSourceToFilterSetMap(null);
		setup.setElemGroupMap(null);
		setup.setSliceEqFIR(null);
		setup.setTfMatrix(null);
		setup.setTFReady(false);
		return true;
	}

	private int getElementalGroupCount(final D4LineArrayInput lineArrayInput) {
		final int totalBoxes = lineArrayInput.boxTypes().stream().mapToInt(D4LineArrayInput.BoxTypeInfo::count).sum();
		// The resolution is clamped to at least 1 so the division below can never divide by zero.
		// A missing EQ optimiser also means one group per box.
		final int boxResolution = lineArrayInput.eqOptimiser() != null
				? Math.max(1, lineArrayInput.eqOptimiser().getBoxResolution())
				: 1;
		// An empty array yields 0 groups, and the caller then leaves the optimized state
		// untouched.
		if (totalBoxes <= 0) {
			return 0;
		}
		// This is ceiling division, so a partial last group still counts as a group. For example,
		// 10 boxes at resolution 4 give (10 + 3) / 4 = 3 groups.
		return (totalBoxes + boxResolution - 1) / boxResolution;
	}

	/**
	 * Recompose only applies to MLA2 setups on tfMatrixDirty / rearranged, with a persisted slice model,
	 * composed optimized state (source-to-filterset map and elemGroupMap) and a Slice EQ FIR.
	 */
	private boolean shouldRecomposeOptimizedFilters(final SpeakerSetup setup, final String property) {
		if (!"tfMatrixDirty".equals(property) && !"rearranged".equals(property)) {
			return false;
		}
		// Recompose is limited to MLA2 library ids. Other systems with optimized filters fall
		// through to keep-or-restore.
		if (!SystemId.SystemFamilyId.MLA2.getLibraryIds().contains(setup.getLibraryId())) {
			return false;
		}
		if (setup.getPersistedD4SliceModel() == null) {
			return false;
		}
		final boolean hasComposedState = setup.getOptimSourceToFilterSetMap() != null
				&& setup.getElemGroupMap() != null;
		if (!hasComposedState) {
			return false;
		}
		// Both maps are present here but the EQ FIR is not, so the composed state cannot be
		// rebuilt.
		if (setup.getSliceEqFIR() == null) {
			// Composed optimized filters present but no EQ FIR: recompose is impossible. Log this once per setup.
			logRecomposeUnavailableOnce(setup);
			return false;
		}
		return true;
	}

	private void logRecomposeUnavailableOnce(final SpeakerSetup setup) {
		// Set.add returns true only for the first id, so the message is logged once per setup for
		// the life of this service.
		if (this.recomposeUnavailableWarned.add(String.valueOf(setup.getId()))) {
			LOGGER.info("[MLA2-EQ-VHOR] Recomposition unavailable for setup '{}' (id={}): composed optimized filters present but EQ FIR missing (project/snapshot saved before EQ FIR persistence). Rerun Slice EQ optimisation to re-enable horizontal recomposition.",
					setup.getName(), setup.getId());
		}
	}

	private void recomposeOptimizedFiltersAsync(final SpeakerSetup setup, final String property) {
		// The setup stays not-ready until the callback applies a result. If recompose fails, it
		// stays not-ready.
		setup.setTFReady(false);
		final String processId = "mla2-eq-vhor-recompose-" + setup.getId();
		LOGGER.info("[MLA2-EQ-VHOR] Recompose requested for setup '{}' (id={}, property={})",
				setup.getName(), setup.getId(), property);

		// An OptCoreException is reported here and turned into a null result. The callback treats
		// null as failure and leaves the setup's stored filters unchanged.
		final Callable<CacheEntry> asyncCall = () -> {
			try {
				final D4SliceModel sliceModel = setup.getPersistedD4SliceModel();
				final D4LineArrayInput lineArrayInput = this.lineArrayInputFactory.build(setup, sliceModel);
				final D3LineArray currentArray = D4LineArrayMarshaller.marshal(lineArrayInput);
				final SliceComposeResponseWrapper composeResponse = this.optCoreService.composeSliceOptimWithCurrentPreset(
						currentArray,
						setup.getSliceEqFIR()
				);

				final ComplexMatrix tfMatrix = this.jOptCoreService.computeTFMatrixFromXMLAuto(
						composeResponse.getFilterContainerXml(),
						composeResponse.getSourceToFilterSetMap(),
						this.libraryService.getFreqVector().toDoubleArray()
				);

				return new CacheEntry(
						tfMatrix,
						composeResponse.getFilterContainerXml(),
						composeResponse.getSourceToFilterSetMap(),
						composeResponse.getElemGroupMap(),
						setup.getSliceEqFIR()
				);
			}
			catch (final OptCoreException e) {
				this.notifyRecomposeFailed(setup, e);
				return null;
			}
		};

		this.runAsync(processId, asyncCall, value -> {
			final CacheEntry entry = value;
			if (entry == null) {
				LOGGER.warn("[MLA2-EQ-VHOR] Recompose failed for setup '{}' (id={})", setup.getName(), setup.getId());
				return;
			}

			// New filter data is written before the TFMatrix, so the setup and its mirrors become
			// ready only once all of it is in place. The EQ FIR is not replaced, because the
			// recompose used the existing one.
			setup.setOptimFilterContainerXml(entry.getOptimFilterContainerXml());
			setup.setOptimSourceToFilterSetMap(entry.getSourceToFilterSetMap());
			setup.setElemGroupMap(entry.getElemGroupMap());
			this.applyTfMatrixWithMirrors(setup, entry.getTfMatrix(), true);
			LOGGER.info("[MLA2-EQ-VHOR] Recompose applied for setup '{}' (id={}): tfMatrix={}, filterXmlChars={}, filterMap={}, elemGroupMap={}",
					setup.getName(), setup.getId(),
					entry.getTfMatrix() != null,
					entry.getOptimFilterContainerXml() != null ? entry.getOptimFilterContainerXml().length() : 0,
					entry.getSourceToFilterSetMap() != null ? entry.getSourceToFilterSetMap().length : 0,
					entry.getElemGroupMap() != null ? entry.getElemGroupMap().length : 0);
		});
	}

	/**
	 * Surfaces a recompose failure. {@link MatlabSpeakerDataMissingException} - optimisation data absent for a speaker - is reported as a per-speaker problem
	 * (own log line, status bar message, and a warning dialog the first time per setup).
	 * Any other {@link OptCoreException} is logged as a generic recompute failure.
	 */
	private void notifyRecomposeFailed(final SpeakerSetup setup, final OptCoreException e) {
		final String setupName = setup.getName();
		if (e instanceof MatlabSpeakerDataMissingException) {
			LOGGER.error("[MLA2-EQ-VHOR] Optimisation data missing for setup '{}' (id={}) — continuing without optimised filters",
					setupName, setup.getId(), e);
			// This is evaluated before the FX hop, so only the first failure for a setup opens the
			// dialog. The status bar message is shown every time.
			final boolean firstWarning = this.speakerDataMissingWarned.add(String.valueOf(setup.getId()));
			// Status bar and dialog calls are UI work and must run on the FX thread.
			Platform.runLater(() -> {
				this.statusBarService.publishMessageWithTimeout(
						"Optimisation data unavailable for " + setupName + " — showing unoptimised response");
				if (firstWarning) {
					DialogUtils.showAlert(
							Alert.AlertType.WARNING,
							"Speaker optimisation data unavailable",
							"Display 3 could not find the optimisation data for \"" + setupName + "\".\n\n"
									+ "This speaker will be shown without its optimised filters. The rest of the "
									+ "project is unaffected.");
				}
			});
		}
		else {
			LOGGER.error("[MLA2-EQ-VHOR] Recompose failed for setup '{}' (id={})", setupName, setup.getId(), e);
			Platform.runLater(() -> this.statusBarService.publishMessageWithTimeout("Optimisation recompute failed for " + setupName));
		}
	}

	/**
	 * Validates cached TFMatrix dimensions against the current speaker configuration.
	 * Returns true if the TFMatrix is non-null, non-empty, and has dimensions matching expected speaker count and frequency vector size.
	 */
	private boolean tfMatrixValid(final SpeakerSetup setup) {
		final FreqVector freqVector = this.libraryService.getFreqVector();
		final ComplexMatrix tfMatrix = setup.getTfMatrix();
		// This guard also makes getReal()[0] below safe.
		if (tfMatrix == null || tfMatrix.getReal().length == 0) {
			return false;
		}
		final SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
		final int sourceCount = wrapper.getAllActiveSources().size();
		// Rows must equal active sources and columns must equal frequency points. For example, 8
		// sources on a 200-point vector need an 8x200 matrix.
		return tfMatrix.getReal().length == sourceCount && tfMatrix.getReal()[0].length == freqVector.length();
	}

	/**
	 * Sets TFMatrix + tfReady on a setup and cascades to its synchronized (mirror) speakers,
	 * which share the same ComplexMatrix reference. Headroom is refreshed when ready.
	 */
	private void applyTfMatrixWithMirrors(final SpeakerSetup setup, final ComplexMatrix tfMatrix,
			final boolean tfReady) {
		setup.setTfMatrix(tfMatrix);
		// Ready is set only after the matrix is stored, so listeners reacting to ready see the new
		// matrix. Headroom is refreshed only for ready matrices.
		setup.setTFReady(tfReady);
		if (tfReady) {
			setup.refreshHeadRoom();
		}
		// Mirrors receive the same ComplexMatrix reference, not a copy.
		for (final SpeakerSetup mirror : this.symmetryService.findSynchronizedSpeakers(setup)) {
			mirror.setTfMatrix(tfMatrix);
			mirror.setTFReady(tfReady);
			if (tfReady) {
				mirror.refreshHeadRoom();
			}
		}
	}

	private void computeDefaultTfMatrixAsync(final SpeakerSetup setup) {
		final String processId = "tf-matrix-" + setup.getId();

		LOGGER.info("[TFMatrix] DEFAULT compute started for setup '{}' (id={})", setup.getName(), setup.getId());

		final Callable<ComplexMatrix> asyncCall = () -> {
			final ConfigurationService configService = this.serviceFactory.createConfigService(setup.getType());
			return configService.computeTFMatrix(configService.prepareTFMatrixInputs(setup));
		};

		// Callback receives ComplexMatrix result
		this.runAsync(processId, asyncCall, value -> {
			final ComplexMatrix result = value;
			// Discard the result if optimized filters were set while this DEFAULT compute was in flight.
			if (setup.getOptimFilterContainerXml() != null) {
				LOGGER.info("[TFMatrix] DEFAULT compute completed for setup '{}' (id={}) but DISCARDED - optimized filters now present",
						setup.getName(), setup.getId());
				return;
			}
			// Also discard if this setup is now a mirror; its TFMatrix follows the master.
			if (this.symmetryService.isMirror(setup)) {
				LOGGER.info("[TFMatrix] DEFAULT compute completed for setup '{}' (id={}) but DISCARDED - setup is a symmetry mirror",
						setup.getName(), setup.getId());
				return;
			}
			this.applyTfMatrixWithMirrors(setup, result, true);
			LOGGER.info("[TFMatrix] DEFAULT compute completed for setup '{}' (id={}, libraryId={}) - TFReady=true",
					setup.getName(), setup.getId(), setup.getLibraryId());
		});
	}

	// ==================== Apply Solve Result ====================

	/**
	 * Applies the complete result of a solve directly onto the SpeakerSetup.
	 *
	 * @param setup                The speaker setup to apply the solve result to
	 * @param tfMatrix             Optimised transfer function matrix; applied with mirrors if not null
	 * @param filterContainerXml   Slice filter container XML (filter coefficients)
	 * @param sourceToFilterSetMap Source-to-filter mapping
	 * @param elemGroupMap         Element-to-group mapping
	 * @param eqImpulseResponse    Slice EQ FIR filter data, one row per elemental group. May be null.
	 */
	public void applySolveResult(
			final SpeakerSetup setup,
			final ComplexMatrix tfMatrix,
			final String filterContainerXml,
			final String[] sourceToFilterSetMap,
			final int[] elemGroupMap,
			final double[][] eqImpulseResponse) {

		// 1. Store the solve result on the setup
		setup.setOptimFilterContainerXml(filterContainerXml);
		// The solve data is stored even when tfMatrix is null; in that case the TFMatrix and ready
		// flag are left as they were.
		setup.setOptimSourceToFilterSetMap(sourceToFilterSetMap);
		setup.setElemGroupMap(elemGroupMap);
		setup.setSliceEqFIR(eqImpulseResponse);

		// 2. Apply the TFMatrix to the setup + its mirrors
		if (tfMatrix != null) {
			this.applyTfMatrixWithMirrors(setup, tfMatrix, true);
		}

		LOGGER.info("[TFMatrix] SOLVE applied for setup '{}' (id={}) - tfMatrix={}, filterXml={}, filterMap={}, elemGroupMap={}",
				setup.getName(), setup.getId(),
				tfMatrix != null,
				filterContainerXml != null,
				sourceToFilterSetMap != null ? sourceToFilterSetMap.length : 0,
				elemGroupMap != null ? elemGroupMap.length : 0);
		LOGGER.info("[MLA2-EQ-VHOR] Stored EQ impulse response for setup '{}' (id={}): {}x{}",
				setup.getName(), setup.getId(),
				eqImpulseResponse != null ? eqImpulseResponse.length : 0,
				eqImpulseResponse != null && eqImpulseResponse.length > 0 ? eqImpulseResponse[0].length : 0);
	}

	// ==================== Patch + Recompute ====================

	/**
	 * Applies a patched filter-set container to the setup: recomputes the TFMatrix from the patched XML (preserving the existing source-to-filterSet mapping),
	 * stores the XML as the optim filter container, sets TFReady=true, and cascades to mirror speakers.
	 *
	 * @param setup      The speaker setup to apply the patch to
	 * @param patchedXml The patched filter container XML
	 * @throws IllegalStateException If the setup has no source-to-filterset map
	 * @throws OptCoreException If the recomputation fails
	 */
	public void applyPatchedOptimFilterContainer(final SpeakerSetup setup, final String patchedXml) throws OptCoreException {
		final String[] sourceToFilterSetMap = setup.getOptimSourceToFilterSetMap();
		if (sourceToFilterSetMap == null) {
			throw new IllegalStateException("Cannot apply a patched filter container to setup '" + setup.getName()
					+ "': no source-to-filterset map");
		}

		// The TFMatrix is computed before anything is stored. If the computation throws, the setup
		// keeps its previous XML and TFMatrix.
		final ComplexMatrix tfMatrix = this.jOptCoreService.computeTFMatrixFromXMLAuto(
				patchedXml,
				sourceToFilterSetMap,
				this.libraryService.getFreqVector().toDoubleArray());

		setup.setOptimFilterContainerXml(patchedXml);
		this.applyTfMatrixWithMirrors(setup, tfMatrix, true);

		LOGGER.info("[TFMatrix] PATCHED optim filter container applied for setup '{}' (id={}) - TFReady=true",
				setup.getName(), setup.getId());
	}

	// ==================== OPTIMFILTERCURRENT ====================

	/**
	 * Stores the setup's current TFMatrix and filter data in the snapshot cache for the given snapshot.
	 * Only caches if a non-null TFMatrix exists. Mirrors are skipped.
	 */
	public void cacheCurrentTFMatrix(final SpeakerSetup setup, final SliceSnapshot snapshot) {
		if (this.symmetryService.isMirror(setup)) {
			LOGGER.debug("[TFMatrix] cacheCurrentTFMatrix skip for setup '{}' - mirror", setup.getName());
			return;
		}
		// No entry is cached without a matrix, so a cache hit always has a TFMatrix to apply.
		if (setup.getTfMatrix() == null) {
			return;
		}
		final CacheEntry entry = new CacheEntry(
				setup.getTfMatrix(),
				setup.getOptimFilterContainerXml(),
				setup.getOptimSourceToFilterSetMap(),
				setup.getElemGroupMap(),
				setup.getSliceEqFIR()
		);
		this.put(setup, snapshot, entry);
	}

	/**
	 * Recomputes the setup's TFMatrix from its stored optim filter container, source-to-filterset map
	 * and elemGroupMap. The computation runs asynchronously; the setup is marked not-ready until the
	 * result is applied. Mirrors are skipped.
	 */
	public void restoreFromOptimFilterCurrent(final SpeakerSetup setup) {
		if (this.symmetryService.isMirror(setup)) {
			LOGGER.debug("[TFMatrix] OPTIMFILTERCURRENT skip for setup '{}' (id={}) - mirror; master will propagate",
					setup.getName(), setup.getId());
			return;
		}
		final String filterXml = setup.getOptimFilterContainerXml();
		final String[] sourceToFilterSetMap = setup.getOptimSourceToFilterSetMap();
		final int[] elemGroupMap = setup.getElemGroupMap();

		// All three values must be present; otherwise the ready flag is left untouched and nothing
		// is computed.
		if (filterXml != null && sourceToFilterSetMap != null && elemGroupMap != null) {
			// Mark setup as not-ready until the computed TFMatrix is applied.
			setup.setTFReady(false);
			LOGGER.info("[TFMatrix] OPTIMFILTERCURRENT: computing TFMatrix in background for setup '{}'", setup.getName());
			// Compute via runAsync and apply the result in the callback.
			final String processId = "optimfiltercurrent-" + setup.getId();
			final Callable<ComplexMatrix> asyncCall = () -> this.jOptCoreService.computeTFMatrixFromXMLAuto(
					filterXml,
					sourceToFilterSetMap,
					this.libraryService.getFreqVector().toDoubleArray());
			this.runAsync(processId, asyncCall, value -> {
				final ComplexMatrix result = value;
				this.applyTfMatrixWithMirrors(setup, result, true);
				LOGGER.info("[TFMatrix] OPTIMFILTERCURRENT: compute completed for setup '{}' - TFReady=true", setup.getName());
			});
		}
		else {
			LOGGER.debug("[TFMatrix] OPTIMFILTERCURRENT: setup '{}' missing filter data, skipping", setup.getName());
		}
	}

	// ==================== Snapshot Cache (Module B) ====================

	/**
	 * Restores the TFMatrix data for a snapshot onto the setup.
	 * A cached entry is applied immediately; otherwise, if the snapshot has the required data,
	 * the TFMatrix is computed in the background and applied on the FX thread if the snapshot
	 * is still the setup's active snapshot.
	 *
	 * @param setup    The speaker setup
	 * @param snapshot The snapshot to activate
	 */
	public void restoreForSnapshot(final SpeakerSetup setup, final SliceSnapshot snapshot) {
		// 1. Cache hit - fast path, synchronous re-apply
		final CacheEntry cached = this.get(setup, snapshot);
		// A hit is applied on the caller's thread with no readiness gap.
		if (cached != null) {
			this.applyToSetup(setup, cached);
			LOGGER.info("[TFMatrix] SNAPSHOT cache HIT for '{}' - restored instantly", snapshot.getName());
			return;
		}

		// 2. Cache miss with data - compute asynchronously
		// Only attempt computation if the snapshot has the required data.
		// Empty snapshots have no file path, no filter map, no elemGroupMap.
		if (!this.hasRequiredTFMatrixData(snapshot)) {
			LOGGER.debug("[TFMatrix] Snapshot '{}' has no TFMatrix data, skipping restoration", snapshot.getName());
			return;
		}

		// Mark setup as not-ready until the background result is applied.
		setup.setTFReady(false);

		LOGGER.info("[TFMatrix] SNAPSHOT cache MISS for '{}' - computing in background", snapshot.getName());

		this.computeInBackground(setup, snapshot, new CacheComputationListener() {
			@Override
			public void onTFMatrixComputed(final SpeakerSetup s, final SliceSnapshot snap, final CacheEntry entry) {
				// The result is dropped if the user has since switched snapshots, so a late
				// computation cannot overwrite the active one. A null entry is also ignored.
				if (entry != null && snap.getName().equals(s.getActiveSnapshotName())) {
					// Background executor -> FX thread hop.
					Platform.runLater(() -> {
						TFMatrixService.this.applyToSetup(s, entry);
						LOGGER.info("[TFMatrix] SNAPSHOT background compute applied for '{}'", snap.getName());
					});
				}
			}

			@Override
			public void onTFMatrixComputationFailed(final SpeakerSetup s, final SliceSnapshot snap,
					final Exception error) {
				LOGGER.error("[TFMatrix] SNAPSHOT compute FAILED for '{}': {}", snap.getName(), error.getMessage());
			}
		});
	}

	/**
	 * Applies a cached entry to a SpeakerSetup (sets all optimisation data).
	 */
	public void applyToSetup(SpeakerSetup setup, final CacheEntry entry) {
		// SYMMETRY SAFETY: if this is a mirror, apply to its master instead.
		if (this.symmetryService.isMirror(setup)) {
			LOGGER.warn("[TFMatrix] applyToSetup called on mirror '{}' - redirecting to master", setup.getName());
			// The write is redirected so that the master stays the only holder of the data, and
			// mirrors receive it through the cascade below.
			setup = this.symmetryService.getMaster(setup);
		}
		setup.setOptimFilterContainerXml(entry.getOptimFilterContainerXml());
		setup.setOptimSourceToFilterSetMap(entry.getSourceToFilterSetMap());
		setup.setElemGroupMap(entry.getElemGroupMap());
		setup.setSliceEqFIR(entry.getSliceEqFIR());
		// Cascades to mirrors.
		this.applyTfMatrixWithMirrors(setup, entry.getTfMatrix(), true);
	}

	// ==================== Cache Lifecycle ====================

	/**
	 * Creates a cache key from setup ID and snapshot name.
	 *
	 * @param setup    The SpeakerSetup
	 * @param snapshot The SliceSnapshot
	 * @return Cache key string
	 */
	private String createCacheKey(final SpeakerSetup setup, final SliceSnapshot snapshot) {
		// The key is the setup id, an underscore and the snapshot name. For example, id 7 with
		// snapshot "Main" gives "7_Main"; renaming a snapshot therefore misses the cache.
		return setup.getId() + "_" + snapshot.getName();
	}

	/**
	 * Retrieves a cache entry for the given setup and snapshot.
	 * Returns null if no entry exists.
	 */
	public CacheEntry get(final SpeakerSetup setup, final SliceSnapshot snapshot) {
		final String key = this.createCacheKey(setup, snapshot);
		return this.cache.get(key);
	}

	/**
	 * Stores a cache entry for the given setup and snapshot.
	 */
	public void put(final SpeakerSetup setup, final SliceSnapshot snapshot, final CacheEntry entry) {
		final String key = this.createCacheKey(setup, snapshot);
		this.cache.put(key, entry);
		LOGGER.debug("[TFMatrix] Cached SNAPSHOT TFMatrix for '{}' on setup '{}' (key: {})", snapshot.getName(), setup.getName(), key);
	}

	/**
	 * Removes a cache entry and any pending listener for the given setup and snapshot.
	 */
	public void remove(final SpeakerSetup setup, final SliceSnapshot snapshot) {
		final String key = this.createCacheKey(setup, snapshot);
		this.cache.remove(key);
		// Dropping the listener means an in-flight computation for this key still caches its
		// result but notifies no one.
		this.pendingListeners.remove(key);
		LOGGER.debug("[TFMatrix] Removed cache entry for snapshot '{}' on setup '{}' (key: {})", snapshot.getName(), setup.getName(), key);
	}

	/**
	 * Clears all cache entries and resets in-progress tracking.
	 */
	public void clearCache() {
		this.cache.clear();
		// Clearing these sets does not cancel running tasks; they still finish and remove their
		// own key.
		this.inProgressComputations.clear();
		this.pendingListeners.clear();
		LOGGER.debug("[TFMatrix] Cleared all snapshot cache entries");
	}

	public void shutdown() {
		this.clearCache();
		// shutdownNow interrupts running workers and drops queued computations, and the executor
		// accepts no new work afterwards.
		this.executor.shutdownNow();
		LOGGER.debug("[TFMatrix] Executor shut down");
	}

	// ==================== Snapshot Data Validation ====================

	/**
	 * Checks whether a snapshot has the required data for TFMatrix computation.
	 * Empty snapshots have null/empty file paths and collections,
	 * so no TFMatrix should be attempted for them.
	 *
	 * @param snapshot The snapshot to check
	 * @return true if all three required fields are present and non-empty
	 */
	public boolean hasRequiredTFMatrixData(final SliceSnapshot snapshot) {
		final String filePath = snapshot.getSliceSnapshotFiltersFilePath();
		final List<String> filterMap = snapshot.getOptimSourceToFilterSetMap();
		final List<Integer> elemGroupMap = snapshot.getElemGroupMap();

		final boolean hasFilePath = filePath != null && !filePath.isEmpty();
		final boolean hasFilterMap = filterMap != null && !filterMap.isEmpty();
		final boolean hasElemGroupMap = elemGroupMap != null && !elemGroupMap.isEmpty();

		if (hasFilePath && hasFilterMap && hasElemGroupMap) {
			return true;
		}

		LOGGER.debug("[TFMatrix] hasRequiredTFMatrixData('{}') = false: filePath={}, filterMap={}, elemGroupMap={}",
				snapshot.getName(), hasFilePath, hasFilterMap, hasElemGroupMap);
		return false;
	}

	// ==================== Background Pre-Computation ====================

	/**
	 * Computes a TFMatrix for the given snapshot in the background.
	 * On completion, the result is cached and the pending listener is notified.
	 *
	 * If a computation for the same key is already in progress, the new listener
	 * replaces the pending one and is notified when the existing computation completes.
	 *
	 * @param setup    Speaker setup to attach results to
	 * @param snapshot Snapshot to compute TFMatrix for
	 * @param listener Callback fired on completion (may be null)
	 */
	private void computeInBackground(
			final SpeakerSetup setup,
			final SliceSnapshot snapshot,
			final CacheComputationListener listener) {

		final String key = this.createCacheKey(setup, snapshot);

		// Cache hit on the async path - notify immediately
		final CacheEntry cached = this.cache.get(key);
		if (cached != null) {
			LOGGER.info("[TFMatrix] SNAPSHOT cache HIT for '{}' on setup '{}' - notifying listener immediately",
					snapshot.getName(), setup.getName());
			if (listener != null) {
				listener.onTFMatrixComputed(setup, snapshot, cached);
			}
			return;
		}

		// De-duplicate computations - just register/replace the listener
		if (this.inProgressComputations.contains(key)) {
			LOGGER.debug("[TFMatrix] SNAPSHOT compute already in progress for '{}' - replacing listener", snapshot.getName());
			if (listener != null) {
				// Replace any stale listener (e.g. from a previous snapshot activation).
				this.pendingListeners.put(key, listener);
			}
			return;
		}

		// Only compute when the snapshot has all required data.
		if (!this.hasRequiredTFMatrixData(snapshot)) {
			LOGGER.debug("[TFMatrix] SNAPSHOT '{}' has no TFMatrix data to compute", snapshot.getName());
			if (listener != null) {
				// Missing data is reported as a null entry, not as a failure.
				listener.onTFMatrixComputed(setup, snapshot, null);
			}
			return;
		}

		// Mark as in-progress before submitting
		this.inProgressComputations.add(key);
		if (listener != null) {
			this.pendingListeners.put(key, listener);
		}

		LOGGER.info("[TFMatrix] SNAPSHOT cache MISS - starting background compute for '{}' on setup '{}' (key: {})",
				snapshot.getName(), setup.getName(), key);

		CompletableFuture.runAsync(() -> {
			try {
				final CacheEntry entry = this.computeSnapshotTFMatrix(snapshot);
				// Store in cache for future use
				if (entry != null) {
					// A null result, meaning missing file or maps, is not cached, so a later
					// activation tries again.
					this.cache.put(key, entry);
				}
				// Notify the pending listener
				final CacheComputationListener pendingListener = this.pendingListeners.remove(key);
				if (pendingListener != null) {
					pendingListener.onTFMatrixComputed(setup, snapshot, entry);
				}
				LOGGER.info("[TFMatrix] SNAPSHOT compute completed for '{}' on setup '{}' (key: {})",
						snapshot.getName(), setup.getName(), key);
			}
			catch (final Exception e) {
				LOGGER.error("[TFMatrix] SNAPSHOT compute FAILED for '{}' on setup '{}': {}",
						snapshot.getName(), setup.getName(), e.getMessage(), e);
				// Notify the pending listener of failure
				final CacheComputationListener pendingListener = this.pendingListeners.remove(key);
				if (pendingListener != null) {
					pendingListener.onTFMatrixComputationFailed(setup, snapshot, e);
				}
			}
			finally {
				// Always remove from in-progress set
				this.inProgressComputations.remove(key);
			}
		}, this.executor);
	}

	/**
	 * Checks if any background TFMatrix computations are in progress.
	 *
	 * @return true if at least one computation is in progress
	 */
	public boolean hasPendingComputations() {
		return !this.inProgressComputations.isEmpty();
	}

	/**
	 * Performs TFMatrix computation via JOptCoreService.
	 *
	 * @param snapshot The snapshot to compute TFMatrix for
	 * @return CacheEntry with the computed TFMatrix and filter data, or null if data is missing
	 * @throws Exception if file reading or jOptCore call fails
	 */
	private CacheEntry computeSnapshotTFMatrix(final SliceSnapshot snapshot) throws Exception {
		// Load optimFilterContainerXml from file path
		final String sliceSnapshotFiltersFilePath = snapshot.getSliceSnapshotFiltersFilePath();
		// A null return means "no entry", which the caller neither caches nor treats as an error.
		if (sliceSnapshotFiltersFilePath == null || sliceSnapshotFiltersFilePath.isEmpty()) {
			return null;
		}

		final File filterContainerFile = new File(sliceSnapshotFiltersFilePath);
		// A missing filter file also yields null rather than an exception.
		if (!filterContainerFile.exists()) {
			LOGGER.warn("[TFMatrix] OptimFilterContainer file does not exist: {}", sliceSnapshotFiltersFilePath);
			return null;
		}

		final String optimFilterContainerXml = Files.readString(filterContainerFile.toPath());

		// Convert List<String> to String[] for optimSourceToFilterSetMap
		final List<String> filterMapList = snapshot.getOptimSourceToFilterSetMap();
		// Convert List<Integer> to int[] for elemGroupMap
		final List<Integer> elemGroupList = snapshot.getElemGroupMap();
		if (filterMapList == null || filterMapList.isEmpty() || elemGroupList == null || elemGroupList.isEmpty()) {
			return null;
		}

		final String[] sourceToFilterSetMap = filterMapList.toArray(new String[0]);
		// The entry keeps the snapshot's EQ FIR as is; it may be null.
		final int[] elemGroupMap = elemGroupList.stream().mapToInt(Integer::intValue).toArray();

		// Compute TransferFunctionMatrix via JOptCoreService
		final ComplexMatrix tfMatrix = this.jOptCoreService.computeTFMatrixFromXMLAuto(
				optimFilterContainerXml,
				sourceToFilterSetMap,
				this.libraryService.getFreqVector().toDoubleArray());

		// getReal()[0] assumes the returned matrix has at least one row.
		LOGGER.debug("[TFMatrix] SNAPSHOT computed for '{}' ({} sources x {} frequencies)",
				snapshot.getName(), tfMatrix.getReal().length, tfMatrix.getReal()[0].length);

		return new CacheEntry(tfMatrix, optimFilterContainerXml, sourceToFilterSetMap, elemGroupMap,
				snapshot.getSliceEqFIR());
	}

	// ==================== Data Model ====================

	/**
	 * Holds all TFMatrix-related data for a single snapshot.
	 * Can be applied directly to a SpeakerSetup.
	 * Uses final fields and getters for read-only access.
	 */
	public static class CacheEntry {

		/**
		 * Fields hold the array references exactly as passed in, and the getters return those same
		 * references.
		 */
		private final ComplexMatrix tfMatrix;
		private final String optimFilterContainerXml;
		private final String[] sourceToFilterSetMap;
		private final int[] elemGroupMap;
		private final double[][] sliceEqFIR;

		public CacheEntry(
				final ComplexMatrix tfMatrix,
				final String optimFilterContainerXml,
				final String[] sourceToFilterSetMap,
				final int[] elemGroupMap,
				final double[][] sliceEqFIR) {
			this.tfMatrix = tfMatrix;
			this.optimFilterContainerXml = optimFilterContainerXml;
			this.sourceToFilterSetMap = sourceToFilterSetMap;
			this.elemGroupMap = elemGroupMap;
			this.sliceEqFIR = sliceEqFIR;
		}

		public ComplexMatrix getTfMatrix() {
			return this.tfMatrix;
		}

		public String getOptimFilterContainerXml() {
			return this.optimFilterContainerXml;
		}

		public String[] getSourceToFilterSetMap() {
			return this.sourceToFilterSetMap;
		}

		public int[] getElemGroupMap() {
			return this.elemGroupMap;
		}

		public double[][] getSliceEqFIR() {
			return this.sliceEqFIR;
		}
	}

	/**
	 * Internal callback for background TFMatrix computation completion.
	 */
	private interface CacheComputationListener {
		void onTFMatrixComputed(SpeakerSetup setup, SliceSnapshot snapshot, CacheEntry entry);
		void onTFMatrixComputationFailed(SpeakerSetup setup, SliceSnapshot snapshot, Exception error);
	}
}
