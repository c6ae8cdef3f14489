/*
 * Keeps a sub-array widget subscribed to the selected SubArraySetup, its pattern and each of its
 * sub groups, and turns their events into abstract hooks for subclasses. setSelection attaches the
 * widget as a listener after the superclass stores the setup, and clearSelection detaches it.
 * Structure events register or drop sub-group listeners and report added or removed sub groups and
 * loudspeakers. A "pattern" change on the setup moves the pattern listener to the new pattern.
 * Visibility comes from isWidgetVisible and is recomputed on selection and on each pattern change.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.base;

import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.base.AbstractSpeakerWidget;

public abstract class AbstractSubArrayWidget extends AbstractSpeakerWidget {


	public AbstractSubArrayWidget(AbstractWidget.WidgetDisplayStyle... displayStyle) {
		super(displayStyle);
	}	
	
	protected abstract boolean isWidgetVisible();
	
	protected abstract void patternChanged(Pattern pattern);
	protected abstract void subGroupAdded(SubGroup group);
	protected abstract void subGroupRemoved(SubGroup group);
	protected abstract void subAdded(Loudspeaker sub);
	protected abstract void subRemoved(Loudspeaker sub);
	
    private void registerPatternListener(Pattern pattern) {
        // Skips null, so callers can pass a setup's pattern or a change's old or new value without
        // checking it first.
        if (pattern != null) {
            pattern.addEntityChangedListener(this);
        }
    }

    private void unregisterPatternListener(Pattern pattern) {
        if (pattern != null) {
            pattern.removeEntityChangedListener(this);
        }
    }
    
    private void registerSubGroupListeners(SubGroup subGroup) {
        if (subGroup != null) {
            subGroup.addStructureListener(this);
            subGroup.addEntityChangedListener(this);
        }
    }

    private void unregisterSubGroupListeners(SubGroup subGroup) {
        if (subGroup != null) {
            subGroup.removeStructureListener(this);
            subGroup.removeEntityChangedListener(this);
        }
    }    
    

    @Override
    public void setSelection(SpeakerSetup setup) {
        // Runs first so that setup is set before getSubArraySetup casts it below.
        super.setSelection(setup);
        
        registerSetupListeners();
        
        registerPatternListener(getSubArraySetup().getPattern());
        getSubArraySetup().getSubGroups().forEach(col -> registerSubGroupListeners(col));
        updateVisibility();
    }

    @Override
    public void clearSelection() {
        // Listeners come off before delegating, while getSubArraySetup can still read the setup
        // held by this widget.
        unregisterPatternListener(getSubArraySetup().getPattern());
        getSubArraySetup().getSubGroups().forEach(col -> unregisterSubGroupListeners(col));
        super.clearSelection();
    }
    
    private void updateVisibility() {
        
        boolean visible = isWidgetVisible();

        setVisible(visible);
        // Unmanaging as well as hiding makes the parent layout leave no space for a hidden widget.
        setManaged(visible);
    }
    
    protected SubArraySetup getSubArraySetup() {
    	// Throws ClassCastException if the current setup is not a SubArraySetup.
    	return (SubArraySetup)setup;
    }

    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        if (args.getEntity() instanceof SubGroup) {
            SubGroup subGroup = (SubGroup)args.getEntity();
            // Listening to the new sub group first lets its own later structure and property
            // events reach this widget.
            registerSubGroupListeners(subGroup);
            subGroupAdded(subGroup);
            
        } else if (args.getEntity() instanceof Loudspeaker) {
            Loudspeaker sub = (Loudspeaker)args.getEntity();
            subAdded(sub);
        }
    }

    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        if (args.getEntity() instanceof SubGroup) {
            SubGroup subGroup = (SubGroup)args.getEntity();
            unregisterSubGroupListeners(subGroup);
            subGroupRemoved(subGroup);
            
        } else if (args.getEntity() instanceof Loudspeaker) {
            Loudspeaker sub = (Loudspeaker)args.getEntity();
            subRemoved(sub);
        }
    }

    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
    	// Only the setup's "pattern" property is acted on here. Events from patterns, sub groups
    	// or other properties fall through unhandled.
    	if (args.getSource() instanceof SubArraySetup) {
    		
    		switch (args.getPropertyName()) {
	        case "pattern":
	            unregisterPatternListener((Pattern)args.getOldValue());
	            registerPatternListener((Pattern)args.getNewValue());
	            // Visibility is updated before patternChanged, so the hook runs with the widget
	            // already shown or hidden for the new pattern.
	            updateVisibility();
	            patternChanged((Pattern)args.getNewValue());
	            break;
	        }
    	}
    }

    @Override
    public Class<SubArraySetup>[] getSelectionClasses() {
        return new Class[]{SubArraySetup.class};
    }
}
