package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.ui.base.components.solve.SolveButtonSkin;
import com.evberen.d3.ui.base.components.solve.SolveTrigger;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;

/**
 * Solve Splay button with lock checkbox and throw control.
 * The solve itself is delegated to the {@link SolveTrigger}; lock and rolloff changes go
 * through {@link ArraySetupService}.
 * <p>
 * {@link SolveTrigger} callback is injected with a Runnable to reset the button state.
 */
public class D4SplaySolveControls extends VBox {

	private static final String CAPTION_STYLE =
			"-fx-text-fill: #666666; -fx-font-size: 11px;";
	/**
	 * Slider range in dB per distance doubling; the initial value 2 sits inside it and matches the
	 * "2.0 dB" placeholder label.
	 */
	private static final double ROLLOFF_MIN = 0;
	private static final double ROLLOFF_MAX = 4;

	// --- Injected dependencies ---
	private final ControlsFactoryUIService controlsFactory;
	private final ArraySetupService arraySetupService;
	/**
	 * Fixed at construction; when true, lockCheckBox, throwLabel, rolloffSlider and
	 * rolloffValueLabel are never created and stay null.
	 */
	private final boolean buttonOnly;

	// --- State ---
	private D4SliceModel model;
	private SpeakerSetup setup;

	// --- Callback ---
	private SolveTrigger onSolveSplayRequested;

	private Button solveButton;
	private Polygon spinnerIcon;
	private Animation spinnerAnim;

	/**
	 * UI checkbox mirroring {@link SpeakerSetup#isSplayLocked()}. {@code null} on the
	 * button-only instance.
	 */
	private CheckBox lockCheckBox;

	/**
	 * Fixed-width "Throw" caption label paired with {@link #rolloffSlider}. Held as a field so
	 * its disabled state can be set together with the slider and value label.
	 */
	private Label throwLabel;

	/**
	 * Splay rolloff slider. {@code null} on the button-only instance.
	 */
	private Slider rolloffSlider;

	private Label rolloffValueLabel;

	private static final double THROW_LABEL_WIDTH = 30;
	private static final double SLIDER_ROW_SPACING = 3;

	private final Tooltip splaySolveDisabledTooltip = new Tooltip("Solve Splay is currently disabled; please draw a slice and assign an audience segment");
	private final Tooltip splaySolveLockedTooltip = new Tooltip("Solve Splay is currently locked; to re-enable, please uncheck the 'lock' option");

	// --- Internal flags ---
	/** {@code true} while a solve request started by this component is in flight. */
	private boolean inFlight;

	/** Guard against re-entrant lock-checkbox updates. */
	private boolean lockUpdating;

	/** Guard against re-entrant rolloff-slider updates. */
	private boolean rolloffUpdating;

	/** Captured lambda for clean removal of the setup listener at dispose time. */
	private PropertyChangedListener setupPropertyListener;

	/** Handles of the listeners attached to the current D4 slice model. */
	private final ListenerHandles sliceModelListenerHandles = new ListenerHandles();

	/** Tracks the D4SliceModel currently listened to, to detach before re-attach. */
	private D4SliceModel listenedSliceModel;

	/**
	 * Creates a new D4 splay solve controls component.
	 * @param controlsFactory factory service for button creation
	 * @param arraySetupService service used to change the splay lock and rolloff
	 * @param buttonOnly when {@code true} the lock checkbox + rolloff control are hidden
	 */
	public D4SplaySolveControls(ControlsFactoryUIService controlsFactory,
			ArraySetupService arraySetupService, boolean buttonOnly) {
		this.controlsFactory = controlsFactory;
		this.arraySetupService = arraySetupService;
		this.buttonOnly = buttonOnly;
		setSpacing(4);
		setPadding(new Insets(0));
		buildControls();
	}

	// ==================== UI Construction ====================

