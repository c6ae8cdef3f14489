package com.evberen.d3.core.optcore.response.wrappers;

/**
 * Result of recomposing the slice optimisation with the current array: the filter container XML,
 * the source to filter-set map and the elemental-group map.
 */
public class SliceComposeResponseWrapper {

	private final String filterContainerXml;
	private final String[] sourceToFilterSetMap;
	private final int[] elemGroupMap;

	/**
	 * The arrays are kept as given, not copied, so changes made through the getters show in this
	 * wrapper.
	 */
	public SliceComposeResponseWrapper(String filterContainerXml, String[] sourceToFilterSetMap, int[] elemGroupMap) {
		this.filterContainerXml = filterContainerXml;
		this.sourceToFilterSetMap = sourceToFilterSetMap;
		this.elemGroupMap = elemGroupMap;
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
}
