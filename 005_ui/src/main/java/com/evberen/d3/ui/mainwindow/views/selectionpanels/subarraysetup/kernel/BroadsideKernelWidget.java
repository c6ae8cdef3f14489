/*
 * Shared widget for broadside kernel patterns: setSelection adds a "No. Boxes" spinner limited to
 * 1–20 and a kernel panel to the properties layout, then updateUI fills both when the subclass's
 * isWidgetVisible accepts the setup's pattern. Spinner changes go to SubArraySetupService and
 * rebuild the panel; refreshes from the service write the spinner with disableUIListeners set so
 * they are not sent back. Adding a sub group refreshes the widget, and the other events are
 * ignored. clearSelection detaches the spinner listener and empties the layout.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.unitsspinner.IntSpinner;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.AbstractSubArrayWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.KernelPanelItemModel;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.tbee.javafx.scene.layout.MigPane;

/**
 * This is a base class common to both Broadside Rows and Broadside Stacks kernel patterns
 */
public abstract class BroadsideKernelWidget extends AbstractSubArrayWidget {
	
	@Inject
	private Injector injector;
	@Inject
	protected SubArraySetupService subSetupService;
	
	/**
	 * True only while updateKernelSizeSpinner writes the spinner; property listeners run
	 * synchronously, so the change listener sees it and skips the service call.
	 */
	private boolean disableUIListeners;
	private final MigPane propertiesLayout;
	private IntSpinner kernelSizeSpinner;
	private BroadsideKernelPanel kernelPanel;
	
	public BroadsideKernelWidget() {
		getStyleClass().add("sub-stack-kernel-widget");
		
		propertiesLayout = layoutFactory.createPropertyWidgetLayout();
		
		rootLayout.getChildren().addAll(propertiesLayout);
	}
	
	public void setSelection(SpeakerSetup setup) {
		super.setSelection(setup);

		Label kernelSizeLabel = controlsFactory.createPropertyLabel("No. Boxes");
		propertiesLayout.add(kernelSizeLabel);

		kernelSizeSpinner = controlsFactory.createIntSpinner(1, 20);
		kernelSizeSpinner.valueProperty().addListener(kernelSizeChangeListener);
		propertiesLayout.add(kernelSizeSpinner);

		// Built by the Guice injector, so members the panel injects are filled in.
		kernelPanel = injector.getInstance(BroadsideKernelPanel.class);
		propertiesLayout.add(kernelPanel, "span, growx");

		updateUI();
	}
	


	private void updateUI() {
		if (!isWidgetVisible())
			return;

		updateKernelSizeSpinner();
		updateKernelPanel();
	}
	
	private void updateKernelSizeSpinner() {
		if (setup == null)
			return;
		
		disableUIListeners = true;

		int stackKernelSize = subSetupService.getStackKernelSize(setup);
		kernelSizeSpinner.getValueFactory().setValue(stackKernelSize);
		
		disableUIListeners = false;
	}
	
	/**
	 * Kept in one final field so clearSelection can remove the same listener instance that
	 * setSelection added.
	 */
	private final ChangeListener<? super Integer> kernelSizeChangeListener = (obs, oldVal, newVal) -> { 
		if (disableUIListeners || setup == null || newVal == null)
			return;
				
		subSetupService.changeStackKernelSize(setup, newVal);
		// The panel is rebuilt from the pattern after the change so its rows reflect the new size.
		updateKernelPanel();
	};
	
	private void updateKernelPanel() {
		if (setup == null)
			return;
		
		// Clears the old rows first; otherwise each refresh would add another full set.
		kernelPanel.removeAllKernelItems();
		
		SubArrayPattern pattern = subSetupService.getPatternModel(setup);
		
		// One capability flag, looked up from the setup's library id, applies to every row.
		boolean isCardioidCapable = subSetupService.isCardioidSub(setup.getLibraryId()); 

		List<KernelItem> d3Items = pattern.getKernelItems();
		// Rows are named from 1: three kernel items become "1", "2", "3".
		int no = 1;
		for (KernelItem d3Item : d3Items) {
			KernelPanelItemModel item = new KernelPanelItemModel(subSetupService, setup, d3Item, String.valueOf(no++));
			item.setCardioidDisabled(!isCardioidCapable);
			kernelPanel.addKernelItem(item);
		}
	}
	
	@Override
	public void clearSelection() {
		// The spinner exists only after setSelection has run.
		if (kernelSizeSpinner != null) {
			kernelSizeSpinner.valueProperty().removeListener(kernelSizeChangeListener);
		}
		
		super.clearSelection();
		
		propertiesLayout.getChildren().clear();
	}
	
	@Override
	protected void subGroupAdded(SubGroup subGroup) {
		updateUI();
	}

	@Override
	protected void subGroupRemoved(SubGroup subGroup) { }
	
	@Override
	protected void subAdded(Loudspeaker sub) { }
	
	@Override
	protected void subRemoved(Loudspeaker sub) { }
	
	protected void patternChanged(Pattern pattern) { }	
}
