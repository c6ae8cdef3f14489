/*
 * Shows the castellated kernel editor when the setup's pattern model is a CastellatedPattern.
 * setSelection adds a Guice-built CastellatedKernelPanel to the layout, and updateUI fills it. A
 * pattern change runs updateUI again, while sub and sub-group events are ignored. Rows are rebuilt
 * from scratch on each refresh, and clearSelection empties the layout.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel;

import com.google.inject.Injector;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.CastellatedPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.AbstractSubArrayWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.KernelPanelItemModel;

import java.util.List;

import javax.inject.Inject;

import org.tbee.javafx.scene.layout.MigPane;

public class CastellatedKernelWidget extends AbstractSubArrayWidget {
	
	@Inject
	private Injector injector;
	@Inject
	private SubArraySetupService subSetupService;
	
	private final MigPane propertiesLayout;
	private CastellatedKernelPanel kernelPanel;
	
	public CastellatedKernelWidget() {
		setTitle("Element");
		getStyleClass().add("sub-stack-kernel-widget");
		
		propertiesLayout = layoutFactory.createPropertyWidgetLayout();
		
		rootLayout.getChildren().addAll(propertiesLayout);
	}
	
	public void setSelection(SpeakerSetup setup) {
		super.setSelection(setup);

		// Guice supplies the panel, so its injected members are filled in.
		kernelPanel = injector.getInstance(CastellatedKernelPanel.class);
		propertiesLayout.add(kernelPanel, "span, growx");

		updateUI();
	}
	


	private void updateUI() {
		if (!isWidgetVisible())
			return;

		updateKernelPanel();
	}
	
	private void updateKernelPanel() {
		// Drops the previous rows so a refresh does not stack a second set.
		kernelPanel.removeAllKernelItems();
		
		// The cast holds because updateUI only gets here after isWidgetVisible has confirmed a
		// CastellatedPattern.
		CastellatedPattern castPattern = (CastellatedPattern)subSetupService.getPatternModel(setup);

		List<KernelItem> d3Items = castPattern.getKernelItems();
		int no = 0;
		for (KernelItem d3Item : d3Items) {
			// The post-increment compares the old count, so only the first item is "Top": three
			// items give "Top", "Bot", "Bot".
			String rowName = (no++ == 0) ? "Top" : "Bot";
			KernelPanelItemModel item = new KernelPanelItemModel(subSetupService, setup, d3Item, rowName);
			kernelPanel.addKernelItem(item);
		}
	}
	
	@Override
	public void clearSelection() {
		super.clearSelection();
		
		propertiesLayout.getChildren().clear();
	}
	
	@Override
	protected boolean isWidgetVisible() {
		SubArrayPattern patternModel = subSetupService.getPatternModel(setup);
		// Also false when no pattern model is returned, which keeps updateUI from filling the
		// panel.
		return patternModel != null && patternModel instanceof CastellatedPattern;
	}
	
	@Override
	protected void patternChanged(Pattern pattern) {
		updateUI();
	}
	
	@Override
	protected void subGroupAdded(SubGroup subGroup) { }

	@Override
	protected void subGroupRemoved(SubGroup subGroup) { }
	
	@Override
	protected void subAdded(Loudspeaker sub) { }
	
	@Override
	protected void subRemoved(Loudspeaker sub) { }
}
