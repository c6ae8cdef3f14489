/*
 * Broadside kernel widget titled "Stack Element" that counts as visible only when the setup's
 * pattern model is a BroadsideStacksPattern; all editing behaviour comes from
 * BroadsideKernelWidget.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel;

import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideStacksPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;

public class BroadsideStacksKernelWidget extends BroadsideKernelWidget {

	public BroadsideStacksKernelWidget() {
		setTitle("Stack Element");
	}
	
	@Override
	protected boolean isWidgetVisible() {
		SubArrayPattern patternModel = subSetupService.getPatternModel(setup);
		return patternModel != null && patternModel instanceof BroadsideStacksPattern;
	}
}
