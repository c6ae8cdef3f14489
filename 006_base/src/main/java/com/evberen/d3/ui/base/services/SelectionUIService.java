package com.evberen.d3.ui.base.services;

import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.base.model.Object3DGroup;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.model.scene.base.ExtraRenderedObject;
import com.evberen.d3.ui.base.model.scene.base.ModelRepresentation;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.services.utils.LookupCachesUIService;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for management of selection in UI.
 */
public class SelectionUIService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionUIService.class);

    /* TODO: it is questionable if it is good idea to collect ALL possible selectable cashes. Selectable objects
     * have their depencencies and for some operation it is not necessary to have all Groups available. */
    public static final EnumSet<Object3DGroup> CASHES_OF_SELECTABLE_OBJECTS = EnumSet.of(
            Object3DGroup.VENUE_SHELL,
            Object3DGroup.SYMMETRY_PLANES,
            Object3DGroup.SOUND_SYSTEM,
            Object3DGroup.MICROPHONES
    );

    /* Contexts in which selection of given entity type is allowed.
     * TODO: this should go to UI config */
    public static final Map<Class<? extends AbstractEntity>, EnumSet<UIContext>> ALLOWED_CONTEXTS = new HashMap<>();
    static {
        ALLOWED_CONTEXTS.put(SpeakerSetup.class, EnumSet.of(UIContext.COVERAGE, UIContext.LOUDSPEAKERS, UIContext.RIGGING, UIContext.SPL));
        ALLOWED_CONTEXTS.put(SymmetryPlane.class, EnumSet.of(UIContext.LOUDSPEAKERS));
        ALLOWED_CONTEXTS.put(QuadFace.class, EnumSet.of(UIContext.VENUE));
        ALLOWED_CONTEXTS.put(Face.class, EnumSet.of(UIContext.VENUE));
    }


    @Inject
    private UIModel uiModel;

    @Inject
    private LookupCachesUIService cachesUIService;

    //
    // *** CORE SELECTION METHODS ***
    //
    public Selectable getSelected() {
        return uiModel.getSelection();
    }

    /** Returns true if some selectable is selected. */
    public boolean isSelected() {
        return uiModel.getSelection() != null;
    }

    /** Returns true if expected selectable is selected. */
    public boolean isSelected(Selectable selectable) {
        if(getSelected() != null) {
            return getSelected().equals(selectable);
        } else {
            return false;
        }
    }

    /**
     * Returns true if selected object equals expected <b>entity</b>.
     */
    public boolean isSelected(AbstractEntity entity) {
        // Uses the runtime class of the argument, so a selected object of a supertype of it does
        // not count as a match.
        AbstractEntity selectedEntity = getSelectedModelObject(entity.getClass());
        if(selectedEntity != null) {
            return selectedEntity.equals(entity);
        } else {
            return false;
        }
    }

    /**
     * Returns true if currently selected entity is of <b>expectedType</b> class or its sub-class.
     * In case of nothing selected it returns false.
     */
    public <T extends AbstractEntity> boolean isSelected(Class<T> expectedType) {
        T modelObject = getSelectedModelObject();
        if(modelObject == null) {
            return false;
        }
        return expectedType.isAssignableFrom(modelObject.getClass());
    }

    /**
     * Returns selected entity, or null if nothing or no model representation is selected.
     */
    public <T extends AbstractEntity> T getSelectedModelObject() {
        if(getSelected() == null) {
            return null;
        } else if(getSelected() instanceof ModelRepresentation) {
            // Unchecked cast; the caller's T is trusted, and a wrong T fails with
            // ClassCastException at the caller.
            ModelRepresentation<T> modelRepresentation = (ModelRepresentation)getSelected();
            return modelRepresentation.getModelObject();
        }
        return null;
    }


    public <T extends AbstractEntity> T getSelectedModelObject(Class<T> expectedType) {
        T modelObject = getSelectedModelObject();
        if(modelObject == null) {
            return null;
        } else if(expectedType.isAssignableFrom(modelObject.getClass())) {
            return modelObject;
        }
        return null;
    }

    /**
     * Selects <b>entity</b> if representation of specified entity was found. Selection is performed via
     * {@link #select(Selectable)} method.
     */
    public void select(AbstractEntity entity) {
       // Lookup is by entity id across the venue shell, symmetry plane and sound system caches
       // only.
       Node entityObject = cachesUIService.findInCaches(entity.getId(), CASHES_OF_SELECTABLE_OBJECTS);
        if(entityObject == null) {
            LOGGER.error("Selected entity has no representation in 3D!!!");
            return;
        }
        // A found node that is not Selectable is ignored without any log entry.
        if(Selectable.class.isAssignableFrom(entityObject.getClass())) {
            select((Selectable)entityObject);
        }
    }
    /**
     * Sets current selection.<br>
     * Selection and deselection behaves as transactions - when you want to select some Selectable.<br>
     * 1. Deselect all previously selected Selectables.<br>
     * 2. Select new Selectable. <br>
     *
     * If <b>selectable</b> contains model object then ID of selected entity is printed to log file.
     * @param selectable Selected object.
     */
    public void select(Selectable selectable) {
        Selectable currentSelection = uiModel.getSelection();

        // 1. Deselect all previously selected Selectables.<br>
        if(currentSelection != null) {
            // we ignore setting same Selectable - this probably should not happen from business logic
            // TODO: better ignore selection call in null and leave rest as it is???
            if(currentSelection.equals(selectable)) {
                // ignore duplicated selection
                return;
            }
            // The old selection is cleared before the new one is checked. Any early return below
            // therefore leaves nothing selected.
            selectNone();
        }

        // 2. Select new Selectable.
        if(selectable instanceof ModelRepresentation) {
            ModelRepresentation<?> modelObject = (ModelRepresentation<?>)selectable;

            AbstractEntity entity = modelObject.getModelObject();
            LOGGER.info("Selected entity type {} with id: {}.", entity.getClass().getSimpleName(), entity.getId());
            if(entity instanceof SpeakerSetup) {
                SpeakerSetup speakerSetup = (SpeakerSetup)entity;
                // An uninitialised speaker setup is never selected, and the previous selection is
                // already gone.
                if(!speakerSetup.isInitialised()) {
                    return;
                }
            }

            // Only model representations become the selection. Any other Selectable just clears
            // the current one.
            uiModel.setSelection(selectable);

            if(selectable instanceof ExtraRenderedObject) {
                ExtraRenderedObject rrm = (ExtraRenderedObject)selectable;
                rrm.addRenderMode(RenderMode.SELECTED);
            }
        }

    }

    /**
     * By definition of entity selection process selection of representation object for modelObject is the only selected
     * Node in scene.<br>
     * This methods selects no object - cleans selection.
     */
    public void selectNone() {
        Selectable currentSelection = uiModel.getSelection();
        // The highlight is removed before the reference is dropped, otherwise the node would stay
        // drawn as selected.
        if(currentSelection instanceof ExtraRenderedObject) {
            ((ExtraRenderedObject)currentSelection).removeRenderMode(RenderMode.SELECTED);
        }
        uiModel.setSelection(null);
    }


    /**
     * Checks whether current selection is allowed in current context and clears it if not.
     */
    public void evaluateContextSelection() {
        // The check is by assignability, so one selection may match several keys. Calling
        // selectNone again is harmless.
        for(Class<? extends AbstractEntity> entityClass : ALLOWED_CONTEXTS.keySet()) {
            AbstractEntity entity = getSelectedModelObject(entityClass);
            if(entity != null) {
                if(!isAllowedInCurrentContext(entityClass)) {
                    selectNone();
                }
            }
        }
    }

    /**
     * Returns true if selection is allowed in current context. If context cannot be resolved <b>true</b> is returned.
     */
    public boolean isAllowedInCurrentContext(Class<? extends AbstractEntity> entity) {
        EnumSet<UIContext> allowed = ALLOWED_CONTEXTS.get(entity);
        if(allowed != null) {
            return allowed.contains(uiModel.getContext());
        }
        // Types without an entry are allowed in every context.
        return true;
    }
}
