/*
 * Builds the toolbar for a group layout pane: buttons that create input or output groups, delete
 * the selection, star or unstar all groups, and reset or fit the view. Click handlers act on the
 * GroupSelectorLayoutPaneModel's nodes and on the LayoutPane. Enable states are recomputed from
 * the model's group, favourite and selection lists, and from the pane's scale, translation and
 * scroll bars. List listeners are registered through ListenerUtils together with the toolbar's
 * scene property, and their checks are deferred with runLater.
 */
package com.evberen.d3.ui.mainwindow.views.group;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.ui.utils.ListenerUtils;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupSelectorLayoutPaneModel;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.InputGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.OutputGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.Utils;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutNode;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutPane;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class GroupLayoutToolbar extends HBox {

    /**
     * Returns the prefix followed by the smallest count from 1 that no GroupView's text already
     * uses. For example, with InputGroup1 and InputGroup3 present, 1 is in use and 2 is free, so
     * the result is "InputGroup2". The loop ends because only a finite number of nodes can hold a
     * name. Nodes that are not GroupViews are not checked.
     */
    private final String findHighestGroupName(GroupSelectorLayoutPaneModel layoutModel, String prefix){
        int count = 1;
        String next = prefix + count;
        while(true){
            ObservableList<LayoutNode> nodes = layoutModel.nodes;
            boolean inUse = false;
            for (LayoutNode node : nodes){
                if (node instanceof GroupView gv){
                    if (gv.text.get().equals(next)){
                        inUse = true;
                    }
                }
            }
            if (inUse){
                count++;
                next = prefix + count;
                continue;
            }else{
                return next;
            }
        }
    }


    public GroupLayoutToolbar(GroupSelectorLayoutPaneModel layoutModel, LayoutPane layoutPane, Injector injector){

        setSpacing(10.0);
        setStyle("-fx-padding: 10");

        // These views are templates for display only, with their controls hidden. Clicking one
        // creates a new group instead of acting as a group.
        InputGroupView createInputGroup = new InputGroupView(new D3InputGroup("Create",injector),GroupSelectorLayoutPaneModel.createButtonModel());
        createInputGroup.hideAllControls();
        createInputGroup.setId("addInputGroup");

        OutputGroupView createOutputGroup = new OutputGroupView(new D3OutputGroup("Create",injector),GroupSelectorLayoutPaneModel.createButtonModel());
        createOutputGroup.hideAllControls();
        createOutputGroup.setId("addOutputGroup");

        Button deleteAll = new Button("");
        Button favouriteAllInputs = new Button("");
        Button removeAllFavourites = new Button("");

        deleteAll.setGraphic(Utils.createSVG("delete-all"));
        favouriteAllInputs.setGraphic(Utils.createSVG("solid-star"));
        removeAllFavourites.setGraphic(Utils.createSVG("wire-star"));

        deleteAll.setStyle("-fx-base:white");
        favouriteAllInputs.setStyle("-fx-base:white");
        removeAllFavourites.setStyle("-fx-base:white");

        // Binding the minimum width to the height keeps each icon-only button at least square.
        deleteAll.minWidthProperty().bind(deleteAll.heightProperty());
        favouriteAllInputs.minWidthProperty().bind(favouriteAllInputs.heightProperty());
        removeAllFavourites.minWidthProperty().bind(removeAllFavourites.heightProperty());

        Label binLab = new Label("Delete");
        binLab.setStyle("-fx-font-size : 0.75em");

        VBox binVBox = new VBox(deleteAll,binLab);
        binVBox.setSpacing(2);
        binVBox.setAlignment(Pos.CENTER);

        Label allInputLab = new Label("Add All");
        allInputLab.setStyle("-fx-font-size : 0.75em");

        VBox allInputVBox = new VBox(favouriteAllInputs,allInputLab);
        allInputVBox.setSpacing(2);
        allInputVBox.setAlignment(Pos.CENTER);

        Label removeAllLab = new Label("Remove All");
        removeAllLab.setStyle("-fx-font-size : 0.75em");

        VBox removeAllVBox = new VBox(removeAllFavourites,removeAllLab);
        removeAllVBox.setSpacing(2);
        removeAllVBox.setAlignment(Pos.CENTER);

        Button defaultView = new Button("");
        defaultView.setGraphic(Utils.createSVG("home"));
        defaultView.minWidthProperty().bind(defaultView.heightProperty());

        Label defaultViewLab = new Label("Default View");
        defaultViewLab.setStyle("-fx-font-size : 0.75em");

        VBox defaultViewVBox = new VBox(defaultView, defaultViewLab);
        defaultViewVBox.setSpacing(2);
        defaultViewVBox.setAlignment(Pos.CENTER);

        Button fitView = new Button("");
        fitView.setGraphic(Utils.createSVG("fitview"));
        fitView.minWidthProperty().bind(fitView.heightProperty());

        Label fitAllLab = new Label("Fit All");
        fitAllLab.setStyle("-fx-font-size : 0.75em");

        VBox fitAllViewVBox = new VBox(fitView, fitAllLab);
        fitAllViewVBox.setSpacing(2);
        fitAllViewVBox.setAlignment(Pos.CENTER);

        Button fitWidth = new Button("");
        fitWidth.setGraphic(Utils.createSVG("fitwidth"));
        fitWidth.minWidthProperty().bind(fitWidth.heightProperty());

        Label fitWidthLab = new Label("Fit Width");
        fitWidthLab.setStyle("-fx-font-size : 0.75em");

        VBox fitWidthVBox = new VBox(fitWidth, fitWidthLab);
        fitWidthVBox.setSpacing(2);
        fitWidthVBox.setAlignment(Pos.CENTER);

        defaultView.setStyle("-fx-base:white");
        fitView.setStyle("-fx-base:white");
        fitWidth.setStyle("-fx-base:white");

        Separator sep1 = new Separator(Orientation.VERTICAL);
        Separator sep2 = new Separator(Orientation.VERTICAL);


        // Both separators follow the height of one labelled button column.
        sep1.prefHeightProperty().bind(allInputVBox.heightProperty());
        sep2.prefHeightProperty().bind(allInputVBox.heightProperty());

        Label outputLabel = new Label("Output Group");
        Label inputLabel = new Label("Input Group");

        getChildren().addAll(inputLabel,createInputGroup,outputLabel,createOutputGroup,
                binVBox,sep1,new Label("Favourites"),allInputVBox,removeAllVBox
                ,sep2, new Label("View"), defaultViewVBox, fitAllViewVBox,fitWidthVBox);

        // Output-group creation is offered only when no injector is given.
        if (injector != null){
            getChildren().removeAll(outputLabel,createOutputGroup);
        }

        // A minimum of USE_PREF_SIZE stops the HBox from shrinking children below their preferred
        // size when space is short.
        getChildren().forEach(node -> {
            if (node instanceof Region region){
                region.setMinSize(Region.USE_PREF_SIZE,Region.USE_PREF_SIZE);
            }
        });


        setFillHeight(false);
        setAlignment(Pos.CENTER_LEFT);

        // Each click adds a group named by findHighestGroupName to the pane and then calls
        // clearGroupsForAdd. Focusing the name editor is deferred so it happens after this event
        // has been handled.
        createInputGroup.setOnMouseClicked(event -> {
            InputGroupView node = new InputGroupView(new D3InputGroup(findHighestGroupName(layoutModel,"InputGroup"),injector),layoutModel);
            layoutPane.addNode(node);
            layoutModel.clearGroupsForAdd();
            Platform.runLater(node.nameLabel::focusEditBox);
        });

        createOutputGroup.setOnMouseClicked(event -> {
            OutputGroupView node = new OutputGroupView(new D3OutputGroup(findHighestGroupName(layoutModel,"OutputGroup"),injector),layoutModel);
            layoutPane.addNode(node);
            layoutModel.clearGroupsForAdd();
            Platform.runLater(node.nameLabel::focusEditBox);
        });

        // Stars every GroupView whose group is not empty; empty groups are skipped.
        favouriteAllInputs.setOnAction(event -> {
            layoutModel.nodes.forEach(n -> {
                if (n instanceof GroupView igv){
                    if (!igv.baseGroup.isEmpty()){
                        igv.starBox.selectedProperty().set(true);
                    }
                }
            });
        });

        // Unstars every GroupView, whether or not it is empty.
        removeAllFavourites.setOnAction(event -> {
            layoutModel.nodes.forEach(n -> {
                if (n instanceof GroupView gv){
                    gv.starBox.selectedProperty().set(false);
                }
            });
        });

        deleteAll.setOnAction(event -> layoutPane.deleteSelection());

        defaultView.setOnAction(event -> layoutPane.util.resetView(layoutPane));
        fitView.setOnAction(event -> layoutPane.util.fitToView(layoutPane));
        fitWidth.setOnAction(event -> layoutPane.util.fitToWidth(layoutPane));


        // "Add All" is enabled only while some non-empty group is not yet a favourite
        ListChangeListener<BaseGroup> l = change -> Platform.runLater(() ->{
            // The check runs later, after the lists have settled. Disable stays true unless at
            // least one group is not yet a favourite and is either a D3InputGroup that is not
            // empty, or a D3OutputGroup or D3ElementalGroup whose abstract speakers are not empty.
            // Groups of any other class never enable the button.
            boolean disable = true;

            for (BaseGroup group : layoutModel.itemsModel.getAllGroups()){
                if (group instanceof D3InputGroup inputGroup) {
                    if (!inputGroup.isEmpty() && !layoutModel.itemsModel.getFavouriteGroups().contains(group)){
                        disable = false;
                    }
                }
                if (group instanceof D3OutputGroup outputGroup) {
                    if ((!outputGroup.getAbstractSpeakers().isEmpty()) && !layoutModel.itemsModel.getFavouriteGroups().contains(group)){
                        disable = false;
                    }
                }
                if (group instanceof D3ElementalGroup elementalGroup){
                    if ((!layoutModel.itemsModel.getFavouriteGroups().contains(group)
                            && !elementalGroup.getAbstractSpeakers().isEmpty())) {
                        disable = false;
                    }
                }
            }

            favouriteAllInputs.setDisable(disable);
        });

        // The same listener watches both lists, since adding a group and changing the favourites
        // can each flip the result.
        ListenerUtils.addListChangeListener(sceneProperty(),layoutModel.itemsModel.getAllGroups(),l);
        ListenerUtils.addListChangeListener(sceneProperty(),layoutModel.itemsModel.getFavouriteGroups(),l);

        // Remove All is disabled exactly while the favourites list is empty.
        removeAllFavourites.disableProperty().bind(Bindings.isEmpty(layoutModel.itemsModel.getFavouriteGroups()));

        // Delete is enabled only when the selection holds an empty input or output group
        ListenerUtils.addInvalidationListener(sceneProperty(),layoutModel.selection, e ->{
            // Only input views with no speakers and output views with no elemental groups enable
            // Delete; any other selected node is ignored, and an empty selection leaves the button
            // disabled.
            Platform.runLater(() -> {
                boolean disableDelete = true;
                for (LayoutNode node : layoutModel.selection){
                    if (node instanceof InputGroupView inputView){
                        if (inputView.getInputGroup().getSpeakers().isEmpty()){
                            disableDelete = false;
                        }
                    }else if (node instanceof OutputGroupView outputView){
                        if (outputView.getOutputGroup().getElementalGroups().isEmpty()){
                            disableDelete = false;
                        }
                    }

                }
                deleteAll.setDisable(disableDelete);
            });

        });

        // Default View is disabled when the scale is exactly 1 and both content translations are
        // exactly 0 (the tolerance is 0), which means the view is already at its default.
        defaultView.disableProperty().bind(layoutPane.scaleProperty().isEqualTo(1.0,0.0).and(
                layoutPane.contentPane.translateXProperty().isEqualTo(0.0,0.0).and(
                        layoutPane.contentPane.translateYProperty().isEqualTo(0.0,0.0)
                )
        ));

        // Fit All is disabled while neither scroll bar is visible, and Fit Width while the
        // horizontal bar is hidden.
        fitView.disableProperty().bind(layoutPane.hScrollBar.visibleProperty().not().and(
                layoutPane.vScrollBar.visibleProperty().not()
        ));

        fitWidth.disableProperty().bind(layoutPane.hScrollBar.visibleProperty().not());

    }

}
