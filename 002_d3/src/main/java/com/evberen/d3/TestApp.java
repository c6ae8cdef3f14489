/*
 * Standalone JavaFX harness for the group selector UI. It builds a fresh GroupItemsModel and puts
 * a scrollable favourites pane beside the selector pane in a split pane. After the stage is shown,
 * it adds one layout node for each group and speaker in the model, placed at the model's stored
 * coordinates.
 */
package com.evberen.d3;

import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.core.components.group.model.LineArray;
import com.evberen.common.core.components.group.model.SimpleSpeaker;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.ui.mainwindow.views.group.FavouriteFlowPane;
import com.evberen.d3.ui.mainwindow.views.group.GroupSelectorPane;
import com.evberen.d3.ui.mainwindow.views.group.layout.ElementalGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.InputGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.LineArrayView;
import com.evberen.d3.ui.mainwindow.views.group.layout.OutputGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.SimpleSpeakerView;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;

import java.net.URL;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.stage.Stage;

public class TestApp extends Application {

	@Override
	public void start(Stage primaryStage) {
		URL globalCssFile = getClass().getResource("styles/Global.css");
		// The stylesheet is resolved relative to this class's package and replaces the default
		// user agent stylesheet for every scene; if the file is missing, start fails with a
		// NullPointerException.
		Application.setUserAgentStylesheet(globalCssFile.toExternalForm());

		GroupItemsModel testModel = new GroupItemsModel();
		showStage(primaryStage, testModel);
	}

	private void showStage(Stage stage, GroupItemsModel model) {
		GroupSelectorPane selectorPane = new GroupSelectorPane(model, null);
		// The favourites pane takes its items from the selector pane's model rather than from the
		// model argument directly.
		FavouriteFlowPane favoritePane = new FavouriteFlowPane(selectorPane.getModel().itemsModel, null);
		ScrollPane scrollPane = new ScrollPane(favoritePane);
		scrollPane.setFitToWidth(true);
		scrollPane.setFitToHeight(true);
		SplitPane splitPane = new SplitPane(scrollPane, selectorPane);
		// A divider position of 0.2 gives the favourites side a fifth of the 1650-pixel scene
		// width, about 330 pixels, at start.
		splitPane.setDividerPositions(0.2);

		Scene scene = new Scene(splitPane, 1650, 768);
		splitPane.setId("sceneRoot");
		stage.setTitle("Group Selector");
		stage.setScene(scene);
		stage.show();

		// Create and add group views
		for (BaseGroup group : model.getAllGroups()) {
			// The type checks are separate ifs, so a group matching several types keeps the view
			// for the last match, and a group of none of the three types gets no view.
			GroupView groupView = null;
			if (group instanceof D3InputGroup ig) {
				groupView = new InputGroupView(ig, selectorPane.getModel());
			}
			if (group instanceof D3OutputGroup og) {
				groupView = new OutputGroupView(og, selectorPane.getModel());
			}
			if (group instanceof D3ElementalGroup eg) {
				groupView = new ElementalGroupView(eg, selectorPane.getModel());
			}
			if (groupView != null) {
				selectorPane.getLayoutPane().addNode((LayoutNode) groupView, group.getX().get(), group.getY().get());
				// The star and selection check boxes start from the group's membership in the
				// model's favourite and selected collections.
				groupView.starBox.selectedProperty().set(model.getFavouriteGroups().contains(group));
				groupView.selectedBox.selectedProperty().set(model.getSelectedGroups().contains(group));
			}

		}

		// Create and add speaker views
		for (BaseSpeaker speaker : model.getAllSpeakers()) {
			// Speakers follow the same pattern, but only SimpleSpeaker and LineArray get views,
			// and speaker views have no check-box state to set.
			Object speakerView = null;
			if (speaker instanceof SimpleSpeaker ig) {
				speakerView = new SimpleSpeakerView(ig, selectorPane.getModel());
			}
			if (speaker instanceof LineArray og) {
				speakerView = new LineArrayView(og, selectorPane.getModel());
			}
			if (speakerView != null) {
				selectorPane.getLayoutPane().addNode((LayoutNode) speakerView, speaker.getX().get(), speaker.getY().get());
			}
		}
	}

	public static void main(String[] args) {
		launch(args);
	}
}
