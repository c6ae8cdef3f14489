/*
 * Holds chart data as named groups of complex-valued data sets in a map keyed by group name, and
 * turns them into real-valued series for plotting. Data enter through pushComplexData, which
 * stores a new group per name. The transform methods read a group's sets and map each point's
 * complex y to its real part, imaginary part, modulus or argument, keeping x unchanged. Each group
 * carries its own visibility flag, which the visible-name methods read and write and which
 * exportChartData(directory) uses to pick the groups it writes to files.
 */
package com.evberen.d3.core.components.charts.model.spl.fr;

import com.evberen.common.core.config.types.charts.data.VoidChartDataExtraValue;
import com.evberen.common.model.base.exceptions.ChartModelException;
import com.evberen.common.model.spl.fr.data.matlab.MatlabFileExportException;
import com.evberen.common.model.spl.fr.data.matlab.MatlabTwoRowExportFile;
import com.evberen.common.utils.math.datasets.ComplexDataGroup;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.common.utils.math.datasets.RealDataSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartDataModel {

	//============================================================================================
	// CLASS VARIABLES
	//============================================================================================

	private static final Logger LOGGER = LoggerFactory.getLogger(ChartDataModel.class);

	public static final String PROP_COMPLEXDATAGROUPS = "complexDataGroups";
	
	
	//============================================================================================
	// OBJECT VARIABLES
	//============================================================================================

	private Map<String, ComplexDataGroup<VoidChartDataExtraValue>> complexDataGroups = new HashMap<>();

	
	//============================================================================================
	// METHODS
	//============================================================================================

	public ChartDataModel() {}
	
	/**
	 * Copies each non-null group through ComplexDataGroup's copy constructor into a new map, so
	 * adding or removing groups in either model afterwards does not affect the other; entries
	 * whose value is null are dropped rather than copied.
	 */
	public ChartDataModel(ChartDataModel original) {
		this.complexDataGroups = new HashMap<>();
		for (Map.Entry<String, ComplexDataGroup<VoidChartDataExtraValue>> entry : original.complexDataGroups.entrySet()) {
			String key = entry.getKey();
			ComplexDataGroup<VoidChartDataExtraValue> value = entry.getValue();
			if (value != null)
				this.complexDataGroups.put(key, new ComplexDataGroup<VoidChartDataExtraValue>(value));
		}
	}
	

	/**
	 * Returns the live map, not a copy, so changes made by the caller are seen by every method
	 * here.
	 */
	public Map<String, ComplexDataGroup<VoidChartDataExtraValue>> getComplexDataGroups() {
		return complexDataGroups;
	}

	/**
	 * Keeps the given map by reference.
	 */
	public void setComplexDataGroups(Map<String, ComplexDataGroup<VoidChartDataExtraValue>> complexDataGroups) {
		this.complexDataGroups = complexDataGroups;
	}
	
	/**
	 * Writes one file per visible group, named after the group inside the given directory:
	 * directory "out" and group "A" give out/A.csv where the separator is "/". Groups are visited
	 * in the HashMap's unspecified order, and the first ChartModelException ends the loop, so
	 * groups not yet reached are not written.
	 */
	public void exportChartData(String destinationDirectory) throws ChartModelException {
		for (String groupName : this.complexDataGroups.keySet()) {
			ComplexDataGroup<VoidChartDataExtraValue> complexDataGroup = this.complexDataGroups.get(groupName);
			if (complexDataGroup.isVisible()) {
				String destinationFileName = destinationDirectory + File.separator + groupName + ".csv";
				this.exportChartData(groupName, destinationFileName);
			}
		}
	}
	
	/**
	 * Hands the group's complex data sets to MatlabTwoRowExportFile and wraps its
	 * MatlabFileExportException in ChartModelException. The name must be stored, since get returns
	 * null for an unknown name and the call on it then throws NullPointerException.
	 */
	public void exportChartData(String groupName, String destinationFileName) throws ChartModelException {
		try {
			MatlabTwoRowExportFile destinationFile = new MatlabTwoRowExportFile(destinationFileName);
			destinationFile.export(this.complexDataGroups.get(groupName).getComplexData());
		}
		catch (MatlabFileExportException e) {
			throw new ChartModelException(e);
		}
	}

	/**
	 * Empties each group's data through clearData(name) but keeps the groups and their flags in
	 * the map.
	 */
	public void clearData() {
		for (String groupName : this.complexDataGroups.keySet()) {
			this.clearData(groupName);
		}
	}

	public void clearData(String groupName) {
		ComplexDataGroup<VoidChartDataExtraValue> complexDataGroup = this.complexDataGroups.get(groupName);
		if (complexDataGroup != null)
			complexDataGroup.clear();
	}

	public void pushComplexData(String groupName, List<ComplexDataSet> complexData) {
		ComplexDataGroup<VoidChartDataExtraValue> complexDataGroup = new ComplexDataGroup<>(groupName, complexData);
		// Puts a freshly built group under the name, replacing any group already stored there, so
		// state held only by the old group object does not carry over.
		this.complexDataGroups.put(groupName, complexDataGroup);

		LOGGER.trace("{} - Pushed group {}'s data into model. No. of groups stored: {}. Data (after retrieving) = {}", this.toString(), groupName, this.complexDataGroups.size(), this.complexDataGroups.get(groupName));
	}

	public ComplexDataGroup<VoidChartDataExtraValue> getComplexDataGroup(String groupName) {

		return this.complexDataGroups.get(groupName);
	}

	/**
	 * Returns null when no group has this name, unlike the name-based transform methods below,
	 * which need the group to exist.
	 */
	public List<ComplexDataSet> getComplexData(String groupName) {
		ComplexDataGroup<VoidChartDataExtraValue> complexDataGroup = this.complexDataGroups.get(groupName);
		if (complexDataGroup == null)
			return null;
		LOGGER.trace(String.format("%s - Retrieved data for group %s, No. of groups stored: %s. Data = %s", this.toString(), groupName, this.complexDataGroups.size(), complexDataGroup));
		return complexDataGroup.getComplexData();
	}
	
	/**
	 * Keeps each set's x and takes the real part of its complex y, so y = 3 + 4i gives 3. The
	 * result has one entry per input set in the same order; an empty list gives an empty list.
	 */
	public List<RealDataSet> getRealParts(List<ComplexDataSet> complexData) {
		List<RealDataSet> realPartData = new ArrayList<>();
		for (ComplexDataSet complexDataSet : complexData) {
			RealDataSet realDataSet = new RealDataSet(complexDataSet.getX(), complexDataSet.getY().getReal());
			realPartData.add(realDataSet);
		}
		return realPartData;
	}
	
	/**
	 * Same as getRealParts but takes the imaginary part, so y = 3 + 4i gives 4.
	 */
	public List<RealDataSet> getImagParts(List<ComplexDataSet> complexData) {
		List<RealDataSet> imagPartData = new ArrayList<>();
		for (ComplexDataSet complexDataSet : complexData) {
			RealDataSet imagDataSet = new RealDataSet(complexDataSet.getX(), complexDataSet.getY().getImaginary());
			imagPartData.add(imagDataSet);
		}
		return imagPartData;
	}
	
	/**
	 * Takes Complex.abs(), the modulus, then passes it through unitConverter once per point: y = 3
	 * + 4i gives 5 before conversion.
	 */
	public List<RealDataSet> getModuli(List<ComplexDataSet> complexData, Function<Double, Double> unitConverter) {
		List<RealDataSet> modulusData = new ArrayList<>();
		for (ComplexDataSet complexDataSet : complexData) {
			RealDataSet realDataSet = new RealDataSet(complexDataSet.getX(), unitConverter.apply(complexDataSet.getY().abs()));
			modulusData.add(realDataSet);
		}
		return modulusData;
	}
	
	/**
	 * Complex.getArgument() gives atan2(imaginary, real) in radians between -π and π, which
	 * unitConverter then maps: y = 3 + 4i gives about 0.927 rad, or about 53.13 with a
	 * radians-to-degrees converter.
	 */
	public List<RealDataSet> getArguments(List<ComplexDataSet> complexData, Function<Double, Double> unitConverter) {
		List<RealDataSet> argumentData = new ArrayList<>();
		for (ComplexDataSet complexDataSet : complexData) {
			RealDataSet realDataSet = new RealDataSet(complexDataSet.getX(), unitConverter.apply(complexDataSet.getY().getArgument()));
			argumentData.add(realDataSet);
		}
		return argumentData;
	}

	/**
	 * Looks up the group and delegates to the list-based overload; the name must be stored in the
	 * map.
	 */
	public List<RealDataSet> getRealParts(String groupName) {
		List<ComplexDataSet> complexData = this.complexDataGroups.get(groupName).getComplexData();
		return getRealParts(complexData);
	}
	
	public List<RealDataSet> getImagParts(String groupName) {
		List<ComplexDataSet> complexData = this.complexDataGroups.get(groupName).getComplexData();
		return getImagParts(complexData);
	}
	
	public List<RealDataSet> getModuli(String groupName, Function<Double, Double> unitConverter) {
		List<ComplexDataSet> complexData = this.complexDataGroups.get(groupName).getComplexData();
		return getModuli(complexData, unitConverter);
	}
	
	public List<RealDataSet> getArguments(String groupName, Function<Double, Double> unitConverter) {
		List<ComplexDataSet> complexData = this.complexDataGroups.get(groupName).getComplexData();
		return getArguments(complexData, unitConverter);
	}

	/**
	 * Turns every group's flag off, leaving the groups and their data in place.
	 */
	public void clearVisibleGroupNames() {
		for (String groupName : this.complexDataGroups.keySet()) {
			ComplexDataGroup<VoidChartDataExtraValue> complexDataGroup = this.complexDataGroups.get(groupName);
			if (complexDataGroup.isVisible())
				complexDataGroup.setVisible(false);
		}
	}

	/**
	 * Collects the names of groups whose flag is set, in the map's iteration order.
	 */
	public List<String> getVisibleGroupNames() {
		List<String> visibleGroupNames = new ArrayList<>();

		for (String groupName : this.complexDataGroups.keySet()) {
			ComplexDataGroup<VoidChartDataExtraValue> complexDataGroup = this.complexDataGroups.get(groupName);
			if (complexDataGroup.isVisible())
				visibleGroupNames.add(groupName);
		}

		return visibleGroupNames;
	}

	/**
	 * Only turns flags on: listed names become visible, unlisted groups keep their current flag,
	 * and listed names with no stored group are ignored. Call clearVisibleGroupNames first to make
	 * the list the exact visible set.
	 */
	public void setVisibleGroupNames(List<String> visibleGroupNames) {
		for (String groupName : this.complexDataGroups.keySet()) {
			if (visibleGroupNames.contains(groupName)) {
				ComplexDataGroup<VoidChartDataExtraValue> complexDataGroup = this.complexDataGroups.get(groupName);
				complexDataGroup.setVisible(true);
			}
		}
	}
}
