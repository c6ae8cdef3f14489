/*
 * Selects the UI service for a speaker type and builds the right-click menu for a speaker setup.
 * create resolves one of four implementation classes through the Guice injector.
 * createDeviceContextMenu assembles registry-bound action items in separated groups. For arrays,
 * and for mirrors of arrays, it adds a radio submenu of user snapshots taken from the master
 * setup. Choosing a snapshot recalls it on that master and then asks for a full SPL recalculation.
 * The request is sent at once if the TF matrix is ready, or later through a one-shot change
 * listener.
 */
package com.evberen.d3.ui.base.services.speakersetup.utils;

import com.google.inject.Injector;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.d2.D2ArrayImportAction;
import com.evberen.d3.ui.base.actions.d2.D2FileCreateAction;
import com.evberen.d3.ui.base.actions.selection.RemoveSelectedEntityAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.DuplicateSpeakerSetupAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.hide.HideSelectedDeviceAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.mute.MuteSelectedDeviceAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.solo.SoloSelectedDeviceAction;
import com.evberen.d3.ui.base.services.slice.SliceSnapshotService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.ClusterSetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.LoudspeakerSetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.SubArraySetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.base.SpeakerSetupUIService;
import com.evberen.d3.ui.base.updater.spl.SplCalculationStateModel;

