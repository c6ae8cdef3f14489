/*
 * Opens a modal window that lays out the sound system's groups and speaker setups on a canvas, and
 * writes the node positions back to the model when the window closes. createDialog builds the
 * stage and wires its lifecycle. When the window is shown, it begins an interaction and then
 * schedules populatePane through TimerUtils. When the window is hidden, it stores the zoom and
 * node coordinates, replaces the scene root and ends the interaction. populatePane rebuilds
 * speaker entries from the current setups, reusing earlier positions that are matched by setup id,
 * and prunes group members whose ids no longer exist. The scale and firstTime fields carry over
 * between openings of the same instance.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.groups;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.core.components.group.model.SpeakerElement;
import com.evberen.common.ui.utils.TimerUtils;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3LineArray;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.model.project.group.D3SingleSpeaker;
import com.evberen.d3.model.project.group.D3SpeakerElement;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.mainwindow.views.group.GroupSelectorPane;
import com.evberen.d3.ui.mainwindow.views.group.layout.ElementalGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.InputGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.LineArrayView;
import com.evberen.d3.ui.mainwindow.views.group.layout.OutputGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.SimpleSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.BaseSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

public class GroupsLayoutDialog {
	@Inject private UIModel uiModel;
	@Inject private Injector injector;
	/**
	 * Only the first population hides the pane and fits it to width. Later populations only
	 * refresh the scroll bars.
	 */
	private boolean firstTime = true;
	/**
	 * Zoom level that is restored when the dialog opens and read back from the layout pane when it
	 * is hidden.
	 */
	private double scale = 1.0;
	
	/**
	 * The owner scene's root must be a Pane because it is cast below, and its size sets the
	 * dialog's size.
	 */
	public void createDialog(Scene ownerScene, SoundSystemService soundSystemService ) {
		
		Stage stage = new Stage();
		stage.setTitle("Manage Groups");
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.initOwner(ownerScene.getWindow());
		
		// The same model instance is shared by the selector pane and by populatePane, so
		// rebuilding it here changes what the pane shows.
		GroupItemsModel groupsItemModel = soundSystemService.getSoundSystem().getGroupItemsModel();
		GroupSelectorPane selectorPane = new GroupSelectorPane(groupsItemModel, injector);
		
		BorderPane toolBar = new BorderPane();
		
		var closeButton = new Button(" Finish ");
		
		toolBar.setCenter(closeButton);
		
		closeButton.setOnAction( e -> {
			stage.close();
		});
		
		toolBar.setPadding(new Insets(10d));
		
		
		selectorPane.getLayoutPane().getScaleProperty().set(scale);
		
		// This is a filter, not a handler, so it runs before the pane's own handlers. Any press
		// marks the project dirty, even one that changes nothing.
		selectorPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			uiModel.getIndicators().setProjectDirty(true);
		});
		
		Pane mainSceneRootPane = (Pane) ownerScene.getRoot(); 
				
		Scene newScene = new Scene(new VBox(selectorPane, toolBar));
		newScene.setFill(Color.grayRgb(240));
		
		stage.setScene(newScene);
		
		// The window takes 90% of the owner root's size, but the minimums below win. For example,
		// a 1000x700 root gives 900x630, which is raised to 1024x768.
		stage.setWidth(mainSceneRootPane.getWidth() * 0.9);
		stage.setHeight(mainSceneRootPane.getHeight() * 0.9);
		stage.setMinWidth(1024);
		stage.setMinHeight(768);
		
		VBox.setVgrow(selectorPane, Priority.ALWAYS);
		
		stage.setOnHidden(e-> {
			scale = selectorPane.getLayoutPane().getScale();
			
			// Store the layout positions back into the model
			selectorPane.getModel().nodes.forEach(node -> {
				// Only group and speaker views keep positions. Other nodes in the model are
				// skipped.
				if(node instanceof BaseGroupView bgv) {
					bgv.baseGroup.getX().set(node.getLayoutX());
					bgv.baseGroup.getY().set(node.getLayoutY());
				}  else if(node instanceof BaseSpeakerView bsv) {
					bsv.baseSpeaker.getX().set(node.getLayoutX());
					bsv.baseSpeaker.getY().set(node.getLayoutY());
				}
			});
			
			// Swapping in an empty root detaches the selector pane from the closed window's scene.
			stage.getScene().setRoot(new Pane());
			// Pairs with beginInteraction in the shown handler.
			uiModel.getIndicators().endInteraction();

		});		
		
		stage.initOwner(ownerScene.getWindow());
		
		stage.setOnShown(e -> {
			uiModel.getIndicators().beginInteraction();
			// Population is deferred until after the window has been shown.
			TimerUtils.runAfter(250, () -> {
				populatePane(soundSystemService, groupsItemModel, selectorPane);
			});			
		});		
		
		stage.show();
		
	}
	
	private void populatePane(SoundSystemService soundSystemService, GroupItemsModel groupsItemModel, GroupSelectorPane selectorPane) {
		List<SpeakerSetup> list = soundSystemService.getAllSpeakerSetups();
		ArrayList<Long> allSpeakerIds = new ArrayList<>();
		ArrayList<Long> allElementIds = new ArrayList<>();
		ArrayList<Runnable> newNodes = new ArrayList<>();
		//Back up the list of old speakers, which hold the previous positions
		ArrayList<BaseSpeaker> allSpeakers = new ArrayList<>();
		// The old speaker objects are kept only to look up previous positions. Each setup gets a
		// new D3SingleSpeaker or D3LineArray below.
		allSpeakers.addAll(groupsItemModel.getAllSpeakers());
		groupsItemModel.getAllSpeakers().clear();
		
		if(firstTime) {
			selectorPane.layoutPane.setVisible(false);
		}
		
		//Create D3 speakers and arrays - old speakers are matched to the speaker setups by speaker setup id
		list.forEach((s) -> {
			if(s.getType() == SpeakerType.LOUDSPEAKER) {
				
				D3SingleSpeaker d3Speaker = null;
				// If several old speakers share the setup id, the last one wins.
				for(var bs : allSpeakers) {
					if( bs instanceof D3SingleSpeaker ds3 && ds3.getSpeakerSetup().getId() == s.getId()) {
						d3Speaker = ds3;
					}
				}
				
				// The old position is reused unless both X and Y are negative. For example, (-1,
				// 50) is placed at (-1, 50), while (-1, -1) counts as unplaced. The negated
				// comparisons also treat NaN as placed.
				if(d3Speaker != null && (!(d3Speaker.getX().get() < 0) || !(d3Speaker.getY().get() < 0))) {
					// Place it as it was before
					LayoutNode speaker = new SimpleSpeakerView(new D3SingleSpeaker(s) , selectorPane.getModel());
					selectorPane.getLayoutPane().addNode(speaker, d3Speaker.getX().get(), d3Speaker.getY().get());
				} else {
					// New or unplaced speaker setup, let the layout pane place it after the groups
					LayoutNode speaker = new SimpleSpeakerView(new D3SingleSpeaker(s) , selectorPane.getModel());
					// Adding is deferred so that auto-placed speakers come after all groups.
					newNodes.add(() -> {
						selectorPane.getLayoutPane().addNode(speaker);
					});
				}
				
			} else if(s.getType() == SpeakerType.ARRAY || s.getType() == SpeakerType.CLUSTER) {
				
				D3LineArray d3LineArray = null;
				for(var bs : allSpeakers) {
					if(bs instanceof D3LineArray ds3 && ds3.getSpeakerSetup().getId() == s.getId()) {
						d3LineArray = ds3;
					}
				}
				
				List<SpeakerElement> acc = new ArrayList<>();
				
				var index = 0;
				// Element indexes are zero-based in flat-list order. Their ids feed the
				// elemental-group pruning below.
				for (AbstractSpeaker as : new SpeakerSetupWrapper(s).getSpeakerFlatList()) {
					acc.add(new D3SpeakerElement(s, as, index));
					allElementIds.add(as.getId());
					index++;
				}
				
				if(d3LineArray != null && (!(d3LineArray.getX().get() < 0) || !(d3LineArray.getY().get() < 0))) {
					// Place it as it was before
					LayoutNode speaker = new LineArrayView(new D3LineArray(s, acc) , selectorPane.getModel());
					selectorPane.getLayoutPane().addNode(speaker, d3LineArray.getX().get(), d3LineArray.getY().get());
				} else {
					// New or unplaced cluster / line array, let the layout pane place it after the groups
					LayoutNode speaker = new LineArrayView(new D3LineArray(s, acc) , selectorPane.getModel());
					newNodes.add(() -> {
						selectorPane.getLayoutPane().addNode(speaker);
					});
				}
			}
			// Ids of every setup are recorded, including types that are neither loudspeaker, array
			// nor cluster.
			allSpeakerIds.add(s.getId());
		});	
		
		
		//Populate the pane with the groups
		for(var bs : groupsItemModel.getAllGroups()) {
			
			GroupView group = null;
			
			// Speakers whose id is no longer a setup id are removed. The matches are copied with
			// toList first, so the list is not changed while it is being streamed.
			if( bs instanceof D3InputGroup ds) {
				// Simple cleanup check
				ds.getSpeakers().stream().filter(s -> !allSpeakerIds.contains(s.getId())).toList().forEach(ds.getSpeakers()::remove);
				
				group = new InputGroupView(ds, selectorPane.getModel());			
			}
			
			if( bs instanceof D3OutputGroup ds) {
				group = new OutputGroupView(ds, selectorPane.getModel());			
			}
			
			
			// Elements are pruned against the ids collected from array and cluster setups.
			if(bs instanceof D3ElementalGroup ds) {
				// Simple cleanup check
				ds.getSpeakerElements().stream().filter(s -> !allElementIds.contains(s.getId())).toList().forEach(ds.getSpeakerElements()::remove);
				
				group = new ElementalGroupView(ds, selectorPane.getModel());
			}
			
			if(group != null) {
				// The same rule as for speakers: the group is auto-placed only when both
				// coordinates are negative.
				if(bs.getX().get() < 0 && bs.getY().get() < 0) {
					selectorPane.getLayoutPane().addNode(group);
				} else {
					selectorPane.getLayoutPane().addNode(group, bs.getX().get(), bs.getY().get());
				}
				// The checkboxes mirror the group's membership in the favourite and selected
				// lists.
				group.starBox.selectedProperty().set(groupsItemModel.getFavouriteGroups().contains(bs));
				group.selectedBox.selectedProperty().set(groupsItemModel.getSelectedGroups().contains(bs));
			}
		}
		
		// Unplaced speakers and arrays are added only now, after the groups.
		newNodes.forEach(Runnable::run);
		
		
		if(firstTime) {
			firstTime = false;
			// The fit to width runs after a short delay, and the pane is shown 20 ms later, so the
			// first layout appears already fitted.
			TimerUtils.runAfter(50, () -> {
				selectorPane.layoutPane.util.fitToWidth(selectorPane.layoutPane, 1);
				TimerUtils.runAfter(20, () -> {
					selectorPane.layoutPane.setVisible(true);
				});
			});
		} else {
			// Later openings keep the stored scale and only refresh the scroll bars.
			selectorPane.layoutPane.updateScrollBars();
		}
	}

}
