/*
 * Widget with the ALWAYS_GROW style, which a VBox-based WidgetView stretches vertically.
 */
package com.evberen.d3.ui.base.components.widgets;

import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;

public class VGrowWidget extends AbstractWidget {
	
	public VGrowWidget() {
		super(WidgetDisplayStyle.ALWAYS_GROW);
	}
	
}
