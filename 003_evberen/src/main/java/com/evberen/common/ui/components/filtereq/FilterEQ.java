/*
 * A split pane showing the response chart beside the filter controls, both sharing one injected
 * model. initialize sets up the model first, then the two views that read it, and adds them in
 * that order. dispose releases the views before the model, and the setters pass their values
 * straight to the model.
 */
package com.evberen.common.ui.components.filtereq;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.ui.components.filtereq.model.FilterEQModel;

import javafx.application.Platform;
import javafx.scene.control.SplitPane;

import javax.inject.Inject;

public class FilterEQ extends SplitPane {

	private static final String controlSpecificStylesheet = "/com/evberen/common/javafx/components/controls/filter-eq.css";
	private static final int MIN_WIDTH_IN_FILTER_CONTROLS = 10;

	@Inject
	EQGraph chartPane;

	@Inject
	FilterBank filterBank;

	@Inject
	FilterEQModel model;

	public FilterEQ() {
		this.getStylesheets().add(controlSpecificStylesheet);
		this.getStyleClass().add("root-layout");
	}

	public void initialize() {
		model.initialize();

		chartPane.initialize(model);
		filterBank.initialize(model);

		getItems().addAll(chartPane, filterBank);
		// Deferred to a later run on the JavaFX application thread, after the items have been
		// added; 0.6 gives the chart 60% of the width.
		Platform.runLater(() -> setDividerPositions(0.6));
		setMinWidth(1000);
	}

	public void dispose() {
		chartPane.dispose();
		filterBank.dispose();
		model.dispose();
	}

	public void setFilterSet(FilterSet filterSet) {
		model.setFilterSet(filterSet);
	}

	public void setBandwidthInQ(boolean bandwidthInQ) {
		model.setBandwidthInQ(bandwidthInQ);
	}

	public void setShowHiddenFilters(boolean showHiddenFilters) {
		model.setShowHiddenFilters(showHiddenFilters);
	}

	public EQGraph getChartPane() {
		return chartPane;
	}

	public FilterBank getFilterBank() {
		return filterBank;
	}



}
