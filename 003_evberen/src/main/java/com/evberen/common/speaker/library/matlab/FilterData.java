package com.evberen.common.speaker.library.matlab;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter as the MATLAB code describes it: its type name (e.g. "Gain", "PEQ"), its state
 * (e.g. "on" or "bypass"), whether it exists in the set, and its parameters.
 */
public class FilterData {

	private String type;
	private String state;
	private boolean exist;
	/**
	 * Starts empty and is never null; setParams replaces null with a new empty list.
	 */
	private List<FilterDataParam> params = new ArrayList<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Filters with exist false are left out of the LINEA filter set by FilterConversionService.
	 */
	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	/**
	 * The live, never null, list of parameters.
	 */
	public List<FilterDataParam> getParams() {
		return params;
	}

	public void setParams(List<FilterDataParam> params) {
		// A non-null list is kept by reference, so later changes to it show here.
		this.params = params == null ? new ArrayList<>() : params;
	}

	@Override
	public String toString() {
		return type + " (" + state + ", exist=" + exist + ") " + params;
	}
}
