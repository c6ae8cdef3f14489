package com.evberen.d3.ui.base.components.slice.d4.panel;

/**
 * Active drawing tool mode for the slice chart.
 * Determines which interaction gestures are enabled.
 */
public enum SliceToolMode
{
	/** No tool active. */
	NONE,

	/** Add a new vertex to the polyline path. */
	ADD_VERTEX,

	/** Delete an existing vertex. */
	DELETE_VERTEX,

	/** Assign coverage type to a path segment. */
	COVERAGE_AUDIENCE,

	/** Assign coverage type to a path segment. */
	COVERAGE_AVOID,

	/** Assign coverage type to a path segment. */
	COVERAGE_HARD_AVOID,

	/** Assign coverage type to a path segment. */
	COVERAGE_DONT_CARE,

	/** Assign standing height to a path segment. */
	HEIGHT_STANDING,

	/** Assign seating height to a path segment. */
	HEIGHT_SEATING,

	/** Assign custom height to a path segment. */
	HEIGHT_CUSTOM;

	/** @return true if this tool assigns coverage type to segments. */
	public boolean isCoverageTool()
	{
		return this == COVERAGE_AUDIENCE
				|| this == COVERAGE_AVOID
				|| this == COVERAGE_HARD_AVOID
				|| this == COVERAGE_DONT_CARE;
	}

	/** @return true if this tool assigns height to segments. */
	public boolean isHeightTool()
	{
		return this == HEIGHT_STANDING
				|| this == HEIGHT_SEATING
				|| this == HEIGHT_CUSTOM;
	}

	/** @return true if this tool uses segment interaction. */
	public boolean isSegmentTool()
	{
		// ADD_VERTEX counts as a segment tool because a new vertex is inserted on a clicked
		// segment.
		return isCoverageTool() || isHeightTool() || this == ADD_VERTEX;
	}

	/** @return true if this tool uses vertex interaction. */
	public boolean isVertexTool()
	{
		// DELETE_VERTEX is the only vertex tool; NONE is neither a segment nor a vertex tool.
		return this == DELETE_VERTEX;
	}
}
