/*
 * Toggle that shows or hides all symmetry planes together; its selected state mirrors whether any
 * plane is visible. It is enabled only when a project exists, the context is loudspeakers and the
 * view is not slice. Listeners on the sound system's plane list, each plane's visibility, the UI
 * context and the view mode feed the selected and disabled states. attachModel and detachModel add
 * and remove the same listener instances.
 */
package com.evberen.d3.ui.base.actions.soundsystem.symmetry;

import com.evberen.d3.model.base.events.PropertyChange;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.services.SymmetryUIService;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

import javax.inject.Inject;

public class ToggleAllSymmetryPlanesAction extends AbstractD3Action {
  
  @Inject
  private SymmetryUIService symmetryUIService;
  
  private PropertyChangedListener visibilityListener = args -> {
    if ( args.isChanged( "visible" ) ) {
      refreshSelectedProperty();
    }
  };
  
  /**
   * An added plane gets the visibility listener, so later show or hide changes on it update the
   * toggle.
   */
  private PropertyChangedListener symmetryPlanesListListener = args -> {
    if ( args.isChanged( "symmetryPlanes", PropertyChange.ADDED ) ) {
      SymmetryPlane plane = (SymmetryPlane) args.getNewValue();
      plane.addEntityChangedListener( visibilityListener );
      refreshSelectedProperty();
    } else if ( args.isChanged( "symmetryPlanes", PropertyChange.REMOVED ) ) {
      SymmetryPlane plane = (SymmetryPlane) args.getNewValue();
      plane.removeEntityChangedListener( visibilityListener );
      refreshSelectedProperty();
    }
  };
  
  private final ChangeListener<? super UIContext> uiContextChangeListener = (observable, oldValue, uiContext) -> 
    handleContextChange( uiContext );

  private final ChangeListener<ViewMode> uiViewModeChangeListener = (observable, oldValue, viewMode) ->
    handleViewModeChange( viewMode );

  /**
   * Starts disabled; the real state is set later by evaluateDisabled or the view mode listener.
   */
  public ToggleAllSymmetryPlanesAction() {
    super( "symmetryplanesvisiblity" );
    setProjectDependentAction( true );
    setDisabled( true );
  }
  
  private void refreshStatus() {
    refreshDisabled();
    refreshSelectedProperty();
  }
  
  private void handleContextChange(UIContext uiContext) {
    refreshStatus();
  }

  @Override
  protected boolean evaluateDisabled() {
    // A missing project disables the action before the UI model is consulted.
    if ( !projectModelService.isProjectCreated() ) {
      return true;
    }
    
    boolean isInSliceView = uiModel.getViewMode() == ViewMode.SLICE; 
    return !isInRelevantContext(uiModel.getContext()) || isInSliceView;
  }

  private boolean isInRelevantContext(UIContext uiContext) {
    return uiContext == UIContext.LOUDSPEAKERS;
  }

  /**
   * This path uses only the view mode and sets the state directly, while context changes go
   * through evaluateDisabled via refreshStatus.
   */
  private void handleViewModeChange(ViewMode viewMode) {
    setDisabled( viewMode == ViewMode.SLICE); 
  }

  @Override
  public void attachModel() {
    super.attachModel();
    getProject().getSoundSystem().addEntityChangedListener( symmetryPlanesListListener );
    uiModel.viewModeProperty().addListener( uiViewModeChangeListener );
    uiModel.contextProperty().addListener( uiContextChangeListener );
  }
  
  @Override
  public void detachModel() {
    super.detachModel();
    getProject().getSoundSystem().removeEntityChangedListener( symmetryPlanesListListener );
    uiModel.viewModeProperty().removeListener( uiViewModeChangeListener );
    uiModel.contextProperty().removeListener( uiContextChangeListener );
  }

  @Override
  public void performAction() {
    // Example: with one plane visible and one hidden, anyVisible is true, so every plane is hidden
    // and the toggle ends up unselected.
    boolean anyVisible = symmetryUIService.isAnyVisible();
    symmetryUIService.setAllVisible( !anyVisible );
    
    refreshSelectedProperty();
  }
  
  private void refreshSelectedProperty() {
    // Visibility is read immediately and only setSelected is queued with runLater, so the JavaFX
    // thread applies the value seen at call time.
    boolean anyVisible = symmetryUIService.isAnyVisible();
    
    Platform.runLater(() -> {
      setSelected( anyVisible );
    });
    
  }
  
}
