/*
 * Base for crosshair tools that put a clicked venue face into one coverage zone, with subclasses
 * doing the zone-specific assignment in performAction. The zone is fixed per instance at
 * construction. The selection mode starts as FACE, and switching it lets subclasses spread the
 * edit to the clicked face's layer. Highlighting asks the coverage service for each face's current
 * zone, so faces already in this tool's zone are not offered as targets.
 */
package com.evberen.d3.ui.base.actions.coverage.edit;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;
import com.evberen.d3.ui.base.actions.coverage.SelectionMode;

import javafx.scene.Cursor;

import javax.inject.Inject;

public abstract class AbstractEditZoneToolAction extends AbstractUserToolAction<Face> {

  @Inject
  private CoverageService coverageService;

  @Inject
  private D3UserConfig userConfig;

  @Inject
  protected VenueService venueService;

  /**
   * Set once by the constructor and compared by reference in isHighlightEnabled.
   */
  private Coverage.Zone zone;
  private SelectionMode selectionMode;

  public AbstractEditZoneToolAction(String actionId, Coverage.Zone zone) {
    super(actionId);
    this.zone = zone;
    // Single-face editing by default; callers change it through setSelectionMode.
    selectionMode = SelectionMode.FACE;
  }

  protected CoverageService getCoverageService() {
    return coverageService;
  }

  protected VenueService getVenueService() {
    return venueService;
  }

  protected D3UserConfig getUserConfig() {
    return userConfig;
  }

  protected Coverage.Zone getZone() {
    return zone;
  }

  public void setSelectionMode(SelectionMode selectionMode) {
    this.selectionMode = selectionMode;
  }

  public SelectionMode getSelectionMode() {
    return selectionMode;
  }

  @Override
  public void configure() {
    super.configure();
    setActionCursor(Cursor.CROSSHAIR);
    // Restricts targets to Face objects, matching the Face type argument of the base class.
    setTargetType(Face.class);
  }

  // only faces that are not already in this zone are highlighted
  @Override
  public boolean isHighlightEnabled(Object target) {
    if (target instanceof Face) {
      Face face = (Face) target;
      // The local name shadows the zone field, so the comparison calls getZone() to read the
      // tool's own zone.
      Coverage.Zone zone = coverageService.getFaceZone(face);
      return zone != getZone();
    }
    // Targets that are not faces are never highlighted.
    return false;
  }

}
