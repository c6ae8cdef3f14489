/*
 * Hides or unhides the currently selected SpeakerSetup and keeps the action text as Hide or Unhide
 * to match its state. While attached, a listener on the UI selection moves a property listener
 * from the previously selected setup to the newly selected one, so only the selected setup is
 * watched. Selection changes refresh both the disabled state and the text; disabled-flag changes
 * on the watched setup refresh the text.
 */
package com.evberen.d3.ui.base.actions.soundsystem.speakersetup.hide;

import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.scene.groups.SpeakerSetupObject;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.SelectionUIService;

import javafx.beans.value.ChangeListener;

import javax.inject.Inject;

public class HideSelectedDeviceAction extends AbstractD3Action {
    
    private PropertyChangedListener speakerListener = (args) -> {
        if( args.isChanged("disabled") ) {
            refreshText();
        }
    };
    
    /**
     * Pattern matching unwraps SpeakerSetupObject selections; selections of other kinds add or
     * remove no listener.
     */
    private ChangeListener<Selectable> selectionChanged = (obs, oldValue, newValue) -> {
        if( oldValue instanceof SpeakerSetupObject selectedSetupObject ) {
            SpeakerSetup setup = selectedSetupObject.getModelObject();
            setup.removeEntityChangedListener(speakerListener);
        }
        if( newValue instanceof SpeakerSetupObject selectedSetupObject ) {
            SpeakerSetup setup = selectedSetupObject.getModelObject();
            setup.addEntityChangedListener(speakerListener);
        }
        refreshDisabled();
        refreshText();
    };
    
    @Inject
    private SelectionUIService selectionUIService;
    @Inject
    private UIModel uiModel;
    
    public HideSelectedDeviceAction() {
        super("hideselecteddevice");
    }
    
    @Override
    public void configure() {
        super.configure();
        setSplInvalidAction(true);
    }
    
    @Override
    public void attachModel() {
        super.attachModel();
        uiModel.selectionProperty().addListener(selectionChanged);
    }
    
    @Override
    public void detachModel() {
        super.detachModel();
        uiModel.selectionProperty().removeListener(selectionChanged);
    }
    
    @Override
    protected boolean evaluateDisabled() {
        boolean disabled = super.evaluateDisabled();
        // Enabled only when the base allows it and the selection is a SpeakerSetup, which
        // performAction relies on to get a non-null setup.
        disabled = disabled || !selectionUIService.isSelected(SpeakerSetup.class);
        return disabled;
    }
    
    @Override
    public void performAction() {
        SpeakerSetup speakerSetup = selectionUIService.getSelectedModelObject(SpeakerSetup.class);
        // Flips the flag: a visible setup (disabled false) becomes hidden, and the text then reads
        // Unhide.
        speakerSetup.setDisabled(!speakerSetup.isDisabled());
        refreshText();
    }

    private void refreshText() {
        SpeakerSetup speakerSetup = selectionUIService.getSelectedModelObject(SpeakerSetup.class);
        // With no SpeakerSetup selected the text keeps whatever it last showed.
        if( speakerSetup != null ) {
            if( speakerSetup.isDisabled() ) {
                setText("Unhide");
            } else {
                setText("Hide");    
            }
        }
    }
    
}
