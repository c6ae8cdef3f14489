/*
 * Tracks whether the project has unsaved changes and writes that flag to the UI model's
 * indicators. Project lifecycle handlers switch the listening field on or off and clear the flag,
 * while the change handlers funnel into setDirty, which writes true only while listening is on.
 * Most property-change handlers first skip work when the flag is already set, then use reflection
 * to ask whether the changed property names a field annotated with PersistValue. Added, removed,
 * layer, coverage and audience height events mark the project dirty with no such check.
 */
package com.evberen.d3.ui.base.updater.parameters;

import com.evberen.common.utils.ReflectionUtils;
import com.evberen.d3.core.updater.base.AbstractModelUpdater;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.persistence.base.PersistValue;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputGroup;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.venue.Venue;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.ui.base.model.UIModel;

import java.lang.reflect.Field;
import java.util.List;

import javax.inject.Inject;

/**
 * Updater to keep track of whether the project has been modified since
 * it was last saved.
 */
public class ProjectDirtyUpdater extends AbstractModelUpdater
{

    //------------------------------------------------------------------------------------//
    //-----------------------------------   FIELDS   -------------------------------------//
    //------------------------------------------------------------------------------------//

    @Inject
    private UIModel uiModel;

    /**
     * Gate for every dirty write. It is false until a project is created or loaded, so model
     * events fired while no project is open, or between a loading and a loaded event, cannot mark
     * the project dirty.
     */
    private boolean listening;

    //------------------------------------------------------------------------------------//
    //-----------------------------------  API  METHODS  ---------------------------------//
    //------------------------------------------------------------------------------------//

    public void handleProjectCreatedEvent(Project project) {
        // A new project starts clean and is tracked at once.
        listening = true;
        uiModel.getIndicators().setProjectDirty(false);
    }

    public void handleProjectLoadingEvent(Project project) {
        // Turned off before loading so the events raised while the model is populated are not
        // counted as edits.
        listening = false;
        uiModel.getIndicators().setProjectDirty(false);
    }

    /**
     * Listening resumes only here, and the flag stays false as the loading event left it.
     */
    public void handleProjectLoadedEvent(Project project) {
        listening = true;
    }

    /**
     * listening is left unchanged, so later edits mark the project dirty again.
     */
    public void handleProjectSavedEvent(Project project) {
        uiModel.getIndicators().setProjectDirty(false);
    }

    public void handleProjectClosingEvent(Project project) {
        // Closing and closed both stop listening and clear the flag, so the state ends the same
        // whichever of the two arrives last.
        listening = false;
        uiModel.getIndicators().setProjectDirty(false);
    }

    public void handleProjectClosedEvent() {
        listening = false;
        uiModel.getIndicators().setProjectDirty(false);
    }

    //------------------------------------------------------------------------------------//
    //-----------------------------------  PROPERTY CHANGED  -----------------------------//
    //------------------------------------------------------------------------------------//

    public void handleVenueChangedEvent(Venue venue, String property) {
        // The early return skips the reflective lookup once the flag is set. When not listening,
        // isDirty is false, so the lookup still runs but setDirty then does nothing.
        if (isDirty()) {
            return;
        }
        if (isPersistentProperty(venue, property)) {
            setDirty();
        }
    }

    public void handleFaceAddedEvent(Face face) {
        // Structural changes mark dirty without consulting isDirty, since writing true again has
        // no further effect.
        setDirty();
    }

    public void handleFaceRemovedEvent(Face face) {
        setDirty();
    }

    public void handleFaceChangedEvent(Face face, String property) {
        if (isDirty()) {
            return;
        }
        if (isPersistentProperty(face, property)) {
            setDirty();
        }
    }

    public void handleSpeakerSetupAddedEvent(SpeakerSetup speakerSetup) {
        setDirty();
    }

    public void handleSpeakerSetupRemovedEvent(SpeakerSetup speakerSetup) {
        setDirty();
    }

