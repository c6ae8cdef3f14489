/*
 * Adds a symmetry plane, allowing at most two, and places the second at a right angle to the
 * first. performAction asks getUnusedDirections for a free direction, creates the plane through
 * the symmetry service, sets the direction and selects the new plane. The enabled state is
 * refreshed whenever the sound system reports a change or the UI context changes.
 */
package com.evberen.d3.ui.base.actions.soundsystem.symmetry;

import com.google.common.math.DoubleMath;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SelectionUIService;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class InsertSymmetryPlaneAction extends AbstractD3Action {

  @Inject
  private UIModel uiModel;
  @Inject
  private SymmetryService symmetryService;
  @Inject
  private SelectionUIService selectionUIService;
  @Inject
  private ProjectModelService managerService;
  
  /**
   * Any entity change on the sound system, not only a plane being added, re-evaluates the enabled
   * state.
   */
  private PropertyChangedListener propertyChangedListener = args -> {
    refreshDisabled();
  };
  
  public InsertSymmetryPlaneAction() {
    super( "insertSymmetryPlane" );
    Glyph icon = new Glyph( "FontAwesome", FontAwesome.Glyph.PLUS_SQUARE );
    icon.setColor( Color.rgb( 22, 200, 85 ) );
    icon.size( 16 );
    setGraphic( icon );
  }
  
  @Override
  public void configure() {
    super.configure();
    
    setText( "Symmetry Plane" );
    setSplInvalidAction( true );
    
    // Registered in configure, unlike the sound system listener, so it does not depend on
    // attachModel and detachModel.
    uiModel.contextProperty().addListener( (ChangeListener) (observable, oldValue, newValue) ->
      refreshDisabled()
  );
  }

  @Override
  public void attachModel() {
    super.attachModel();
    
    managerService.getSoundSystem().addEntityChangedListener( propertyChangedListener );
  }

  @Override
  public void detachModel() {
    managerService.getSoundSystem().removeEntityChangedListener( propertyChangedListener );
    super.detachModel();
  }

  @Override
  public void performAction() {
    Double direction = getUnusedDirections();
    if ( direction != null ) {
      SymmetryPlane newSymmetryPlane = symmetryService.createNewSymmetryPlane();
      newSymmetryPlane.setDirection( direction );
      selectionUIService.select( newSymmetryPlane );
    }
  }
  
  @Override
  protected boolean evaluateDisabled() {
    boolean isDisabled = super.evaluateDisabled();
    
    // Disabled once two or more planes exist, which is the same count at which getUnusedDirections
    // returns null.
    isDisabled = isDisabled || symmetryService.getAllSymmetryPlanes().size() > 1;
    
    return isDisabled;
  }
  
  // picks the direction not yet taken by an existing plane, or null when no plane can be added
  private Double getUnusedDirections() {
    List<SymmetryPlane> allSymmetryPlanes = symmetryService.getAllSymmetryPlanes();
    if ( allSymmetryPlanes.size() > 1 ) {
      return null;
    } else if ( allSymmetryPlanes.isEmpty() ) {
      return 0d;
    } else {
      SymmetryPlane plane = allSymmetryPlanes.get( 0 );
      // Directions are compared with a tolerance of 0.1. A plane at 0.05 counts as 0, so the new
      // plane gets 90; a plane at 90 or 0.2 leads to 0.
      if ( DoubleMath.fuzzyCompare( plane.getDirection(), 0.0d, 0.1d ) == 0 ) {
        return 90.0d;
      } else {
        return 0d;
      }
    }
  }

}
