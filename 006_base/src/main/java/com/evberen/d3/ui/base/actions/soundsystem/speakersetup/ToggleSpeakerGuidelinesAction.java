/*
 * Toggles whether speaker guidelines are shown in the 3D scene and keeps the action's selected
 * state in step with that visibility. SceneManagerUIService holds the visibility flag;
 * performAction flips it and reads it back. While a model is attached, two listeners on UIModel
 * react. A change of UI context refreshes both the disabled and the selected state. A change to
 * the SECTION_PLANES entry of the user view map copies its new value into the selected state.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup;

import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SceneManagerUIService;

import javafx.beans.value.ChangeListener;
import javafx.collections.MapChangeListener;

import javax.inject.Inject;

public class ToggleSpeakerGuidelinesAction extends AbstractD3Action {
    
    @Inject
    private UIModel uiModel;
    @Inject
    private SceneManagerUIService sceneManagerUIService;
    
    private MapChangeListener<Object3DGroup, Boolean> userViewChanged = new MapChangeListener<Object3DGroup, Boolean>() {
        @Override
        public void onChanged(javafx.collections.MapChangeListener.Change<? extends Object3DGroup, ? extends Boolean> change) {
            if( change.getKey() == Object3DGroup.SECTION_PLANES ) {
                setSelected(change.getValueAdded());
            }
        }
    };
    
    private final ChangeListener<? super UIContext> uiContextChangeListener = 
            (observable, oldValue, uiContext) -> 
    {
        refreshStatus();
    };    

    /**
     * Starts disabled and unselected; the actual visibility is first read when attachModel runs.
     */
    public ToggleSpeakerGuidelinesAction() {
        super("togglespeakerguidelines");
        setProjectDependentAction(true);
        setDisabled(true);
        setSelected(false);
    }
    
    private void refreshStatus() {
        refreshDisabled();
        refreshSelectedProperty();
    }
    
    @Override
    protected boolean evaluateDisabled() {
        if( !projectModelService.isProjectCreated() ) {
            return true;
        }
        return !isInRelevantContext(uiModel.getContext());
    }
    
    private boolean isInRelevantContext(UIContext uiContext) {
        return uiContext != UIContext.VENUE;
    }
        
    private void refreshSelectedProperty() {
        boolean anyVisible = sceneManagerUIService.isSpeakerGuidelinesVisible();
        setSelected(anyVisible);
    }

    @Override
    public void attachModel() {
        super.attachModel();
        uiModel.getUserViewMap().addListener(userViewChanged);
        uiModel.contextProperty().addListener(uiContextChangeListener);
        // Reads the current visibility once so the selected state is right before any listener
        // fires.
        refreshSelectedProperty();
    }
    
    @Override
    public void detachModel() {
        super.detachModel();
        uiModel.getUserViewMap().removeListener(userViewChanged);
        uiModel.contextProperty().removeListener(uiContextChangeListener);
        refreshSelectedProperty();
    }
    
    @Override
    public void performAction() {
        
        boolean visible = sceneManagerUIService.isSpeakerGuidelinesVisible();
        sceneManagerUIService.setSpeakerGuidelinesVisible(!visible);
        refreshSelectedProperty();
    }
}
