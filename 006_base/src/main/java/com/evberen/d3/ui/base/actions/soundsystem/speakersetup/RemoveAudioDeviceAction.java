/*
 * Removes one SpeakerSetup after the user confirms in a dialog. A caller first hands over the
 * target with setSpeakerSetup and may give a dialog position with setDialogPosition. performAction
 * then reads both, builds the question from the setup's name, and on YES clears a matching
 * selection and removes the setup through SoundSystemService. The target is reset after every run,
 * so each removal needs a fresh setSpeakerSetup call.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup;

import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.util.Optional;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class RemoveAudioDeviceAction extends AbstractD3Action {
    
    @Inject
    protected SoundSystemService soundSystemService;
    
    private SpeakerSetup speakerSetup;
    private Point2D dialogPosition;

    public RemoveAudioDeviceAction() {
        this("removeaudiodevice");
    }
        
    /**
     * The no-argument constructor uses removeaudiodevice as id; every instance gets a red
     * FontAwesome times glyph as its graphic.
     */
    public RemoveAudioDeviceAction(String actionId) {
        super(actionId);
        /* Icon !*/
        Glyph icon = new Glyph("FontAwesome", FontAwesome.Glyph.TIMES);
        icon.setColor(Color.RED);
        setGraphic(icon);
    }
    
    @Override
    public void configure() {
        super.configure();
        setSplInvalidAction(true);
    }
 
    public void setSpeakerSetup(SpeakerSetup speakerSetup) {
        this.speakerSetup = speakerSetup;
    }
        
    public void setDialogPosition(Point2D dialogPosition) {
        this.dialogPosition = dialogPosition;
    }
    
    @Override
    public void performAction() {        
        // With no target set the action does nothing, not even show a dialog.
        if( this.speakerSetup == null ) {
            return;
        }
        /*
         * Get the user confirmation first.
         */
        if( dialogPosition == null && event != null && event.getSource() instanceof Button ) {
            dialogPosition = dialogFactoryService.computeDialogPosition((Node) event.getSource());
        }
        String name = speakerSetup.getName();        
        String pattern = getActionsBundle().getString("removeaudiodevice.confirmation.question");
        // The bundle pattern takes the setup name as its format argument, so a setup named Left
        // Fill is named in the question.
        String message = String.format(pattern, name);
        
        Optional<ButtonType> userAnswer = dialogFactoryService.showConfirmationDialog(message, dialogPosition);
        
        if( userAnswer.get() == ButtonType.YES ) {
            /*
             * If this SpeakerSetup is currently selected, we need to unselect
             * before removing it.
             */
            if( selectionUIService.isSelected(speakerSetup) ) {
                selectionUIService.selectNone();
            }            
            soundSystemService.removeSpeakerSetup(speakerSetup);
        }
        // Cleared after YES and after any other answer alike, so a later run never reuses an old
        // target.
        speakerSetup = null;
    }

}
