/*
 * Lists every symmetry group bound to the selected plane as a row holding a decouple button and
 * the names of the group's speakers, and keeps those rows in step with the model. setSelection
 * builds one row per group found by SymmetryService and starts listening on the sound system,
 * whose symmetryList events add or remove rows. Each row's group is listened to as well, so
 * relatedSpeakerList events add or remove single name labels. speakerListMap links each group to
 * the VBox holding its labels, and the user data set on rows and labels is what the remove methods
 * search for.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.symmetryplane;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.base.events.PropertyChange;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

class BindingWidget extends AbstractMigPaneWidget implements SelectionWidget<SymmetryPlane>
{
	@Inject
	private SymmetryService symmetryService;

	@Inject
	private ProjectModelService projectModelService;

	private SymmetryPlane symmetryPlane;
	/**
	 * One entry per displayed group; an entry is put before the group's speakers are added and is
	 * dropped when its row is removed.
	 */
	private Map<SymmetryGroup, VBox> speakerListMap;

	/**
	 * Added groups are shown only when findSymmetryByPlane lists them for the current plane, so
	 * groups of other planes are ignored; removals are passed on for any group, and
	 * removeSymmetryGroup tolerates a group that has no row.
	 */
	private PropertyChangedListener soundSystemListener = args -> {
		if(args.isChanged("symmetryList", PropertyChange.ADDED)
				&& symmetryService.findSymmetryByPlane(symmetryPlane).contains((SymmetryGroup)args.getNewValue())) {
			addSymmetryGroup((SymmetryGroup)args.getNewValue());
		} else if(args.isChanged("symmetryList", PropertyChange.REMOVED)) {
			removeSymmetryGroup((SymmetryGroup)args.getNewValue());
		}
	};

	/**
	 * The source is the group whose speaker list changed, so the label goes into or out of that
	 * group's VBox.
	 */
	private PropertyChangedListener symmetryGroupListener = args -> {
		SymmetryGroup group = (SymmetryGroup) args.getSource();
		if(args.isChanged("relatedSpeakerList", PropertyChange.ADDED)) {
			SpeakerSetup setup = (SpeakerSetup) args.getNewValue();
			addSpeakerIntoList(group, setup);
		} else if(args.isChanged("relatedSpeakerList", PropertyChange.REMOVED)) {
			SpeakerSetup setup = (SpeakerSetup) args.getNewValue();
			removeSpeakerFromList(group, setup);
		}
	};

	public BindingWidget()
	{
		getStyleClass().add("binding-widget");
		CssFxUtils.loadCssFile(this, "BindingWidget.css");
		setTitle(getBundle().getString("widget.symmetry.sources.title"));
		speakerListMap = new HashMap<>();
	}

	@Override
	public Class<SymmetryPlane>[] getSelectionClasses()
	{
		return new Class[] {SymmetryPlane.class};
	}

	@Override
	public void setSelection(SymmetryPlane symmetryPlane)
	{
		this.symmetryPlane = symmetryPlane;
		// Groups created later reach the widget through this listener; clearSelection removes it
		// again.
		projectModelService.getSoundSystem().addEntityChangedListener(soundSystemListener);

		List<SymmetryGroup> symmetryByPlane = symmetryService.findSymmetryByPlane(symmetryPlane);
		for(SymmetryGroup group : symmetryByPlane) {
			addSymmetryGroup(group);
		}
	}

	@Override
	public boolean containsSelection()
	{
		return symmetryPlane != null;
	}

	@Override
	public void clearSelection()
	{
		symmetryPlane = null;
		projectModelService.getSoundSystem().removeEntityChangedListener(soundSystemListener);
		// Drops every group row at once; the speakerListMap entries and the per-group listeners
		// are not touched here.
		getRootLayout().getChildren().clear();
	}

	@Override
	protected void initControls()
	{

	}

	private void addSymmetryGroup(SymmetryGroup group) {
		// Registered per group so speaker changes update this row; removeSymmetryGroup unregisters
		// it.
		group.addEntityChangedListener(symmetryGroupListener);
		//create layout
		HBox itemLayout = new HBox();
		itemLayout.getStyleClass().add("group-item");
		itemLayout.setUserData(group);

		//remove button
		Button removeBoundedButton = controlsFactory.createIconButton(FontAwesome.Glyph.CHAIN);
		removeBoundedButton.getStyleClass().add("remove-group-button");
		removeBoundedButton.setMaxHeight(Double.MAX_VALUE);
		// The chain button only asks the service to decouple the group; the row is not changed
		// here and only changes through the listeners.
		removeBoundedButton.setOnAction(event -> symmetryService.decoupleSpeakers(group));
		itemLayout.getChildren().add(removeBoundedButton);

		//speakers list
		VBox speakerListLayout = new VBox();
		speakerListLayout.getStyleClass().add("speakers-list");
		HBox.setHgrow(speakerListLayout, Priority.ALWAYS);
		itemLayout.getChildren().add(speakerListLayout);
		// Must happen before the loop below, because addSpeakerIntoList looks the VBox up in this
		// map.
		speakerListMap.put(group, speakerListLayout);

		//add speakers
		for(SpeakerSetup setup : group.getRelatedSpeakerList()) {
			addSpeakerIntoList(group, setup);
		}

		//combine layouts
		Separator separator = new Separator(Orientation.HORIZONTAL);
		VBox itemPairLayout = new VBox(12, itemLayout, separator);
		// The outer pair carries the group as user data because it is the direct child of the root
		// layout that removeSymmetryGroup searches, and removing it takes the separator along.
		itemPairLayout.setUserData(group);

		//add them
		getRootLayout().getChildren().add(itemPairLayout);
	}

	private void removeSymmetryGroup(SymmetryGroup group) {
		group.removeEntityChangedListener(symmetryGroupListener);
		//find and remove whole item (item + separator)
		int index = 0;
		// Scans a copy for the first root child whose user data equals the group; with no match
		// index ends equal to the size, e.g. 3 rows and no match give 3, so the guard below skips
		// the removal.
		List<Node> children = new ArrayList<>(getRootLayout().getChildren());
		for(Node child : children) {
			if(child.getUserData() != null && child.getUserData().equals(group)) {
				break;
			}
			index++;
		}
		if(index < children.size()) {
			getRootLayout().getChildren().remove(index);
		}

		//cleanup
		speakerListMap.remove(group);
	}

	private void addSpeakerIntoList(SymmetryGroup group, SpeakerSetup setup) {
		// Requires a map entry for the group; without one the VBox is null and the add fails.
		VBox speakerListLayout = speakerListMap.get(group);
		Label nameLabel = controlsFactory.createLabel(setup.getName());
		nameLabel.setMaxWidth(Double.MAX_VALUE);
		nameLabel.setUserData(setup);
		nameLabel.getStyleClass().add("speaker-name-label");
		speakerListLayout.getChildren().add(nameLabel);
	}

	private void removeSpeakerFromList(SymmetryGroup group, SpeakerSetup setup) {
		VBox speakerListLayout = speakerListMap.get(group);
		// A missing setup leaves index past the end and remove(index)
		// throws.
		int index = 0;
		// Same search as in removeSymmetryGroup, this time matching the label whose user data is
		// the setup.
		List<Node> children = new ArrayList<>(speakerListLayout.getChildren());
		for(Node child : children) {
			if(child.getUserData() != null && child.getUserData().equals(setup)) {
				break;
			}
			index++;
		}
		speakerListLayout.getChildren().remove(index);
	}
}
