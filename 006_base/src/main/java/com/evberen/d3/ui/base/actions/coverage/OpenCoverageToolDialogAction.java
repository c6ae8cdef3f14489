/*
 * Opens the coverage tool dialog, created through the injector so that its own dependencies are
 * injected, and calls clearLayer2ZoneMapping on the coverage service once the dialog has closed.
 */
package com.evberen.d3.ui.base.actions.coverage;

import com.google.inject.Injector;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.coverage.CoverageToolDialog;

import javafx.scene.paint.Color;
import javafx.stage.Modality;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * A {@code Action} that opens up the Coverage Dialog Window enabling the
 * user to perform diverse actions on Coverage zones.
 */
public class OpenCoverageToolDialogAction extends AbstractD3Action {
    
    @Inject protected Injector injector;
    @Inject protected CoverageService coverageService;
    
    public OpenCoverageToolDialogAction() {
        super("opencoveragetooldialogaction");
        setFontAwesomeIcon(FontAwesome.Glyph.WRENCH, Color.WHITE);
    }
    
    @Override public void performAction() {
        CoverageToolDialog dialog = injector.getInstance(CoverageToolDialog.class);
        // NONE modality keeps the other windows usable while the dialog is open.
        dialog.initModality(Modality.NONE);
        // showAndWait returns only after the dialog closes, so the mapping below is cleared after
        // the user is finished with it.
        dialog.showAndWait();
        coverageService.clearLayer2ZoneMapping();
    }
}
