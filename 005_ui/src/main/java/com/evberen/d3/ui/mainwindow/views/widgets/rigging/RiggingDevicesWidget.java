/*
 * Keeps a list of the attached project's speaker setups that have a rigging view, and keeps its
 * selection in step with the selection service in both directions. User picks go to the service
 * through selectionListener. Selections made from outside, through setSelection, clearSelection
 * and refresh, raise ignoreSelectionCallback first, so they are not sent back. refresh rebuilds
 * the list from the sound system on initialise and attach, keeping the earlier selection when that
 * setup is still listed.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.rigging;

import com.evberen.d3.core.services.rigging.RiggingPoseService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.ProjectWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.services.SelectionUIService;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import javax.inject.Inject;

/**
 * Lists the project's speaker setups that have a rigging view and forwards
 * the user's selection to the selection service.
 */
public class RiggingDevicesWidget extends AbstractWidget implements SelectionWidget<SpeakerSetup>, ProjectWidget {

	@Inject
	private SelectionUIService						selectionUIService;

	private final ListView<SpeakerSetup>			arrays							= new ListView<>();
	private Project									project;
	/**
	 * True while this widget changes the selection itself; the listener then does not forward the
	 * change.
	 */
	private boolean									ignoreSelectionCallback;

	private final ChangeListener<SpeakerSetup> selectionListener = (obs, old, selected) -> {
		// Null selections, such as when the list is cleared, are never forwarded.
		if (selected != null && !ignoreSelectionCallback) {
			selectionUIService.select(selected);
		}
	};



	public RiggingDevicesWidget() {
		super(WidgetDisplayStyle.ALWAYS_EXPANDED, WidgetDisplayStyle.ALWAYS_GROW);
	}



	@Override
	public void initialise() {
		super.initialise();
		setTitle(getBundle().getString("widget.riggingdevices.title"));
		arrays.setCellFactory(view -> new ListCell<SpeakerSetup>() {
			@Override
			protected void updateItem(SpeakerSetup setup, boolean empty) {
				super.updateItem(setup, empty);
				setText((empty || setup == null) ? null : describe(setup));
			}
		});
		arrays.getSelectionModel().selectedItemProperty().addListener(selectionListener);
		setWidgetContent(arrays);
		refresh();
	}



	@Override
	public void dispose() {
		arrays.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
		arrays.getItems().clear();
		project = null;
		super.dispose();
	}



	@Override
	public void attach(Project project) {
		this.project = project;
		refresh();
	}



	@Override
	public void detach(Project project) {
		this.project = null;
		arrays.getItems().clear();
	}



	public void refresh() {
		// The selection is read before setAll replaces the items, so it can be restored when the
		// same setup is still listed.
		SpeakerSetup previous = arrays.getSelectionModel().getSelectedItem();
		List<SpeakerSetup> available = drawableArrays();
		ignoreSelectionCallback = true;
		try {
			arrays.getItems().setAll(available);
			if (previous != null && available.contains(previous)) {
				arrays.getSelectionModel().select(previous);
			}
		} finally {
			ignoreSelectionCallback = false;
		}
	}



	private List<SpeakerSetup> drawableArrays() {
		List<SpeakerSetup> result = new ArrayList<>();
		// With no project or no sound system the list is empty.
		if (project == null || project.getSoundSystem() == null)
			return result;
		for (SpeakerSetup setup : project.getSoundSystem().getSpeakerSetups()) {
			if (RiggingPoseService.hasRiggingView(setup, new SpeakerSetupWrapper(setup).getTotalSpeakersCount())) {
				result.add(setup);
			}
		}
		return result;
	}



	private static String describe(SpeakerSetup setup) {
		// For example, a setup named A with library id B and one speaker reads "A  —  B (1
		// cabinet)"; any other count uses "cabinets".
		int boxes = new SpeakerSetupWrapper(setup).getTotalSpeakersCount();
		return String.format("%s  —  %s (%d %s)", setup.getName(), setup.getLibraryId(), boxes,
				boxes == 1 ? "cabinet" : "cabinets");
	}

	@Override
	public Class<? extends SpeakerSetup>[] getSelectionClasses() {
		// Declares both SpeakerSetup and SubArraySetup as the classes this widget's selection
		// takes.
		return new Class[] { SpeakerSetup.class, SubArraySetup.class };
	}

	@Override
	public void setSelection(SpeakerSetup entity) {
		// Entities not in the list are ignored, which leaves the current selection as it is.
		if (entity != null && arrays.getItems().contains(entity)) {
			ignoreSelectionCallback = true;
			try {
				arrays.getSelectionModel().select(entity);
			} finally {
				ignoreSelectionCallback = false;
			}
		}
	}

	@Override
	public boolean containsSelection() {
		return arrays.getSelectionModel().getSelectedItem() != null;
	}

	@Override
	public void clearSelection() {
		ignoreSelectionCallback = true;
		try {
			arrays.getSelectionModel().clearSelection();
		} finally {
			ignoreSelectionCallback = false;
		}
	}
}
