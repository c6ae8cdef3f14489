/*
 * Narrows viewer events to those whose target is an AbstractPhysicalObject. The one-argument
 * handle casts the target and passes it with the event to the abstract two-argument handle that
 * subclasses implement, and it drops events on other targets silently.
 */
package com.evberen.d3.ui.base.components.d3viewer.handlers;

import com.evberen.common.javafx.components.fxviewer.handler.AbstractViewerHandler;
import com.evberen.common.javafx.components.fxviewer.handler.EventType;
import com.evberen.common.javafx.components.fxviewer.handler.ViewerEvent;
import com.evberen.d3.ui.base.model.scene.physical.AbstractPhysicalObject;

public abstract class AbstractPhysicalObjectHandler extends AbstractViewerHandler {
	
	abstract public void handle(AbstractPhysicalObject<?> box, ViewerEvent currentEvent);
	
	public AbstractPhysicalObjectHandler(EventType... type) {
		super(type);
	}
	
	public void handle(final ViewerEvent event) {

		if (event.getTarget() instanceof AbstractPhysicalObject) {
			AbstractPhysicalObject<?> physicalObject = (AbstractPhysicalObject<?>) event.getTarget();
			handle(physicalObject, event);
		}

	}

}
