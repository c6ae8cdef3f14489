package com.evberen.d3.ui.base.actions.coverage;

import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.AbstractCoverageChangedListener;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import javax.inject.Inject;

/**
 * An action enabling the application of audience height to all the Audience
 * zones. It is not necessary for the Action to select a target object, in
 * order to be effective.
 */
public class ApplyAudienceHeightAction extends AbstractD3Action {
    
    @Inject private CoverageService coverageService;
    private CoverageChangedListener coverageChangedListener;
    
    /**
     * Starts at 0.1 until a caller sets it; performAction applies whatever value the property
     * holds at that moment.
     */
    private DoubleProperty height = new SimpleDoubleProperty(0.1);
    
    @Inject
    public ApplyAudienceHeightAction() {
        // The string passed to the superclass is the action's key; the same key prefixes this
        // action's resource bundle entries.
        super("applyaudienceheightaction");
        
        // The listener changes the state (enabled or disabled) of the action
        // in response to the extension or shrinkage of the coverage zones.
        coverageChangedListener = new AbstractCoverageChangedListener() {
            
            @Override public void handleCoverageExtended(Coverage.Zone zone, AbstractEntity obj) {
                refreshDisabled();
            }
            
            @Override public void handleCoverageShrunk(Coverage.Zone zone, AbstractEntity obj) {
                refreshDisabled();
            }
        };
    }

    public double getHeight() {
        return height.get();
    }

    public DoubleProperty heightProperty() {
        return height;
    }

    public void setHeight(double height) {
        this.height.set(height);
    }
    
    @Override
    public void attachModel() {
        // The superclass is attached first, so the project is in place before the listener is
        // added to its coverage.
        super.attachModel();
        getProject().getCoverage().addListener(coverageChangedListener);
    }
    
    @Override
    public void detachModel() {
        super.detachModel();
        getProject().getCoverage().removeListener(coverageChangedListener);
    }
    
    @Override
    protected boolean evaluateDisabled() {
        // Disabled with no project, or when no audience zone has content, since there would be
        // nothing to apply the height to.
        return !isProjectCreated() || coverageService.isAudienceEmpty();
    }
    
    @Override
    public void performAction() {
        // Applies to every audience zone at once; no target is read, so the action works without a
        // selection.
        coverageService.setAllAudienceHeight(getHeight());
    }
}
