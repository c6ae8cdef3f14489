/*
 * Provides a crosshair tool that, when an audience Face is clicked, looks up that Face's layer
 * through the venue service. The coverage service then applies the current height to that whole
 * layer rather than to the single Face. The height is a JavaFX property that defaults to 0.1 and
 * is read at click time. Target validation accepts only Faces that the coverage service counts as
 * audience faces. A coverage listener added on attach and removed on detach recomputes enablement,
 * which is off when no project exists or the audience is empty.
 */
package com.evberen.d3.ui.base.actions.coverage;

import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.AbstractCoverageChangedListener;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Cursor;

import javax.inject.Inject;

/**
 * An Action that sets the audience height of the whole layer the selected
 * space object belongs to.
 */
public class SetAudienceHeightByLayerAction extends AbstractUserToolAction<Face> {
    
    @Inject private CoverageService coverageService;
    @Inject private VenueService venueService;
    
    private CoverageChangedListener coverageChangedListener;
    
    // The height of the audience
    private DoubleProperty height;
    
    /**
     * The constructor takes no parameters, and the annotated service fields are filled only after
     * construction, so the services are not used here.
     */
    @Inject
    public SetAudienceHeightByLayerAction() {
        super("setaudienceheightbylayeraction");
        setActionCursor(Cursor.CROSSHAIR);
        setTargetType(new Class[]{Face.class});
        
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
        // Null and non-Face objects are rejected before the cast, and a Face must also belong to
        // the audience to be picked.
        if (obj == null || (!(obj instanceof Face))) return false;
        else {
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
        // Get Layer of Target Face
        Face trgFace = getTargetEntity();
        // With no target entity, the click does nothing.
        if (trgFace != null) {
            // The layer lookup is done on the target Face viewed as a Composite.
            Layer layer = venueService.getLayer((Composite) trgFace);
            // If no layer is found, the height is left unchanged, with no fallback to setting it
            // on the single Face.
            if (layer != null) {
                // For example, with a height of 2.0, the clicked Face's layer and 2.0 are passed
                // to the service in a single call.
                coverageService.setAudienceHeight(layer, getHeight());
            }
        }
    }
}