	private void buildControls() {
		// Min width equals pref width so the caption doesn't shrink when the graphic switches
		// between spinner and static icon.
		solveButton = controlsFactory.createButton("Solve Splay");
		solveButton.setPrefWidth(115);
		solveButton.setMinWidth(115);

		spinnerIcon = SolveButtonSkin.createSpinnerIcon();
		spinnerAnim = SolveButtonSkin.createSpinnerAnim(spinnerIcon);

		solveButton.setGraphic(spinnerIcon);

		solveButton.setOnAction(e -> handleClick());

		if (buttonOnly) {
			// Button-only instance: just the button, no row / lock / rolloff.
			getChildren().add(solveButton);
		} else {
			// Full instance: button + lock checkbox row + rolloff slider.
			lockCheckBox = new CheckBox("lock");
			lockCheckBox.setStyle("-fx-font-size: 11px;");
			lockCheckBox.selectedProperty().addListener((obs, wasSelected, isNowSelected) -> {
				// Skips writes caused by syncFromSetup and any toggle before a setup is bound, so
				// programmatic syncs never round-trip into the service.
				if (lockUpdating || setup == null) return;
				arraySetupService.setSplayLocked(setup, isNowSelected);
				updateButtonVisual();
			});

			HBox buttonRow = new HBox(7, solveButton, lockCheckBox);
			buttonRow.setAlignment(Pos.CENTER_LEFT);
			getChildren().add(buttonRow);

			buildRolloffRow();
		}

		updateButtonVisual();
	}

	/**
	 * Builds the splay rolloff row — a Slider + live value label — followed by a
	 * "per distance double" caption indented under the slider. Mounted under the Solve/lock
	 * row only on the full instance.
	 * <p>
	 * While the slider is being dragged only the value label is updated; the value is
	 * committed once dragging ends, or immediately for keyboard / click changes.
	 */
	private void buildRolloffRow() {
		// With major unit 1 and 3 minor ticks, snapping lands on 0.25 steps, matching the block
		// increment: 0, 0.25, 0.5 … 4.
		rolloffSlider = new Slider(ROLLOFF_MIN, ROLLOFF_MAX, 2);
		rolloffSlider.setBlockIncrement(0.25);
		rolloffSlider.setMajorTickUnit(1);
		rolloffSlider.setMinorTickCount(3);
		rolloffSlider.setSnapToTicks(true);
		rolloffSlider.setShowTickMarks(false);
		rolloffSlider.setPrefWidth(140);
		rolloffSlider.setTooltip(new Tooltip("dB/2x"));

		throwLabel = new Label("Throw");
		throwLabel.setStyle(CAPTION_STYLE);
		throwLabel.setPrefWidth(THROW_LABEL_WIDTH);
		throwLabel.setMinWidth(THROW_LABEL_WIDTH);

		rolloffValueLabel = new Label("2.0 dB");
		rolloffValueLabel.setStyle(CAPTION_STYLE);

		rolloffSlider.valueProperty().addListener((obs, o, n) -> {
			rolloffValueLabel.setText(String.format("%.1f dB", n.doubleValue()));
			// During a drag only the label follows; committing here too would send one service
			// change per intermediate value.
			if (!rolloffSlider.isValueChanging()) commitRolloff(); // keyboard / click — one-shot
		});
		rolloffSlider.valueChangingProperty().addListener((obs, wasChanging, isChanging) -> {
			// Fires once when the thumb is released, giving a single commit for the whole drag.
			if (!isChanging) commitRolloff(); // drag end
		});

		HBox sliderRow = new HBox(SLIDER_ROW_SPACING, throwLabel, rolloffSlider, rolloffValueLabel);
		sliderRow.setAlignment(Pos.CENTER_LEFT);

		Label caption = new Label("per distance double");
		caption.setStyle(CAPTION_STYLE);
		// Left inset of 41 is the 30 px Throw label plus 3 px row spacing plus roughly the
		// slider's left padding, so the caption lines up under the track.
		caption.setPadding(new Insets(0, 0, 0, 41));

		VBox rolloffBox = new VBox(0, sliderRow, caption);
		rolloffBox.setAlignment(Pos.TOP_LEFT);

		getChildren().add(rolloffBox);
	}

	/**
	 * Commits the current slider value through {@link ArraySetupService#changeSplayRolloff}
	 * when it differs from the setup's current rolloff.
	 */
	private void commitRolloff() {
		// rolloffUpdating is set while syncFromSetup writes the slider, so values pulled from the
		// setup are not pushed back.
		if (rolloffUpdating || setup == null || rolloffSlider == null) return;
		double v = rolloffSlider.getValue();
		// Exact double comparison; snapping keeps values on 0.25 steps so an unchanged slider
		// compares equal and no redundant change is sent.
		if (v != setup.getSplayRolloff()) {
			// Guard stays set during the service call in case it fires a rolloff change that
			// re-enters via the slider listeners.
			rolloffUpdating = true;
			try {
				arraySetupService.changeSplayRolloff(setup, v);
			} finally {
				rolloffUpdating = false;
			}
		}
	}

	// ==================== Click Handler ====================

