/*
 * Tool that marks a clicked face as an avoid face, and in LAYER mode every face the venue service
 * returns for the same layer, using the user's avoid colour for its icon.
 */
package com.evberen.d3.ui.base.actions.coverage.edit;

import com.evberen.common.javafx.utils.ColorFxUtils;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.base.actions.coverage.SelectionMode;

import java.util.List;

import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.Glyph;

public class EditAvoidZoneAction extends AbstractEditZoneToolAction {

  public EditAvoidZoneAction() {
    super("editavoidzoneaction", Coverage.Zone.AVOID);
  }

  @Override
  public void configure() {
    super.configure();

    // The configured colour may be translucent, so transparency is removed before tinting the
    // glyph.
    Color color = ColorFxUtils.removeTransparency(getUserConfig().avoidZoneColor());
    setFontAwesomeIcon(new Glyph("FontAwesome", "\uf245"), color);
  }

  @Override
  public void performAction() {
    // Runs in both modes; the layer loop below is extra work only when LAYER is selected.
    getCoverageService().addAvoidFace(getTargetEntity());

    if (getSelectionMode() == SelectionMode.LAYER) {
      List<Face> faces = getVenueService().getSameLayerFaces(getTargetEntity());
      faces.forEach((face) -> getCoverageService().addAvoidFace(face));
    }
  }

}
