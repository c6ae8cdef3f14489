/*
 * Pairs a ChartDataModel with a JavaFX boolean ready flag and forwards every data operation
 * (pushing, reading, transforming, exporting, clearing and group visibility) to that inner model,
 * adding trace logging around pushes, reads and visibility changes. Copies go through updateFrom,
 * which duplicates the inner model through its copy constructor and copies the flag's value. The
 * inner model can be swapped with setChartDataModel, after which every forwarded call works on the
 * new instance.
 */
package com.evberen.d3.core.components.charts.model.spl.fr;

import com.evberen.common.model.base.exceptions.ChartModelException;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.common.utils.math.datasets.RealDataSet;
import com.evberen.d3.model.persistence.base.PersistValue;

import java.util.List;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartModel
{

	//============================================================================================
	// CLASS VARIABLES
	//============================================================================================

	private static final Logger LOGGER = LoggerFactory.getLogger(ChartModel.class);

	public static final String PROP_CHARTDATAMODEL = "chartDataModel";
	public static final String PROP_READY = "ready";


	//============================================================================================
	// OBJECT VARIABLES
	//============================================================================================

	private ChartDataModel chartDataModel = new ChartDataModel();

	/**
	 * Marked for persistence by PersistValue; the field is final, so listeners and bindings
	 * attached through readyProperty stay on the same property object, and updates change only its
	 * value.
	 */
	@PersistValue
	private final BooleanProperty ready = new SimpleBooleanProperty();


	//============================================================================================
	// METHODS
	//============================================================================================

	public ChartModel() {}

	/**
	 * Builds a copy whose group map is separate from the original's, through updateFrom.
	 */
	public ChartModel(ChartModel original) {
		this();
		this.updateFrom(original);
	}

	/**
	 * Replaces this model's data with a copy of the original's only when the original has one; if
	 * that is null, the current data model is kept. The ready value is set on the existing
	 * property, so listeners attached here are notified of the change.
	 */
	public void updateFrom(ChartModel original) {
		if (original.chartDataModel != null)
			this.chartDataModel = new ChartDataModel(original.chartDataModel);

		this.ready.set(original.ready.get());
	}


	public void init() {}

	public ChartDataModel getChartDataModel() {
		return chartDataModel;
	}

	public void setChartDataModel(ChartDataModel chartDataModel) {
		this.chartDataModel = chartDataModel;
	}


	public BooleanProperty readyProperty() {
		return this.ready;
	}

	/**
	 * Boxes the property's primitive value, so the result is never null; a new property starts as
	 * false.
	 */
	public Boolean isReady() {
		return this.ready.get();
	}

	public void setReady(Boolean hasData) {
		this.ready.set(hasData);
	}

	public void exportChartData(String destinationDirectory) throws ChartModelException {
		this.chartDataModel.exportChartData(destinationDirectory);
	}

	public void exportChartData(String groupName, String destinationFileName) throws ChartModelException {
		this.chartDataModel.exportChartData(groupName, destinationFileName);
	}

	public void clearData() {
		this.chartDataModel.clearData();
	}

	public void clearData(String groupName) {
		this.chartDataModel.clearData(groupName);		
	}

	public List<RealDataSet> getRealParts(List<ComplexDataSet> complexData) {
		return this.chartDataModel.getRealParts(complexData);
	}

	public List<RealDataSet> getImagParts(List<ComplexDataSet> complexData) {
		return this.chartDataModel.getImagParts(complexData);
	}

	public List<RealDataSet> getModuli(List<ComplexDataSet> complexData, Function<Double, Double> unitConverter) {
		return this.chartDataModel.getModuli(complexData, unitConverter);
	}

	/**
	 * Uses the identity converter, so moduli come back unconverted: y = 3 + 4i gives 5.
	 */
	public List<RealDataSet> getModuli(List<ComplexDataSet> complexData) {
		return this.chartDataModel.getModuli(complexData, r->r);
	}

	public List<RealDataSet> getArguments(List<ComplexDataSet> complexData, Function<Double, Double> unitConverter) {
		return this.chartDataModel.getArguments(complexData, unitConverter);
	}

	/**
	 * Returns null when no group has this name; the null is logged and passed on.
	 */
	public List<ComplexDataSet> getComplexData(String groupName) {
		List<ComplexDataSet> complexData = this.chartDataModel.getComplexData(groupName);

		LOGGER.trace("{}: Retrieved group {}'s data from model's volatile data store. Data: {}", this, groupName, complexData);

		return complexData;
	}

	public List<RealDataSet> getRealParts(String groupName) {
		return this.chartDataModel.getRealParts(groupName);
	}

	public List<RealDataSet> getImagParts(String groupName) {
		return this.chartDataModel.getImagParts(groupName);
	}

	public List<RealDataSet> getModuli(String groupName, Function<Double, Double> unitConverter) {
		return this.chartDataModel.getModuli(groupName, unitConverter);
	}

	public List<RealDataSet> getArguments(String groupName, Function<Double, Double> unitConverter) {
		return this.chartDataModel.getArguments(groupName, unitConverter);
	}

	public void pushComplexData(String groupName, List<ComplexDataSet> complexData) {

		LOGGER.trace("{}: Pushing group {}'s data into model's volatile data store. Data: {}", this, groupName, complexData);

		this.chartDataModel.pushComplexData(groupName, complexData);
	}

	/**
	 * The group must already exist, since getComplexDataGroup returns null for an unknown name and
	 * calling setVisible on it throws NullPointerException.
	 */
	public void setVisible(String groupName, boolean showOnChart) {
		LOGGER.trace("Setting group {}'s showOnChart flag to {}", groupName, showOnChart);
		this.chartDataModel.getComplexDataGroup(groupName).setVisible(showOnChart);
	}

	public void clearVisibleGroupNames() {
		LOGGER.trace("Clearing all visible group names...");
		this.chartDataModel.clearVisibleGroupNames();
	}

	public List<String> getVisibleGroupNames() {
		return this.chartDataModel.getVisibleGroupNames();
	}

	/**
	 * Only makes the listed groups visible; the others keep their flags, so pair it with
	 * clearVisibleGroupNames to set the exact visible set.
	 */
	public void setVisibleGroupNames(List<String> visibleGroupNames) {
		this.chartDataModel.setVisibleGroupNames(visibleGroupNames);
	}

}
