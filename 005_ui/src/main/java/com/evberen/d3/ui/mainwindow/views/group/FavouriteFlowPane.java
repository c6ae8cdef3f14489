/*
 * Shows a model's favourite groups as a wrapping row of compact group views and keeps that row in
 * step with the favourites list and the selected list of a GroupItemsModel. A listener on the
 * favourites list removes views for groups that leave the list and builds a view for each group
 * that joins it, at the group's index in the list. Each view's click, hover and context-menu
 * handlers only edit the model's lists, and the two listeners then update the pane, so the model
 * stays the single source of order and selection. A second listener turns the matching view's
 * check box on or off as groups enter or leave the selected list.
 */
package com.evberen.d3.ui.mainwindow.views.group;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.ElementalGroup;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.core.components.group.model.InputGroup;
import com.evberen.common.core.components.group.model.OutputGroup;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.ui.mainwindow.views.group.layout.ElementalGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupSelectorLayoutPaneModel;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.InputGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.OutputGroupView;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;

public class FavouriteFlowPane extends FlowPane {

    /**
     * The model holds these listeners only through weak wrappers, so these fields are what keep
     * them reachable; a listener kept only in a local variable could be garbage collected and stop
     * firing.
     */
    private ListChangeListener<BaseGroup> favouriteListListener;
    private ListChangeListener<BaseGroup> selectedListListener;

    /**
     * Passed to the group constructors in createView.
     */
    private Injector injector;

    public FavouriteFlowPane(GroupItemsModel model, Injector injector){
        super(Orientation.HORIZONTAL);

        this.injector = injector;

        super.setHgap(3);
        super.setVgap(3);
        super.setPadding(new Insets(5,5,5,5));

        getStyleClass().add(0, "layout-pane-root");
        getStylesheets().add("/com/evberen/common/ui/groupselector/styles/light-theme.css");

        favouriteListListener = change -> {
            // Ask every enclosing TabPane to re-layout for the changed contents
            Parent par = getParent();
            // Each TabPane found while walking up all ancestors gets its layout request through
            // runLater, so it runs after this change has updated the children below.
            while(par != null){
                if(par instanceof TabPane tabPane){
                    Platform.runLater(tabPane::requestLayout);
                }
                par = par.getParent();
            }
            // Each pass handles one sub-change, with removals applied before additions, so a
            // replace removes the old view before a new one is inserted.
            while (change.next()){
                if (change.wasRemoved()){
                    change.getRemoved().forEach(baseGroup -> {
                        // Matching uses user data, which is set to the model's group on every view
                        // built below; a removed group that has no view is ignored.
                        Optional<Node> label = super.getChildren().stream().filter(node -> node.getUserData().equals(baseGroup)).findAny();
                        if (label.isPresent()){
                            super.getChildren().remove(label.get());
                        }
                    });
                }
                if (change.wasAdded()){
                    change.getAddedSubList().forEach(baseGroup -> {
                        // Collects the group held by each view's baseGroup field; a group found
                        // there is skipped, so a repeated add does not produce a second view.
                        List<BaseGroup> currentList = super.getChildren().stream().map(node -> ((GroupView)node).baseGroup).toList();

                        if (!currentList.contains(baseGroup)){
                            GroupView lab = createView(baseGroup);

                            // Hovering adds the group to hoverGroups at most once, and leaving
                            // removes it.
                            lab.setOnMouseEnteredRunner(() -> {

                                if (!model.hoverGroups.contains(baseGroup)){
                                    model.hoverGroups.add(baseGroup);
                                }

                            });

                            lab.setOnMouseExitedRunner(()->{
                                model.hoverGroups.remove(baseGroup);
                            });

                            lab.setStyle(lab.getStyle()+";-fx-fontsize:0.7em");
                            lab.hideAllControls();

                            // The selection listener reacts only to later changes, so the check
                            // box starts from the current selected list.
                            if (model.getSelectedGroups().contains(baseGroup)){
                                lab.selectedBox.selectedProperty().set(true);
                            }else{
                                lab.selectedBox.selectedProperty().set(false);
                            }
                            // The removal and selection listeners find this view by comparing this
                            // user data with the model's group.
                            lab.setUserData(baseGroup);


                            // The view goes at the group's position in the favourites list. With
                            // favourites [A, B, C] and views for A and B, adding C gives index 2,
                            // which equals the child count 2, so it is appended; otherwise it is
                            // inserted at that index.
                            int index = model.getFavouriteGroups().indexOf(baseGroup);

                            if (index == super.getChildren().size()){
                                super.getChildren().add(lab);
                            }else{
                                super.getChildren().add(index,lab);
                            }

                            // Each view has its own context menu, and its items close over this
                            // view's group.
                            ContextMenu contextMenu = new ContextMenu();

                            MenuItem removeItem = new MenuItem("Remove");
                            SeparatorMenuItem separatorMenuItem = new SeparatorMenuItem();
                            MenuItem moveUp = new MenuItem("Move up");
                            MenuItem moveDown = new MenuItem("Move down");

                            contextMenu.getItems().setAll(moveUp,moveDown,separatorMenuItem,removeItem);

                            // Only the primary button toggles membership in the selected list; the
                            // check box changes through the selection listener, not here.
                            lab.setOnMouseClicked(event -> {
                                if (event.getButton().equals(MouseButton.PRIMARY)){
                                    if(!model.getSelectedGroups().contains(baseGroup)){
                                        model.getSelectedGroups().add(baseGroup);
                                    }else{
                                        model.getSelectedGroups().remove(baseGroup);
                                    }
                                }
                            });

                            lab.setOnContextMenuRequested(event -> {
                                contextMenu.show(lab,event.getScreenX(),event.getScreenY());
                            });

                            // Removing from the model is enough; the favourites listener then
                            // drops this view.
                            removeItem.setOnAction(event -> {
                                model.getFavouriteGroups().remove(baseGroup);
                            });

                            // Moves the group one step later by removing it and reinserting it.
                            // With [A, B, C] and B at index 1, removal gives [A, C], and adding at
                            // 2 gives [A, C, B]. The listener sees the removal and then the
                            // addition, so the view is rebuilt at its new position. The last item
                            // is left where it is.
                            moveDown.setOnAction(event -> {

                                int index2 = model.getFavouriteGroups().indexOf(baseGroup);
                                if (index2 < model.getFavouriteGroups().size()-1){
                                    model.getFavouriteGroups().remove(index2);
                                    model.getFavouriteGroups().add(index2+1,baseGroup);
                                }

                            });

                            // Moves the group one step earlier in the same way; nothing happens at
                            // index 0.
                            moveUp.setOnAction(event -> {
                                int index2 = model.getFavouriteGroups().indexOf(baseGroup);
                                if (index2 > 0){
                                    model.getFavouriteGroups().remove(index2);
                                    model.getFavouriteGroups().add(index2-1,baseGroup);
                                }
                            });

                            // The position is read when the menu opens, so the items reflect any
                            // earlier moves. The first item disables Move up, the last disables
                            // Move down, and a single favourite disables both.
                            contextMenu.setOnShown(event -> {

                                int index2 = model.getFavouriteGroups().indexOf(baseGroup);

                                moveUp.setDisable(false);
                                moveDown.setDisable(false);

                                if (index2 == 0){
                                    moveUp.setDisable(true);
                                }
                                if (index2 == model.getFavouriteGroups().size()-1){
                                    moveDown.setDisable(true);
                                }
                            });

                        }
                    });
                }
            }
        };

        // The weak wrapper lets the model's list be held without keeping this pane alive.
        model.getFavouriteGroups().addListener(new WeakListChangeListener<>(favouriteListListener));



        // Only views already in the pane are updated; selected groups that are not favourites have
        // no view and are skipped.
        selectedListListener = change -> {
            Parent par = getParent();
            while(par != null){
                if(par instanceof TabPane tabPane){
                    Platform.runLater(tabPane::requestLayout);
                }
                par = par.getParent();
            }
            while (change.next()){
                if (change.wasRemoved()){
                    change.getRemoved().forEach(baseGroup -> {
                        Optional<Node> label = super.getChildren().stream().filter(node -> node.getUserData().equals(baseGroup)).findAny();
                        if (label.isPresent()){
                            ((GroupView)(label.get())).selectedBox.selectedProperty().set(false);
                        }
                    });
                }
                if (change.wasAdded()){
                    change.getAddedSubList().forEach(baseGroup -> {
                        Optional<Node> label = super.getChildren().stream().filter(node -> node.getUserData().equals(baseGroup)).findAny();
                        if (label.isPresent()){
                            ((GroupView)(label.get())).selectedBox.selectedProperty().set(true);
                        }
                    });
                }
            }
        };

        model.getSelectedGroups().addListener(new WeakListChangeListener<>(selectedListListener));

    }

