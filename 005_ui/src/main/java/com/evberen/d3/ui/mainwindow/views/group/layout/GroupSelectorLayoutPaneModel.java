/*
 * Holds the grouping-mode state the pane reads and listens to: for input, output and elemental
 * groups, the group view selected for adding and an observable list of the items picked for it,
 * plus the items model and two grid size properties. The pane's listeners turn changes to these
 * lists into changes to the selected group. The clear methods empty a list, which fires those
 * removal listeners for each item.
 */
package com.evberen.d3.ui.mainwindow.views.group.layout;

import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.d3.ui.mainwindow.views.group.layoutpanel.LayoutPaneModel;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;

public class GroupSelectorLayoutPaneModel extends LayoutPaneModel {
    //Used by Input and Output Groups
    public final ObjectProperty<InputGroupView> selectedInputGroupForAdd = new SimpleObjectProperty<>();
    public final ListProperty<InputSpeakerObjectView> selectedInputSpeakersForAdd = new SimpleListProperty<>(FXCollections.observableArrayList());

    public final ObjectProperty<OutputGroupView> selectedOutputGroupForAdd = new SimpleObjectProperty<>();
    public final ListProperty<ElementalGroupView> selectedElementGroupsForAdd = new SimpleListProperty<>(FXCollections.observableArrayList());

    //Used by Elemental Groups
    public final ObjectProperty<ElementalGroupView> selectedElementalGroupForAdd = new SimpleObjectProperty<>();
    public final ListProperty<SpeakerElementView> selectedElementalsForAdd = new SimpleListProperty<>(FXCollections.observableArrayList());

    public GroupItemsModel itemsModel;
    public final DoubleProperty baseGridSize;
    public final DoubleProperty gridSize;

    /**
     * This does nothing when no input group is selected. Otherwise it sets pb's selected property
     * to false before clearing the list, and leaves selectedInputGroupForAdd itself unchanged.
     */
    public void clearInputGroupForAdd(){
        if(selectedInputGroupForAdd.get() != null) {
            selectedInputGroupForAdd.getValue().pb.selectedProperty().set(false);
            selectedInputSpeakersForAdd.getValue().clear();
        }
    }
    public void clearOutputGroupForAdd(){
        if(selectedOutputGroupForAdd.get() != null) {
            selectedOutputGroupForAdd.getValue().pb.selectedProperty().set(false);
            selectedElementGroupsForAdd.getValue().clear();
        }
    }
    public void clearElementalGroupForAdd(){
        if(selectedElementalGroupForAdd.get() != null) {
            selectedElementalGroupForAdd.getValue().pb.selectedProperty().set(false);
            selectedElementalsForAdd.getValue().clear();
        }
    }

    /**
     * All three kinds are cleared one after another; each call is skipped when its group property
     * is null.
     */
    public void clearGroupsForAdd(){
        this.clearInputGroupForAdd();
        this.clearOutputGroupForAdd();
        this.clearElementalGroupForAdd();
    }



    /**
     * Both grid size properties start equal to the given base size.
     */
    public GroupSelectorLayoutPaneModel(double baseGridSize, GroupItemsModel itemsModel){
        this.baseGridSize = new SimpleDoubleProperty(baseGridSize);
        this.gridSize = new SimpleDoubleProperty(baseGridSize);
        this.itemsModel = itemsModel;
    }


    /**
     * This uses a base grid of 12 and a new, empty GroupItemsModel.
     */
    public static GroupSelectorLayoutPaneModel createButtonModel(){
        return new GroupSelectorLayoutPaneModel(12, new GroupItemsModel());
    }
    public static GroupSelectorLayoutPaneModel createButtonModel(int size){
        return new GroupSelectorLayoutPaneModel(size, new GroupItemsModel());
    }
}