    public void handleSpeakerSetupChangedEvent(SpeakerSetup setup, String property, PropertyChangedArgs args){
        if (isDirty()) {
            return;
        }
        // property must not be null, since a switch on a null String throws NullPointerException.
        switch (property) {
            // tfMatrix changes never mark the project dirty, whatever annotation its field
            // carries.
            case "tfMatrix":
                break;
            // These four properties mark dirty without the reflective check, whether or not a
            // field with that name carries PersistValue.
            case "inputGain":
            case "inputDelay":
            case "inputInverted":
            case "inputFilterSet":
                setDirty();
                break;
            default:
                if (isPersistentProperty(setup, property)) {
                    setDirty();
                }
        }
    }

    public void handleSpeakerAddedEvent(AbstractSpeaker speaker) {
        setDirty();
    }

    public void handleSpeakerRemovedEvent(AbstractSpeaker speaker) {
        setDirty();
    }

    public void handleSpeakerChangedEvent(AbstractSpeaker speaker, String property) {
        if (isDirty()) {
            return;
        }
        switch (property) {
            // inputRoutingId counts as a saved change without consulting the annotation; property
            // must not be null here either.
            case "inputRoutingId":
                setDirty();
                break;
            default:
                if (isPersistentProperty(speaker, property)) {
                    setDirty();
                }
        }
    }

    public void handleMechanicalPartAddedEvent(AbstractMechanicalPart mechanicalPart) {
        setDirty();
    }

    public void handleMechanicalPartRemovedEvent(AbstractMechanicalPart mechanicalPart) {
        setDirty();
    }

    public void handleMechanicalPartChangedEvent(AbstractMechanicalPart part, String property){
        if (isDirty()) {
            return;
        }
        if (isPersistentProperty(part, property)) {
            setDirty();
        }
    }

    public void handleLayersAddedEvent(List<? extends Layer> list) {
        setDirty();
    }

    public void handleLayersRemovedEvent(List<? extends Layer> list) {
        setDirty();
    }

    public void handleLayerChangedEvent(Layer layer, String property) {
        // Any property change on a layer counts, without the persistence check used for the other
        // entities.
        setDirty();
    }

    public void handleCoverageExtended(Coverage.Zone zone, AbstractEntity entity) {
        setDirty();
    }

    public void handleCoverageShrunk(Coverage.Zone zone, AbstractEntity entity) {
        setDirty();
    }

    public void handleAudienceHeightChanged(Composite<?> composite, double oldHeight, double newHeight) {
        setDirty();
    }

    public void handleInputSettingsChangedEvent(InputSettings inputSettings, String property) {
        if (isDirty()) {
            return;
        }
        if (isPersistentProperty(inputSettings, property)) {
            setDirty();
        }
    }

    public void handleInputGroupAddedEvent(InputGroup inputGroup) {
        setDirty();
    }

    public void handleInputGroupRemovedEvent(InputGroup inputGroup) {
        setDirty();
    }

    public void handleInputGroupChangedEvent(InputGroup inputGroup, String property) {
        if (isDirty()) {
            return;
        }
        if (isPersistentProperty(inputGroup, property)) {
            setDirty();
        }
    }

    //------------------------------------------------------------------------------------//
    //---------------------------------   GROUP / NOTIES   -------------------------------//
    //------------------------------------------------------------------------------------//

    private boolean isDirty() {
        // True only while listening, so outside a project session the change handlers always fall
        // through to the reflective check.
        return listening && uiModel.getIndicators().isProjectDirty();
    }

    /**
     * Only ever writes true; clearing the flag is left to the lifecycle handlers.
     */
    private void setDirty() {
        if (listening) {
            uiModel.getIndicators().setProjectDirty(true);
        }
    }

    private boolean isPersistentProperty(Object object, String property) {
        // The property string is used directly as the field name looked up on the object. When no
        // field is returned, or the field lacks PersistValue, the change is treated as not saved;
        // for example, a Venue change named after a field without the annotation leaves the flag
        // unchanged.
        Field field = ReflectionUtils.getField(object, property);
        if (field != null && field.getAnnotation(PersistValue.class) != null) {
            return true;
        }
        return false;
    }

}
