/*
 * A layout node tied to one BaseGroup model, tagging itself and its inherited border with
 * group-box style classes.
 */
package com.evberen.d3.ui.mainwindow.views.group.layoutpanel;

import com.evberen.common.core.components.group.model.BaseGroup;

public abstract class BaseGroupView extends LayoutNode {

	public final BaseGroup baseGroup;

	public BaseGroupView(BaseGroup baseGroup) {
		this.baseGroup = baseGroup;
		
		getStyleClass().add("group-box");
		border.getStyleClass().add("group-box-border");
	}
	
	
}
