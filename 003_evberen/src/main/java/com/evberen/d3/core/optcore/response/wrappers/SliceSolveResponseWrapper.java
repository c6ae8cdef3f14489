package com.evberen.d3.core.optcore.response.wrappers;

import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.common.preset.xsd.slice.results.SliceResults;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;

/**
 * Result of a slice solve: the acoustic results, the line array, the optimised filters (parsed
 * and as XML), the amp stack export file, the source to filter-set and elemental-group maps, the
 * optimisation export XML and the EQ impulse responses (one row per elemental group). The short
 * form (older solve) leaves the last five null.
 */
public class SliceSolveResponseWrapper {

	private final SliceResults sliceResults;
	private final D3LineArray d3LineArray;
	private final FilterContainer filterContainer;
	private final String ampStackExportFilePath;
	private final String filterContainerXml;
	private final String[] sourceToFilterSetMap;
	private final int[] elemGroupMap;
	private final String d3OptimExportXml;
	private final double[][] eqImpulseResponse;

	public SliceSolveResponseWrapper(SliceResults sliceResults, D3LineArray d3LineArray,
			FilterContainer filterContainer, String ampStackExportFilePath) {
		// This short form leaves the filter XML, both maps, the export XML and the impulse
		// responses null, so readers of those getters must allow for null.
		this(sliceResults, d3LineArray, filterContainer, ampStackExportFilePath, null, null, null, null, null);
	}

	/**
	 * The arrays are stored as given, not copied, so changes made through the getters show in this
	 * wrapper.
	 */
	public SliceSolveResponseWrapper(SliceResults sliceResults, D3LineArray d3LineArray,
			FilterContainer filterContainer, String ampStackExportFilePath, String filterContainerXml,
			String[] sourceToFilterSetMap, int[] elemGroupMap, String d3OptimExportXml,
			double[][] eqImpulseResponse) {
		this.sliceResults = sliceResults;
		this.d3LineArray = d3LineArray;
		this.filterContainer = filterContainer;
		this.ampStackExportFilePath = ampStackExportFilePath;
		this.filterContainerXml = filterContainerXml;
		this.sourceToFilterSetMap = sourceToFilterSetMap;
		this.elemGroupMap = elemGroupMap;
		this.d3OptimExportXml = d3OptimExportXml;
		this.eqImpulseResponse = eqImpulseResponse;
	}

	public SliceResults getSliceResults() {
		return sliceResults;
	}

	public D3LineArray getD3LineArray() {
		return d3LineArray;
	}

	public FilterContainer getFilterContainer() {
		return filterContainer;
	}

	public String getAmpStackExportFilePath() {
		return ampStackExportFilePath;
	}

	public String getFilterContainerXml() {
		return filterContainerXml;
	}

	public String[] getSourceToFilterSetMap() {
		return sourceToFilterSetMap;
	}

	public int[] getElemGroupMap() {
		return elemGroupMap;
	}

	public String getD3OptimExportXml() {
		return d3OptimExportXml;
	}

	public double[][] getEqImpulseResponse() {
		// Null when the short constructor was used. Otherwise there is one row per elemental
		// group.
		return eqImpulseResponse;
	}
}
