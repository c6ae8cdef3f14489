package com.evberen.d3.ui.base.components.widgets.base;

import java.util.List;

/**
 * A container to which widgets can be added and from which they can be removed.
 */
public interface WidgetContainer {

	public void addWidget(AbstractWidget sharedView);
	
	public void removeWidget(AbstractWidget sharedView);

	public List<AbstractWidget> getWidgets();

}
