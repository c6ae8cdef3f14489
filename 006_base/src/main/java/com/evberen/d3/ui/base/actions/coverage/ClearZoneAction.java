/*
 * Provides a click tool for Faces that empties the coverage zone of the clicked Face. In LAYER
 * mode it also empties the zones of each Face the venue service reports as sharing that Face's
 * layer. The selection mode is set from outside and defaults to FACE. A coverage listener, added
 * on attach and removed on detach, recomputes enablement on every zone change, so the tool is
 * disabled when no project exists or all zones are empty.
 */
package com.evberen.d3.ui.base.actions.coverage;

import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.AbstractCoverageChangedListener;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;

import java.util.List;

import javafx.scene.Cursor;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * An action that clears the coverage zone of the selected Face of the Venue
 * model, or of all the Faces in its layer when in LAYER selection mode.
 */
public class ClearZoneAction extends AbstractUserToolAction<Face> {
    
    @Inject private CoverageService coverageService;
    @Inject protected VenueService venueService;
    
    private CoverageChangedListener coverageChangedListener;
    
    // The selection mode
    private SelectionMode selectionMode = SelectionMode.FACE;

    public ClearZoneAction() {
        super("clearzonesaction");
        setFontAwesomeIcon(FontAwesome.Glyph.ERASER, Color.valueOf("#333333"));
        setActionCursor(Cursor.CROSSHAIR);
        // Only Face objects are accepted as targets for the crosshair tool.
        setTargetType(new Class[] {Face.class});
        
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
        super.attachModel();
        getProject().getCoverage().addListener(coverageChangedListener);
    }

    @Override
    public void detachModel() {
        super.detachModel();
        getProject().getCoverage().removeListener(coverageChangedListener);
    }

    /**
     * The mode is read at each performAction call, so a change applies from the next click on.
     */
    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    protected boolean evaluateDisabled() {
        return !isProjectCreated() || coverageService.areAllZonesEmpty();
    }

    @Override
    public void performAction() {
        // The target's own zone is cleared first in either mode.
        coverageService.clearZone(getTargetEntity());
        // In LAYER mode, each Face returned for the target's layer is then cleared one by one
        // through the same service call.
        if (selectionMode == SelectionMode.LAYER) {
            List<Face> faces = venueService.getSameLayerFaces(getTargetEntity());
            faces.forEach(face -> coverageService.clearZone(face));
        }
    }
}
