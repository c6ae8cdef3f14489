/*
 * Offers a project-wide command that, after the user confirms in a dialog, empties every coverage
 * zone through the coverage service. A coverage listener registered while the model is attached
 * recomputes the enabled state whenever any zone gains or loses an object. As a result, the action
 * is disabled once all zones are empty or no project exists. No target selection is involved.
 */
package com.evberen.d3.ui.base.actions.coverage;

import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.AbstractCoverageChangedListener;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * An Actions that clears all the zones from the project i.e. clears all the
 * objects added to the zones. It not necessary for the action to select
 * any target objects to perform the action.
 */
public class ClearAllZonesAction extends AbstractD3Action {
    
    @Inject private CoverageService coverageService;
    private CoverageChangedListener coverageChangedListener;
    
    public ClearAllZonesAction() {
        super("clearallzonesaction");
        // The icon is a size-20 FontAwesome REMOVE glyph tinted red.
        setFontAwesomeIcon(
                new Glyph("FontAwesome", FontAwesome.Glyph.REMOVE).size(20),
                Color.rgb(245, 0, 0));
        
        // Both zone events only recompute enablement, because the action's state depends on
        // whether all zones are empty, not on which zone or object changed.
        coverageChangedListener = new AbstractCoverageChangedListener() {
            
            @Override public void handleCoverageExtended(Coverage.Zone zone, AbstractEntity obj) {
                refreshDisabled();
            }
            
            @Override public void handleCoverageShrunk(Coverage.Zone zone, AbstractEntity obj) {
                refreshDisabled();
            }
        };
    }
    
    @Override
    public void attachModel() {
        // Registers on the current project's coverage; detachModel removes this same listener
        // instance, so the field must not be replaced while attached.
        getProject().getCoverage().addListener(coverageChangedListener);
    }
    
    @Override
    public void detachModel() {
        super.detachModel();
        getProject().getCoverage().removeListener(coverageChangedListener);
    }
    
    @Override
    protected boolean evaluateDisabled() {
        return !isProjectCreated() || coverageService.areAllZonesEmpty();
    }
    
    @Override
    public void performAction() {
        // Zones are cleared only on an explicit YES. Closing the dialog, which leaves the Optional
        // empty, or pressing any other button leaves them untouched.
        String message = getActionsBundle().getString("clearallzonesaction.confirmation.message");
        Optional<ButtonType> userDecision = 
                dialogFactoryService.showConfirmationDialog(message);
        if (userDecision.isPresent() && userDecision.get() == ButtonType.YES) {
            coverageService.clearAllZones();
        }
    }
}
