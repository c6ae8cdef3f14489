/*
 * View modes for UIModel's viewMode property, which starts at NORMAL.
 */
package com.evberen.d3.ui.base.model;

public enum ViewMode {
	NORMAL, SLICE
}