	private void handleClick() {
		// A click without a trigger or with prerequisites unmet is ignored, leaving the button
		// state unchanged.
		if (onSolveSplayRequested == null || !isSplaySolveReady()) return;
		// Set before calling the trigger so the spinner shows even if the solve completes
		// synchronously and resets immediately.
		inFlight = true;
		updateButtonVisual();
		onSolveSplayRequested.onClick(() -> {
			// --- Reset callback ---
			inFlight = false;
			updateButtonVisual();
		});
	}

	/**
	 * Returns {@code true} when splay solve prerequisites are satisfied: a D4 slice model
	 * exists, a UserSection is drawn, and both the start and stop coverage extent positions
	 * are set. Checks the current dialog model first, then falls back to the persisted model.
	 * @return {@code true} if all prerequisites met
	 */
	private boolean isSplaySolveReady() {
		D4SliceModel slice = currentSlice();
		if (slice == null) return false;
		UserSection us = slice.getUserSection();
		if (us == null) return false;
		// Readiness only checks that a section and both extent positions exist; audience and
		// reference checks live in SliceSolvePrerequisites.
		return slice.getStartCoverageExtentPosition() != null &&
				slice.getStopCoverageExtentPosition() != null;
	}

	/**
	 * Returns the slice model used for readiness / overlay wiring: {@link #model} if set,
	 * otherwise the setup's persisted slice.
	 */
	private D4SliceModel currentSlice() {
		// The dialog's working model takes precedence over the persisted one.
		if (model != null) return model;
		if (setup != null) return setup.getPersistedD4SliceModel();
		return null;
	}

	// ==================== Visual Update ====================

	/**
	 * Updates the button icon and enabled state based on prerequisites,
	 * in-flight state, and solve state.
	 */
	private void updateButtonVisual() {
		// Both tooltips are removed first so at most one is installed after each pass, whichever
		// branch runs.
		Tooltip.uninstall(this, splaySolveDisabledTooltip);
		Tooltip.uninstall(this, splaySolveLockedTooltip);
		if (inFlight) {
			SolveButtonSkin.applyComputing(solveButton, spinnerIcon, spinnerAnim);
			// While in flight, rolloff and lock are both disabled so neither changes under a
			// running solve.
			setAuxDisabled(true, true);
			return;
		}

		// A solve started elsewhere also blocks this button even when this component is not in
		// flight.
		boolean solving = setup != null && setup.isSolveInProgress();
		if (!solving && setup != null && isSplaySolveReady()) {
			if (setup.isSplaySolveStale()) {
				SolveButtonSkin.applyDirty(solveButton, spinnerIcon, spinnerAnim);
			} else {
				SolveButtonSkin.applyClean(solveButton, spinnerIcon, spinnerAnim);
			}
			boolean locked = setup.isSplayLocked();
			if(locked) {
				Tooltip.install(this, splaySolveLockedTooltip);
			}
			// When locked, only the button and rolloff are disabled; the checkbox stays enabled so
			// the user can unlock.
			solveButton.setDisable(locked);
			setAuxDisabled(locked, false);
		} else {
			SolveButtonSkin.applyDisabled(solveButton, spinnerIcon, spinnerAnim);
			// The lock checkbox stays usable when merely not ready, but not during a solve or
			// without a setup.
			setAuxDisabled(true, solving || setup == null);
			// The disabled tooltip explains missing prerequisites only; a running solve or missing
			// setup installs no tooltip.
			if(!isSplaySolveReady()) {
				Tooltip.install(this, splaySolveDisabledTooltip);
			}
		}
	}

	/**
	 * Sets the disabled state of the non-button auxiliary controls (rolloff
	 * label/slider/value label and lock checkbox) together. The Solve button's own disabled
	 * state is owned by {@link #updateButtonVisual()} and is not touched here.
	 */
	private void setAuxDisabled(boolean rolloffDisabled, boolean lockDisabled) {
		if (throwLabel != null) throwLabel.setDisable(rolloffDisabled);
		if (rolloffSlider != null) rolloffSlider.setDisable(rolloffDisabled);
		if (rolloffValueLabel != null) rolloffValueLabel.setDisable(rolloffDisabled);
		if (lockCheckBox != null) lockCheckBox.setDisable(lockDisabled);
	}

	// ==================== Public API ====================

	/**
	 * Registers the callback for splay solve requests.
	 * @param trigger the solve trigger callback
	 */
	public void setOnSolveSplayRequested(SolveTrigger trigger) {
		this.onSolveSplayRequested = trigger;
	}

