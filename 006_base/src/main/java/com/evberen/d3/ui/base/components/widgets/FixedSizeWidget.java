/*
 * Widget with the ALWAYS_EXPANDED style, whose content sits in a non-collapsible pane.
 */
package com.evberen.d3.ui.base.components.widgets;

import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;

public class FixedSizeWidget extends AbstractWidget {

	public FixedSizeWidget() {
		super(WidgetDisplayStyle.ALWAYS_EXPANDED);
	}
	
}
