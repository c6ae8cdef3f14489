/*
 * Widget with the DEFAULT style: collapsible, with scrollable content.
 */
package com.evberen.d3.ui.base.components.widgets;

import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;

public class DefaultWidget extends AbstractWidget {
	
	public DefaultWidget() {
		super(WidgetDisplayStyle.DEFAULT);
	}

}