    /**
     * Builds a new group of the matching kind, using bg's current name and the injector. Its name
     * is bound both ways to bg's name, so a rename on either side shows on the other. The view
     * gets a fresh button model and an id for styling. Any group that is not an input, output or
     * elemental group throws IllegalStateException.
     */
    public GroupView createView(BaseGroup bg){
        if (bg instanceof InputGroup){
            D3InputGroup group = new D3InputGroup(bg.getGroupName().get(),injector);
            group.getGroupName().bindBidirectional(bg.getGroupName());
            InputGroupView view = new InputGroupView(group,GroupSelectorLayoutPaneModel.createButtonModel(11));
            view.setId("favouriteInputGroupView");
            return view;
        }else if(bg instanceof OutputGroup){
            D3OutputGroup group = new D3OutputGroup(bg.getGroupName().get(),injector);
            group.getGroupName().bindBidirectional(bg.getGroupName());
            OutputGroupView view = new OutputGroupView(group,GroupSelectorLayoutPaneModel.createButtonModel(11));
            view.setId("favouriteOutputGroupView");
            return view;
        }else if(bg instanceof ElementalGroup){
            D3ElementalGroup group = new D3ElementalGroup(bg.getGroupName().get(),injector);
            group.getGroupName().bindBidirectional(bg.getGroupName());
            ElementalGroupView view = new ElementalGroupView(group,GroupSelectorLayoutPaneModel.createButtonModel(11));
            view.setId("favouriteElementalGroupView");
            return view;
        }else{
            throw new IllegalStateException();
        }
    }
}