import java.io.IOException;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpeakerUIServiceFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpeakerUIServiceFactory.class);

	@Inject
	private Injector injector;
	@Inject
	private ActionsRegistry actionsRegistry;
	@Inject
	private SymmetryService symmetryService;
	@Inject
	private SliceSnapshotService sliceSnapshotService;
	@Inject
	private SplCalculationStateModel splCalculationStateModel;
	@Inject
	private D3AppConfig d3Config;

	/**
	 * Each of the four known types maps to its implementation class, resolved through the
	 * injector. Any other type logs an error and returns null, so callers must check the result. A
	 * null type throws NullPointerException at the first equals call.
	 */
	public SpeakerSetupUIService create(SpeakerType type) {
		if (type.equals(SpeakerType.ARRAY)) {
			return injector.getInstance(ArraySetupUIService.class);
		} else if (type.equals(SpeakerType.CLUSTER)) {
			return injector.getInstance(ClusterSetupUIService.class);
		} else if (type.equals(SpeakerType.LOUDSPEAKER)) {
			return injector.getInstance(LoudspeakerSetupUIService.class);
		} else if (type.equals(SpeakerType.SUB_ARRAY)) {
			return injector.getInstance(SubArraySetupUIService.class);
		} else {
			LOGGER.error("Cannot determine speaker type {}!!!", type);
			return null;
		}
	}

	/**
	 * Binds the item to the registered action, then drops its accelerator so the context-menu
	 * entry shows no keyboard shortcut. The unbind must come first, because JavaFX rejects setting
	 * a value on a bound property.
	 */
	private void createMenuItem(ContextMenu contextMenu, Class<? extends AbstractD3Action> actionClass) {
		final MenuItem result = new MenuItem();
		actionsRegistry.bindAction(result, actionClass);

		result.acceleratorProperty().unbind();
		result.setAccelerator(null);

		contextMenu.getItems().add(result);
	}

	/**
	 * Builds a plain item with fixed text and handler, for entries that have no registry action.
	 */
	private void createMenuItem(ContextMenu contextMenu, String menuText, EventHandler<ActionEvent> actionHandler) {
		final MenuItem result = new MenuItem(menuText);
		result.setOnAction(actionHandler);

		contextMenu.getItems().add(result);
	}

	/**
	 * Builds the same menu without a Rename entry.
	 */
	public ContextMenu createDeviceContextMenu(SpeakerSetup speakerSetup) {
		return createDeviceContextMenu(speakerSetup, null);
	}

	/**
	 * Groups are Duplicate (plus Rename when a handler is given), then Mute/Solo, then
	 * Remove/Hide, then optional snapshot and D2 groups. Each optional group brings its own
	 * leading separator.
	 */
	public ContextMenu createDeviceContextMenu(SpeakerSetup speakerSetup,
			EventHandler<ActionEvent> renameActionHandler) {
		final ContextMenu contextMenu = new ContextMenu();

		createMenuItem(contextMenu, DuplicateSpeakerSetupAction.class);

		if (renameActionHandler != null) {
			createMenuItem(contextMenu, "Rename", renameActionHandler);
		}

		contextMenu.getItems().add(new SeparatorMenuItem());

		createMenuItem(contextMenu, MuteSelectedDeviceAction.class);
		createMenuItem(contextMenu, SoloSelectedDeviceAction.class);

		contextMenu.getItems().add(new SeparatorMenuItem());

		createMenuItem(contextMenu, RemoveSelectedEntityAction.class);
		createMenuItem(contextMenu, HideSelectedDeviceAction.class);

		// A mirror counts when its master is an array, because the snapshot submenu reads
		// snapshots from the master.
		boolean isArrayOrMirrorOfArray = speakerSetup.getType() == SpeakerType.ARRAY
				|| (symmetryService.isMirror(speakerSetup)
						&& symmetryService.getMaster(speakerSetup).getType() == SpeakerType.ARRAY);

		if (isArrayOrMirrorOfArray) {
			Menu snapshotsMenu = createSnapshotsSubmenu(speakerSetup);
			// The submenu is null when the target has no user snapshots, so no separator is added
			// in that case.
			if (snapshotsMenu != null) {
				contextMenu.getItems().add(new SeparatorMenuItem());
				contextMenu.getItems().add(snapshotsMenu);
			}
		}

		// D2 entries depend on the setup's own type, so mirrors of arrays never get them.
		if (d3Config.isD2D3Link() && speakerSetup.getType() == SpeakerType.ARRAY) {
			contextMenu.getItems().add(new SeparatorMenuItem());
			createMenuItem(contextMenu, D2ArrayImportAction.class);
			createMenuItem(contextMenu, D2FileCreateAction.class);
		}

		return contextMenu;
	}

	/**
	 * Returns null when no USER-type snapshots exist. Otherwise it builds one radio item per
	 * snapshot in a shared toggle group, and preselects the item whose name equals the target's
	 * active snapshot name.
	 */
	private Menu createSnapshotsSubmenu(final SpeakerSetup speakerSetup) {
		final SpeakerSetup targetSetup = symmetryService.isMirror(speakerSetup)
				? symmetryService.getMaster(speakerSetup)
				: speakerSetup;

		final List<SliceSnapshot> userSnapshots = targetSetup.getSliceSnapshots().stream()
				.filter(s -> s.getType() == SliceSnapshot.SliceSnapshotType.USER)
				.toList();

		if (userSnapshots.isEmpty()) {
			return null;
		}

		// The reference comparison differs only for a mirror. For example, a mirror of a setup
		// named Main gets the title "Snapshots (from Main)".
		String menuTitle = targetSetup != speakerSetup
				? "Snapshots (from " + targetSetup.getName() + ")"
				: "Snapshots";

		Menu snapshotsMenu = new Menu(menuTitle);

		final ToggleGroup toggleGroup = new ToggleGroup();
		final String activeSnapshotName = targetSetup.getActiveSnapshotName();

		for (final SliceSnapshot snapshot : userSnapshots) {
			RadioMenuItem snapshotItem = new RadioMenuItem(snapshot.getName());
			snapshotItem.setToggleGroup(toggleGroup);

			if (snapshot.getName().equals(activeSnapshotName)) {
				snapshotItem.setSelected(true);
			}

			// Recall failures are only logged. The finally block clears the recall-in-progress
			// flag on the persisted D4 model whether or not the recall succeeded.
			snapshotItem.setOnAction(event -> {
				try {
					sliceSnapshotService.recallSliceSnapshot(targetSetup, snapshot);
					LOGGER.info("Recalled snapshot '{}' from 3D context menu (target setup '{}')",
							snapshot.getName(), targetSetup.getName());
					triggerSPLAfterRecall(targetSetup);
				} catch (IOException e) {
					LOGGER.error("Failed to recall snapshot '{}': {}", snapshot.getName(), e.getMessage(), e);
				} finally {
					D4SliceModel persisted = targetSetup.getPersistedD4SliceModel();
					if (persisted != null) {
						persisted.setRecallInProgress(false);
					}
				}
			});

			snapshotsMenu.getItems().add(snapshotItem);
		}

		return snapshotsMenu;
	}

	/**
	 * Does nothing until an initial SPL calculation has completed since the project loaded.
	 */
	private void triggerSPLAfterRecall(final SpeakerSetup speakerSetup) {
		if (!splCalculationStateModel.isInitialCalcCompleted()) {
			LOGGER.debug("Not triggering SPL after recall - none has been calculated since the project was loaded");
			return;
		}

		if (speakerSetup.isTFReady()) {
			LOGGER.debug("TFMatrix ready, triggering SPL computation");
			splCalculationStateModel.requestFullRecalc();
		} else {
			// The one-element array lets the lambda refer to itself for removal, which a local
			// variable cannot do inside its own initializer.
			final PropertyChangedListener[] listenerHolder = new PropertyChangedListener[1];
			listenerHolder[0] = args -> {
				// Reacts only to a tfReady change that leaves the matrix ready. It removes itself
				// first, so the recalculation is requested once.
				if (args.isChanged("tfReady") && speakerSetup.isTFReady()) {
					speakerSetup.removeEntityChangedListener(listenerHolder[0]);
					LOGGER.debug("TFMatrix ready after background computation, triggering SPL");
					splCalculationStateModel.requestFullRecalc();
				}
			};
			speakerSetup.addEntityChangedListener(listenerHolder[0]);

			// The TF matrix may have become ready before the listener was registered
			if (speakerSetup.isTFReady()) {
				speakerSetup.removeEntityChangedListener(listenerHolder[0]);
				LOGGER.debug("TFMatrix became ready during listener setup, triggering SPL");
				splCalculationStateModel.requestFullRecalc();
			}
		}
	}

}
