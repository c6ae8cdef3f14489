package com.evberen.d3.core.optcore.response.wrappers;

import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;

/**
 * Result of a splay solve: the splay results, the line array as OptCore returned it and OptCore's
 * debug XML.
 */
public class SplaySolveResponseWrapper {

	private final SplayResults splayResults;
	private final D3LineArray d3LineArray;
	private final String splayDebugXml;

	/**
	 * The splay results can carry null pin indices when OptCore returned none; see
	 * SplayResultsParser.
	 */
	public SplaySolveResponseWrapper(SplayResults splayResults, D3LineArray d3LineArray, String splayDebugXml) {
		this.splayResults = splayResults;
		this.d3LineArray = d3LineArray;
		this.splayDebugXml = splayDebugXml;
	}

	public SplayResults getSplayResults() {
		return splayResults;
	}

	public D3LineArray getD3LineArray() {
		return d3LineArray;
	}

	public String getSplayDebugXml() {
		return splayDebugXml;
	}
}
