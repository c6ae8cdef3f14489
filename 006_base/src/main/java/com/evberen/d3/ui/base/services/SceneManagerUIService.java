/*
 * Toggles viewer content visibility and tracks open dialogs and named scene groups, keeping all of
 * this state in the injected UIModel and its MainViewerModel. The dialog methods keep a list of
 * open dialogs, so a dialog class is shown once at a time. The FX group methods keep a map from
 * group id to Group in step with the scene group list that the viewer shows.
 */
package com.evberen.d3.ui.base.services;

import com.evberen.d3.ui.base.components.dialogs.base.ContextAwareD3Dialog;
import com.evberen.d3.ui.base.model.MainViewerModel;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIModel;

import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;

import javax.inject.Inject;

/**
 * Provides methods for managing main scene interaction.
 */
public class SceneManagerUIService {

    @Inject
    private UIModel uiModel;

    public boolean is2DLabelContentVisible() {
        return getMainViewerModel().isLabelContent2DVisible();
    }

    public void set2DLabelContentVisible(boolean visible) {
        getMainViewerModel().setLabelContent2DVisible(visible);
    }

    public void toggle2DLabelContentVisibility() {
        boolean visible = is2DLabelContentVisible();
        set2DLabelContentVisible(!visible);
    }

    public boolean isSpeakerGuidelinesVisible() {
        // Speaker guidelines are the SECTION_PLANES group, so their visibility is that group's
        // visibility.
        return uiModel.isGroupVisible(Object3DGroup.SECTION_PLANES);
    }

    public void setSpeakerGuidelinesVisible(boolean visible) {
        uiModel.setGroupVisible(Object3DGroup.SECTION_PLANES, visible);
    }

    public boolean isMoveToolVisible() {
        return uiModel.isGroupVisible(Object3DGroup.POSITION_MARKERS);
    }

    public void setMoveToolVisible(boolean visible) {
        uiModel.setGroupVisible(Object3DGroup.POSITION_MARKERS, visible);
    }

    public boolean isDialogOpened(Class<?> dialogClass) {
        // isAssignableFrom lets an open dialog of a subclass count as open for the requested
        // class.
        return uiModel.getOpenedDialogs().stream().anyMatch(d -> dialogClass.isAssignableFrom(d.getClass()));
    }

    public <T extends Dialog<?>> T getOpenedDialog(Class<T> dialogClass) {
        return uiModel.getOpenedDialogs().stream().filter(d -> dialogClass.isAssignableFrom(d.getClass())).map(dialogClass::cast).findFirst().orElse(null);
    }

    //TODO: createDialog method
    public void openDialog(Dialog<?> dialog) {
        // Opening is skipped when a dialog of the same class or a subclass is already listed.
        if(isDialogOpened(dialog.getClass())) {
            return;
        }
        uiModel.getOpenedDialogs().add(dialog);
        dialog.initModality(Modality.NONE);
        // Other dialogs remove themselves from the list when hidden; ContextAwareD3Dialog
        // instances stay listed until removeDialog is called.
        if(!(dialog instanceof ContextAwareD3Dialog)) {
            dialog.setOnHidden(de -> uiModel.getOpenedDialogs().remove(dialog));
        }
        // showAndWait blocks until the dialog closes, so it must be listed before this call for
        // isDialogOpened to see it.
        dialog.showAndWait();
    }
    public void removeDialog(ContextAwareD3Dialog contextAwareDialog) {
        uiModel.getOpenedDialogs().remove(contextAwareDialog);
    }


    public boolean isGroupsCreated() {
        return !uiModel.getMainViewerModel().getSceneGroupList().isEmpty();
    }


    public void addFxGroup(Object3DGroup groupName, Group group) {
        //we need an object to identify FX groups in code
        group.setUserData(groupName);

        // put replaces an earlier group with the same id in the map, but the earlier Group stays
        // in the scene list.
        getGroupMap().put(groupName, group);

        if(!getMainViewerObjectsList().contains(group)) {
            getMainViewerObjectsList().add(group);
        }
    }

    public void removeFxGroup(Object3DGroup groupName) {
        // For an id with no entry, remove returns null and the list is left unchanged.
        Group remove = getGroupMap().remove(groupName);
        getMainViewerObjectsList().remove(remove);
    }

    /**
     * Finds group identified in scene by <b>groupName</b> parameter.
     * @param groupName
     * @return group or null if group was not found.
     */
    public Group findFxGroup(Object3DGroup groupName) {
        return getGroupMap().get(groupName);
    }

    public void clearFxGroup(Object3DGroup groupName) {
        // findFxGroup returns null for an id never added, so the group must have been added with
        // addFxGroup first.
        Group fxGroup = findFxGroup(groupName);
        fxGroup.getChildren().clear();
    }

    private MainViewerModel getMainViewerModel() {
        return uiModel.getMainViewerModel();
    }
    private ObservableList<Group> getMainViewerObjectsList() {
        return uiModel.getMainViewerModel().getSceneGroupList();
    }
    private Map<Object3DGroup, Group> getGroupMap() {
        return uiModel.getMainViewerModel().getFxGroupsMap();
    }
}
