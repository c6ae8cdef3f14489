/*
 * Three grid sizes, each with a scale factor relative to NORMAL's 1.0.
 */
package com.evberen.d3.ui.mainwindow.views.group.layoutpanel;

public enum GridSizeType {
	NONE(0.1),
	SMALL(0.5),
	NORMAL(1.0);

	public final double relativeSize;

	private GridSizeType(double relativeSize) {
		this.relativeSize = relativeSize;
	}
}
