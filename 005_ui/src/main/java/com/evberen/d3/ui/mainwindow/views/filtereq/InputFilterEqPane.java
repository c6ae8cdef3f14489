/*
 * Shows an EQ graph above a horizontally scrollable filter bank for one speaker setup's input
 * filter set, with an unmanaged close button drawn over the top-right corner. initialize must run
 * first. It fills the shared model from the setup, the device library's frequency vector, the
 * user's bandwidth setting and a session debug flag, then hands that same model to the graph and
 * the bank. It also links graph hover to bank highlighting. Later callers may pin the control
 * height, save and restore the bank's horizontal scroll, test whether the setup still holds the
 * same filter set, and dispose all three parts.
 */
package com.evberen.d3.ui.mainwindow.views.filtereq;

import com.evberen.common.core.services.filter.DefaultEqChannelService;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.ui.components.filtereq.EQGraph;
import com.evberen.common.ui.components.filtereq.FilterBank;
import com.evberen.common.ui.components.filtereq.model.FilterEQModel;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.config.SessionDebugSettings;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/**
 * Input filter EQ panel for one speaker setup.
 *
 * <p>Builds the EQ graph and filter bank controls for the setup and reports when its close
 * button is pressed.
 */
public class InputFilterEqPane extends VBox {
	private static final String FILTER_EQ_STYLESHEET =
			"/com/evberen/common/javafx/components/controls/filter-eq.css";
	/**
	 * Bottom padding of the whole pane, applied in initialize.
	 */
	private static final double CONTROLS_BOTTOM_GAP = 6d;
	/**
	 * Extra height added in pinControlsHeight so the bank's horizontal scroll bar does not cover
	 * its controls.
	 */
	private static final double HORIZONTAL_SCROLLBAR_ALLOWANCE = 16d;
	private static final double CONTROLS_MIN_HEIGHT = 120d;
	private static final double CONTROLS_MAX_HEIGHT = 280d;
	/**
	 * Gap between the close button and both the top edge and the right edge of the pane.
	 */
	private static final double CLOSE_BUTTON_INSET = 6d;

	@Inject private EQGraph chartPane;
	@Inject private FilterBank filterBank;
	@Inject private FilterEQModel model;
	@Inject private DeviceLibraryService libraryService;
	@Inject private SessionDebugSettings sessionDebugSettings;
	@Inject private D3UserConfig userConfig;

	private ScrollPane filterBankScroll;
	private SpeakerSetup setup;
	/** The filter set the controls were built from; see {@link #isShowingCurrentBank}. */
	private FilterSet builtFrom;
	private Button closeButton;
	private Runnable onCloseRequest;

	public InputFilterEqPane() {
		getStyleClass().add("input-filter-eq-pane");
	}

	public void initialize(SpeakerSetup setup) {
		this.setup = setup;
		// Stores the set reference so isShowingCurrentBank can compare identities later.
		builtFrom = setup.getInputFilterSet();
		chartPane.getStylesheets().add(FILTER_EQ_STYLESHEET);
		filterBank.getStylesheets().add(FILTER_EQ_STYLESHEET);
		filterBank.setSortSameTypeByFrequency(false);
		// Lets the bank offer only the values isValueSelectable accepts.
		filterBank.setValueSelectable(InputFilterEqPane::isValueSelectable);

		// The model gets what InputFilterSetFactory.eqCurveView returns for the set, while
		// builtFrom keeps the set itself.
		model.setFilterSet(InputFilterSetFactory.eqCurveView(setup.getInputFilterSet()));
		model.setFreqVector(libraryService.getFreqVector());
		model.setBandwidthInQ(userConfig.inputEqBandwidthInQ());
		model.setShowHiddenFilters(sessionDebugSettings.isShowFactoryVoicing());
		// Runs after every setter above, so it sees the full configuration.
		model.initialize();

		// Graph and bank share one model instance, so a change made in either shows in both.
		chartPane.initialize(model);
		filterBank.initialize(model);

		filterBankScroll = new ScrollPane(filterBank);
		filterBankScroll.setFitToHeight(true);
		filterBankScroll.setFitToWidth(true);
		filterBankScroll.getStyleClass().add("filter-bank-scroll");
		// The graph takes all spare height; the bank's scroll area gets a fixed height from
		// pinControlsHeight.
		VBox.setVgrow(chartPane, Priority.ALWAYS);
		setPadding(new Insets(0, 0, CONTROLS_BOTTOM_GAP, 0));
		closeButton = createCloseButton();
		// setAll replaces any earlier children. The close button comes last so it is painted above
		// the graph.
		getChildren().setAll(chartPane, filterBankScroll, closeButton);
		filterBank.buildFilterEqPane();

		chartPane.hoveredFilterProperty().addListener((obs, oldFilter, newFilter) -> {
			// A null hover clears the bank's highlight.
			filterBank.highlightFilterNameProperty().set(newFilter == null ? null : newFilter.getName());
		});
	}