	/**
	 * Sets the D4 slice model used for readiness wiring.
	 *
	 * @param model the D4 slice model (may be {@code null} for no slice)
	 */
	public void setD4SliceModel(D4SliceModel model) {
		// --- Detach old listener ---
		detachSliceModelListener();
		// Detach must read the old model through listenedSliceModel before this assignment changes
		// currentSlice.
		this.model = model;
		// --- Attach new listener ---
		attachSliceModelListener();
		updateButtonVisual();
	}

	/**
	 * Sets the SpeakerSetup entity providing lock state, dirty flag, and solve state.
	 * Also initializes the lock checkbox and rolloff slider from the setup's current state.
	 * @param setup the speaker setup
	 */
	public void setSpeakerSetup(SpeakerSetup setup) {
		// --- Detach old listener ---
		detachSetupListener();
		// Detach must run against the old setup before it is replaced, or the listener would stay
		// on it.
		this.setup = setup;
		// --- Attach new listener ---
		attachSetupListener();
		// Sync precedes the visual refresh so the lock state and the button agree.
		syncFromSetup();
		updateButtonVisual();
	}

	/**
	 * Detaches all listeners and stops the spinner animation.
	 * Must be called when this component is being permanently removed.
	 */
	public void dispose() {
		detachSetupListener();
		detachSliceModelListener();
		// Stops the spinner so a disposed in-flight component does not keep animating.
		if (spinnerAnim != null) spinnerAnim.stop();
	}

	// ==================== Setup Sync ====================

	/**
	 * Syncs lock checkbox + rolloff slider from the bound {@link SpeakerSetup}'s current
	 * state. Both writes are guarded against re-entrant changed listeners. The button-only
	 * instance leaves both controls null and skips each block.
	 */
	private void syncFromSetup() {
		if (setup == null) return;
		if (lockCheckBox != null) {
			lockUpdating = true;
			try {
				lockCheckBox.setSelected(setup.isSplayLocked());
			} finally {
				lockUpdating = false;
			}
		}
		if (rolloffSlider != null) {
			rolloffUpdating = true;
			try {
				rolloffSlider.setValue(setup.getSplayRolloff());
				// The label is set explicitly because the slider's listener does not fire when the
				// value is unchanged.
				rolloffValueLabel.setText(String.format("%.1f dB", setup.getSplayRolloff()));
			} finally {
				rolloffUpdating = false;
			}
		}
	}

	// ==================== Setup listener ====================

	/**
	 * Attaches a listener on the bound {@link SpeakerSetup} that re-syncs the controls and
	 * refreshes the button visual on stale / locked / rolloff / solve-in-progress /
	 * persisted slice model changes.
	 */
	private void attachSetupListener() {
		if (setup == null) return;
		setupPropertyListener = pce -> {
			String prop = pce.getPropertyName();
			if ("splaySolveStale".equals(prop)
					|| "splayLocked".equals(prop)
					|| "splayRolloff".equals(prop)
					|| "solveInProgress".equals(prop)
					|| "persistedD4SliceModel".equals(prop)) {
				// Property changes may arrive off the FX thread; all UI work is marshalled onto
				// it.
				Platform.runLater(() -> {
					syncFromSetup();
					updateButtonVisual();
				});
			}
		};
		setup.addEntityChangedListener(setupPropertyListener);
	}

	private void detachSetupListener() {
		if (setup != null && setupPropertyListener != null) {
			setup.removeEntityChangedListener(setupPropertyListener);
		}
		// Cleared even when setup is null so a later attach never reuses a stale listener
		// reference.
		setupPropertyListener = null;
	}

	// ==================== Source-model listener ====================

	/**
	 * Attaches a listener on the current source D4 slice model that refreshes button visual
	 * whenever the coverage extent positions or the user section change.
	 */
	private void attachSliceModelListener() {
		// Listens to whatever currentSlice returns, the persisted slice when no model is set; a
		// persisted-slice change is handled by the setup listener.
		listenedSliceModel = currentSlice();
		if (listenedSliceModel == null) return;
		com.evberen.common.model.base.listeners.ChangeListener listener = n -> {
			// Only props that affect readiness.
			if (n.isChanged("startCoverageExtentPosition")
					|| n.isChanged("stopCoverageExtentPosition")
					|| n.isChanged("userSection")) {
				// Only the visual is refreshed; slice changes don't affect the lock or rolloff
				// values.
				Platform.runLater(this::updateButtonVisual);
			}
		};
		sliceModelListenerHandles.attachListener(listenedSliceModel, listener);
	}

	private void detachSliceModelListener() {
		sliceModelListenerHandles.detachAll();
		listenedSliceModel = null;
	}
}
