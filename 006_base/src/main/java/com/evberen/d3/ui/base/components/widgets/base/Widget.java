/*
 * Lifecycle contract: WidgetView calls initialise when it adds a widget and dispose when it
 * removes one.
 */
package com.evberen.d3.ui.base.components.widgets.base;

public interface Widget {

	public void initialise();

	public void dispose();

}
