/*
 * Provides a crosshair tool that applies the action's current height to the audience zone at the
 * clicked Face through the coverage service. Targets are limited to Faces that the service
 * classifies as audience faces. The height lives in a JavaFX property starting at 0.1, so a UI
 * control can bind to it, and each click uses whatever value it holds at that moment. A coverage
 * listener attached with the model keeps the tool disabled while no project exists or the audience
 * is empty.
 */
package com.evberen.d3.ui.base.actions.coverage;

import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.AbstractCoverageChangedListener;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Cursor;

import javax.inject.Inject;

/**
 * An Action that allows for the height of the listening zone to be edited.
 */
public class SetAudienceHeightAction extends AbstractUserToolAction<Face> {
    
    @Inject private CoverageService coverageService;
    private CoverageChangedListener coverageChangedListener;
    
    // The height property of the audience
    private DoubleProperty height;
    
    public SetAudienceHeightAction() {
        super("setaudienceheightaction");
        setActionCursor(Cursor.CROSSHAIR);
        // This sets the target type to Face, and isValidTarget then narrows it to audience Faces.
        setTargetType(new Class[]{Face.class});
        
        // The default of 0.1 is used until a caller sets or binds another value.
        height = new SimpleDoubleProperty(0.1);
        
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
    
    @Override
    public boolean isValidTarget(Object obj) {
        // Anything that is not a Face, including null, is rejected before the cast below.
        if (obj == null || (!(obj instanceof Face))) return false;
        else {
            // A Face outside the audience zone is not a valid target, even though its type
            // matches.
            return coverageService.isAudienceFace((Face) obj);
        }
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
        return !isProjectCreated() || coverageService.isAudienceEmpty();
    }
    
    @Override
    public void performAction() {
        // For example, after setHeight(1.5), clicking an audience Face passes that Face and 1.5 to
        // the service.
        coverageService.setAudienceHeight(getTargetEntity(), getHeight());
    }
}