	private Button createCloseButton() {
		Button close = new Button("\u2715");
		close.getStyleClass().addAll("small-button", "filter-eq-close-button");
		close.setFocusTraversable(false);
		close.setTooltip(new Tooltip("Close the input EQ"));
		close.setOnAction(event -> {
			if (onCloseRequest != null) {
				onCloseRequest.run();
			}
		});
		// Unmanaged, so the VBox does not stack it with the other children; layoutChildren places
		// it instead.
		close.setManaged(false);
		return close;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Before initialize there is no button to place.
		if (closeButton == null) {
			return;
		}

		double width = closeButton.prefWidth(-1);
		double height = closeButton.prefHeight(width);
		closeButton.resize(width, height);
		// Example: pane width 300 and button width 24 give x = 300 − 24 − 6 = 270 and y = 6.
		closeButton.relocate(getWidth() - width - CLOSE_BUTTON_INSET, CLOSE_BUTTON_INSET);
	}

	public void setOnCloseRequest(Runnable onCloseRequest) {
		this.onCloseRequest = onCloseRequest;
	}

	/**
	 * Pins the control pane's height to the filter bank's preferred height plus room for the
	 * horizontal scrollbar, clamped between a minimum and a maximum height.
	 */
	public void pinControlsHeight() {
		// Forces CSS and layout first so the bank's preferred height reflects its styled content.
		// Example: prefHeight 80 gives 96, clamped to 120; 150 gives 166; 300 gives 316, clamped
		// to 280.
		applyCss();
		layout();
		double needed = filterBank.prefHeight(-1) + HORIZONTAL_SCROLLBAR_ALLOWANCE;
		double pinned = Math.min(Math.max(needed, CONTROLS_MIN_HEIGHT), CONTROLS_MAX_HEIGHT);
		filterBankScroll.setPrefHeight(pinned);
		// Also setting the max height stops the VBox from stretching the scroll area past the
		// pinned value.
		filterBankScroll.setMaxHeight(pinned);
	}

	public void dispose() {
		chartPane.dispose();
		filterBank.dispose();
		model.dispose();
	}

	/**
	 * Whether this pane was built from the setup's <em>current</em> input filter set.
	 */
	public boolean isShowingCurrentBank() {
		// True before initialize. Compares references, so swapping in an equal but different set
		// object makes this false.
		return setup == null || setup.getInputFilterSet() == builtFrom;
	}

	public SpeakerSetup getSetup() {
		return setup;
	}

	public double getHScrollValue() {
		// Returns 0 before initialize; the setter does nothing then.
		return filterBankScroll != null ? filterBankScroll.getHvalue() : 0d;
	}

	public void setHScrollValue(double value) {
		if (filterBankScroll != null) {
			filterBankScroll.setHvalue(value);
		}
	}

	private static boolean isValueSelectable(com.evberen.common.core.components.charts.data.filtereq.FilterEQParam param,
											Object value) {
		// A LineaFilterShape value is selectable only if DefaultEqChannelService.isShapeModelled
		// accepts it; every other value is selectable.
		if (value instanceof LineaFilterShape shape) {
			return DefaultEqChannelService.isShapeModelled(shape);
		}
		return true;
	}

}
