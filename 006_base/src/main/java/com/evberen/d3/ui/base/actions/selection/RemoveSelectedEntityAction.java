/*
 * Deletes the selected entity by handing it to the matching remove action for speaker setups,
 * symmetry planes or quad faces. It is enabled only while something is selected. Between
 * attachModel and detachModel it listens to the UI model's selection to keep that state current.
 * When the triggering event comes from a button, a dialog position is computed from that button
 * and passed to the delegate; otherwise the delegate receives null.
 */
package com.evberen.d3.ui.base.actions.selection;

import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.RemoveAudioDeviceAction;
import com.evberen.d3.ui.base.actions.soundsystem.symmetry.RemoveSymmetryPlaneAction;
import com.evberen.d3.ui.base.actions.venue.RemoveQuadFaceAction;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class RemoveSelectedEntityAction extends AbstractD3Action {
  
  //==============================================================================================
  // - FIELDS
  
  @Inject
  private UIModel                            uiModel;
  @Inject
  private SelectionUIService                 selectionUIService;
  @Inject
  private RemoveAudioDeviceAction            removeAudioDeviceAction;

  @Inject
  private RemoveSymmetryPlaneAction          removeSymmetryPlaneAction;

  @Inject
  private RemoveQuadFaceAction               removeQuadFaceAction;
  
  /**
   * Kept in a field so detachModel removes the very listener instance that attachModel added; a
   * fresh lambda would not match it.
   */
  private ChangeListener<Selectable>         selectionChanged = (observable,oldValue,newValue)->{refreshDisabled();};

  //==============================================================================================
  // - INIT & CONFIG
  
  public RemoveSelectedEntityAction() {
    // Action id; the action also handles symmetry planes and quad faces, not only speaker setups.
    super("RemoveSelectedAudioDevice");
    
    Glyph dltGlyph = new Glyph("FontAwesome", FontAwesome.Glyph.TRASH);
    dltGlyph.setColor(Color.RED);
    dltGlyph.size(16);
    setGraphic(dltGlyph);
    
    KeyCodeCombination delCombination = new KeyCodeCombination(KeyCode.DELETE);
    // The Delete key triggers the action, subject to its disabled state.
    setAccelerator(delCombination); 
  }
  
  @Override
  public void configure() {
    super.configure();
    
    setSplInvalidAction(true);
  }
  
  @Override
  public void attachModel() {
    super.attachModel();
    
    this.uiModel.selectionProperty().addListener(selectionChanged);
  }

  @Override
  public void detachModel() {
    super.detachModel();
    
    this.uiModel.selectionProperty().removeListener(selectionChanged);
  }
  
  //==============================================================================================
  // - ACTION
  
  @Override
  protected boolean evaluateDisabled() {
    boolean disabled = super.evaluateDisabled();

    disabled = disabled || !this.selectionUIService.isSelected();

    return disabled;
  }
  
  @Override
  public void performAction() {
    
    SpeakerSetup  audioDevice = this.selectionUIService.getSelectedModelObject(SpeakerSetup.class);
    SymmetryPlane symmPlane   = this.selectionUIService.getSelectedModelObject(SymmetryPlane.class);
    QuadFace      quadFace    = this.selectionUIService.getSelectedModelObject(QuadFace.class);
    
    Point2D dialogPosition = null;
    // Only a Button source yields a position; for any other source, dialogPosition stays null.
    if(this.event.getSource() instanceof Button) {
      Button  btn = (Button)this.event.getSource();
      dialogPosition = dialogFactoryService.computeDialogPosition(btn);
    }
    
    // Checked in fixed order: speaker setup, then symmetry plane, then quad face. At most one
    // delegate runs, and if none of these types is selected, nothing happens.
    if(audioDevice!=null) {
      // Each delegate is set up through its setters before its performAction runs. The same
      // injected instance is reused on every call.
      this.removeAudioDeviceAction.setDialogPosition(dialogPosition);
      this.removeAudioDeviceAction.setSpeakerSetup(audioDevice);
      this.removeAudioDeviceAction.performAction();
    }
    else if(symmPlane!=null) {
      this.removeSymmetryPlaneAction.setDialogPosition(dialogPosition);
      this.removeSymmetryPlaneAction.setSymmetryPlane(symmPlane);
      this.removeSymmetryPlaneAction.performAction();
    }
    else if(quadFace!=null) {
      this.removeQuadFaceAction.setDialogPosition(dialogPosition);
      this.removeQuadFaceAction.setQuadFace(quadFace);
      this.removeQuadFaceAction.performAction();
    }
    
  }

}
