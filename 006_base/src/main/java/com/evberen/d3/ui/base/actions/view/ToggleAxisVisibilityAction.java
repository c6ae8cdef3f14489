/*
 * Toggles whether the main viewer model shows its coordinate axes and mirrors that flag in the
 * action's selected state. attachModel listens for replacement of the main viewer model and for
 * view mode changes. When a new model arrives, the action registers on its axisVisible property
 * and copies its current value, so later changes flow straight into setSelected. The view mode
 * listener disables the action in SLICE mode and enables it in any other mode. performAction only
 * flips the model flag, and the selected state follows through the axis listener.
 */
package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.MainViewerModel;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.ViewMode;

import javafx.beans.value.ChangeListener;

import javax.inject.Inject;

/**
 * Toggles the visibility of the coordinate axes in the 3D viewer
 * (and sets the associated toggle button state). 
 */
public class ToggleAxisVisibilityAction extends AbstractD3Action {

    @Inject private UIModel uiModel;

    private ChangeListener<Boolean> axisVisibleListener = (ChangeListener<Boolean>) (
            observable,
            oldValue, 
            newValue) -> setSelected(newValue);
    private ChangeListener<MainViewerModel> viewModelListener = (
            ChangeListener<MainViewerModel>) (observable, oldValue, newValue) -> {
                // A new model gets the axis listener and an immediate sync of the selected state.
                // When the model is cleared to null, the listener is removed from the previous
                // model, because getMainViewerModel can no longer reach it.
                if (newValue != null) {
                    registerAxisVisibilityListener();
                    setSelected(getMainViewerModel().isAxisVisible());
        } else if (oldValue != null) {
            // The current model is already cleared, so detach from the previous one.
            oldValue.axisVisibleProperty().removeListener(axisVisibleListener);
        }
    };

    private final ChangeListener<ViewMode> uiViewModeChangeListener = ( ChangeListener<ViewMode> ) (
            observable,
            oldValue,
            viewMode) ->  handleViewModeChange(viewMode);

    public ToggleAxisVisibilityAction() {
        super("toggleaxisvisibility");
    }

    private void handleViewModeChange(ViewMode viewMode) {
        // Disable the action if the viewMode is slice.
        setDisabled(viewMode == ViewMode.SLICE);
    }

    @Override
    public void configure() {
        super.configure();
    }

    @Override
    public void attachModel() {
        super.attachModel();
        uiModel.mainViewerModelProperty().addListener(viewModelListener);
        uiModel.viewModeProperty().addListener(uiViewModeChangeListener);
    }

    @Override
    public void detachModel() {
        super.detachModel();
        // Removes the axis listener from the current main viewer model before the model and view
        // mode listeners are removed.
        unregisterAxisVisibilityListener();
        uiModel.mainViewerModelProperty().removeListener(viewModelListener);
        uiModel.viewModeProperty().removeListener(uiViewModeChangeListener);
    }

    @Override
    public void performAction() {
        boolean axisVisible = getMainViewerModel().isAxisVisible();
        // Toggle the current value.
        getMainViewerModel().setAxisVisible(!axisVisible);
    }

    /**
     * Registers a listener for change events to the main viewer model 'axisVisible'
     * property. 
     */
    private void registerAxisVisibilityListener() {
        getMainViewerModel().axisVisibleProperty().addListener(axisVisibleListener);
    }

    private void unregisterAxisVisibilityListener() {
        getMainViewerModel().axisVisibleProperty().removeListener(
                axisVisibleListener);
    }

    private MainViewerModel getMainViewerModel() {
        return uiModel.getMainViewerModel();
    }

}
