/*
 * Broadside kernel widget titled "Row Element" that counts as visible only when the setup's
 * pattern model is a BroadsideRowsPattern; all editing behaviour comes from BroadsideKernelWidget.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel;

import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideRowsPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;

public class BroadsideRowsKernelWidget extends BroadsideKernelWidget {

	public BroadsideRowsKernelWidget() {
		setTitle("Row Element");
	}
	
	@Override
	protected boolean isWidgetVisible() {
		SubArrayPattern patternModel = subSetupService.getPatternModel(setup);
		return patternModel != null && patternModel instanceof BroadsideRowsPattern;
	}
}
