/*
 * Shows a sub array selection as a panel with one item per sub group, plus a Symmetrical checkbox
 * tied to the setup's symmetrical flag. setSelection builds the controls and fills the panel,
 * clearSelection empties it, and entity events keep both in step. The structural hooks only mark
 * the layout dirty, and the panel is rebuilt once, on the next "rearranged" event from the sub
 * array setup.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.array;

import com.google.inject.Injector;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.SubArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base.AbstractSubArrayWidget;

import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.tbee.javafx.scene.layout.MigPane;

public class SubConfigWidget extends AbstractSubArrayWidget {

	@Inject private Injector injector;
	@Inject private SubArraySetupService subSetupService;

	private final MigPane propertiesLayout;
	private SubGroupPanel subGroupPanel;
	private CheckBox symmetricalCheckbox;

	/**
	 * True only while the symmetrical case is updating the controls; any entity event arriving
	 * then returns after the superclass has handled it.
	 */
	private boolean ignoredD3Events;
	/**
	 * Set by the structural hooks below and cleared after the next rebuild, so several changes
	 * before one "rearranged" event cost a single rebuild.
	 */
	private boolean layoutDirty;

	public SubConfigWidget() {
		super();

		setTitle("Configuration");
		getStyleClass().add("array-widget");

		this.propertiesLayout = layoutFactory.createPropertyWidgetLayout();

		rootLayout.getChildren().addAll(propertiesLayout);
	}

	@Override
	public void setSelection(SpeakerSetup setup) {
		super.setSelection(setup);

		SubArraySetup subArray = getSubArraySetup();

		// A fresh panel is created on each call, replacing the one held in this field.
		this.subGroupPanel = injector.getInstance(SubGroupPanel.class);

		Label symmetricalLabel = controlsFactory.createPropertyLabel("Symmetrical");
		this.symmetricalCheckbox = new CheckBox();
		this.symmetricalCheckbox.setSelected(subArray.isSymmetrical());
		// User clicks write straight to the model; the group panel follows through the
		// "symmetrical" case in handleEntityChangedEvent when that event arrives.
		this.symmetricalCheckbox.setOnAction(event -> {
			subArray.setSymmetrical(this.symmetricalCheckbox.isSelected());
		});

		propertiesLayout.add(subGroupPanel, "span, growx")
			.add(symmetricalLabel)
			.add(symmetricalCheckbox);

		updateSubGroupListPanel();
	}

	@Override
	public void clearSelection() {
		super.clearSelection();

		subGroupPanel.removeAllSubItems();

		// Release all references.
		propertiesLayout.getChildren().clear();
	}

	private void updateSubGroupListPanel() {

		// Rebuilds from scratch: existing items are dropped and positions are 1-based, so the
		// third group in the service's list gets position 3.
		subGroupPanel.removeAllSubItems();

		List<SubGroup> subGroups = subSetupService.getSubGroups(setup);
		for (int i = 0; i < subGroups.size(); i++) {
			SubGroup subGroup = subGroups.get(i);

			SubGroupItem item = new SubGroupItem(subSetupService, setup, subGroup, i+1);
			injector.injectMembers(item);
			subGroupPanel.addSubItem(item);
		}

		// The setup field comes from the superclass and must be a SubArraySetup here; any other
		// type throws ClassCastException.
		SubArraySetup subArray = (SubArraySetup) setup;
		subGroupPanel.setSymmetrical(subArray.isSymmetrical());
	}

	@Override
	protected boolean isWidgetVisible() {
		// NOTE Always visible.
		return true;
	}

	@Override
	public void handleEntityChangedEvent(PropertyChangedArgs args) {
		super.handleEntityChangedEvent(args);

		if (this.ignoredD3Events) { return; }

		if (args.getSource() instanceof SubArraySetup) {
			switch (args.getPropertyName()) {
				case "symmetrical":
					try {
						this.ignoredD3Events = true;
						SubArraySetup subArray = (SubArraySetup) args.getSource();
						this.symmetricalCheckbox.setSelected(subArray.isSymmetrical());
						subGroupPanel.setSymmetrical(subArray.isSymmetrical());
					}
					finally {
						// Reset in finally so a failure while updating the controls cannot leave
						// the widget ignoring every later event.
						this.ignoredD3Events = false;
					}
					break;

				case "rearranged":
					if (this.layoutDirty) {
						updateSubGroupListPanel();
						layoutDirty = false;
					}
					break;
			}
		}
	}

	@Override
	protected void patternChanged(Pattern pattern) {
		layoutDirty = true;
	}

	@Override
	protected void subGroupAdded(SubGroup subGroup) {
		layoutDirty = true;
	}

	@Override
	protected void subGroupRemoved(SubGroup subGroup) {
		layoutDirty = true;
	}

	@Override
	protected void subAdded(Loudspeaker sub) {
		layoutDirty = true;
	}

	@Override
	protected void subRemoved(Loudspeaker sub) {
		layoutDirty = true;
	}
}
