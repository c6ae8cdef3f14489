package com.evberen.d3.core.optcore.response.wrappers;

import com.evberen.common.preset.xsd.slice.pointdata.PointData;
import com.evberen.common.preset.xsd.slice.recpoints.SliceRecPoints;

/**
 * Result of sampling the slice receiver section: the receiver points as OptCore returned them and
 * the sampled point data.
 */
public class SliceGetPointsResponseWrapper {

	private final SliceRecPoints sliceRecPoints;
	private final PointData pointData;

	/**
	 * Both results are kept as given. Either may be null, because nothing here checks them.
	 */
	public SliceGetPointsResponseWrapper(SliceRecPoints sliceRecPoints, PointData pointData) {
		this.sliceRecPoints = sliceRecPoints;
		this.pointData = pointData;
	}

	public SliceRecPoints getSliceRecPoints() {
		return sliceRecPoints;
	}

	public PointData getPointData() {
		return pointData;
	}
}
