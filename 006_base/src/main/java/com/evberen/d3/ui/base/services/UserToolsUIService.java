package com.evberen.d3.ui.base.services;

import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.base.UserToolD3Action;
import com.evberen.d3.ui.base.actions.selection.usertools.SelectionToolAction;
import com.evberen.d3.ui.base.model.UIModel;

import java.util.Objects;

import javafx.scene.Cursor;

import javax.inject.Inject;

public class UserToolsUIService {

    /**
     * The selection tool is the fallback whenever no tool widget is open.
     */
    public static final Class<? extends UserToolD3Action> DEFAULT_USER_TOOL = SelectionToolAction.class;

    @Inject
    private UIModel uiModel;
    @Inject
    private ActionsRegistry actionsRegistry;

    public boolean isSelected(UserToolD3Action userTool) {
        UserToolD3Action selectedUserTool = getSelectedUserTool();
        return selectedUserTool != null && selectedUserTool.equals(userTool);
    }

    /**
     * If a specified user tool is selected in UI, reset it (e.g. for removing effects when eyedropper action was selected).
     *
     * @param userTool User tool action to deselect.
     */
    public void ensureDeselection(UserToolD3Action userTool) {
        UserToolD3Action selectedUserTool = getSelectedUserTool();
        if (selectedUserTool != null && selectedUserTool.equals(userTool)) {
            resetToDefaultState();
        }
    }

    public boolean isDefaultState() {
        UserToolD3Action selectedUserTool = getSelectedUserTool();
        //if tool widget is active, the default state is determined by lack of selected user tool
        if (uiModel.getOpenedToolWidget() != null && selectedUserTool == null) {
            return true;
        }
        //otherwise, check whether or not a default selection tool is selected
        if (selectedUserTool != null) {
            UserToolD3Action defaultUserTool = actionsRegistry.getAction(DEFAULT_USER_TOOL);
            return getSelectedUserTool().equals(defaultUserTool);
        } else {
            return false;
        }
    }

    /**
     * Reset to a default state, i.e. default user tool selected or no user tool selected, if tool widget is opened.
     */
    public void resetToDefaultState() {
        // An open tool widget means no user tool; otherwise the selection tool is activated.
        if (uiModel.getOpenedToolWidget() != null) {
            setSelectedUserTool(null);
        } else {
            UserToolD3Action defaultUserAction = actionsRegistry.getAction(DEFAULT_USER_TOOL);
            setSelectedUserTool(defaultUserAction);
        }
    }

    public void setSelectedUserTool(UserToolD3Action userTool) {
        // Casts assume every user tool is an AbstractUserToolAction; any other type throws here.
        AbstractUserToolAction oldSelectedTool = (AbstractUserToolAction) getSelectedUserTool();
        AbstractUserToolAction newSelectedTool = (AbstractUserToolAction) userTool;
        // Selecting the current tool again is a no-op, avoiding a repeat deactivate/activate.
        if (Objects.equals(oldSelectedTool, newSelectedTool)) {
            return;
        }
        if (oldSelectedTool != null) {
            oldSelectedTool.setActivated(false);
            // The cursor is reset before the new tool sets its own, so a tool without a cursor
            // leaves the default.
            uiModel.getMainViewerModel().setCursor(Cursor.DEFAULT);
        }
        uiModel.setSelectedUserTool(userTool);
        if (userTool != null) {
            newSelectedTool.setActivated(true);
            Cursor actionCursor = newSelectedTool.getActionCursor();
            if (actionCursor != null) {
                uiModel.getMainViewerModel().setCursor(actionCursor);
            }
        }
    }

    public UserToolD3Action getSelectedUserTool() {
        return uiModel.getSelectedUserTool();
    }
}
