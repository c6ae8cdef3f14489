/*
 * Widget that declares a set of action classes and the UI contexts it is allowed in.
 */
package com.evberen.d3.ui.base.components.widgets.base;

import com.evberen.d3.ui.base.actions.base.D3Action;
import com.evberen.d3.ui.base.model.UIContext;

import java.util.EnumSet;

public interface ToolWidget extends Widget {

	public Class<? extends D3Action>[] getExclusiveActions();

	public EnumSet<UIContext> getAllowedContexts();

}
