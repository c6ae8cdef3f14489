package com.evberen.d3.ui.base.actions.history;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.dialogs.history.HistoryDialog;
import com.evberen.d3.ui.base.services.SceneManagerUIService;

import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * This action is responsible with opening the "D3 command's history" window.
 */
public class OpenHistoryDialog extends AbstractD3Action {

    /**
     * Dependency injector.
     */
    @Inject protected Injector injector;

    /**
     * Service to access the D3 dialog manager for the current opened project.
     */
    @Inject private SceneManagerUIService sceneManager;

    /**
     * The constructor.
     */
    public OpenHistoryDialog() {
        super("OpenHistoryDialogAction");
    }

    @Override
    public void configure() {
        super.configure();

        /* update properties */
        setFontAwesomeIcon(FontAwesome.Glyph.HISTORY, Color.WHITE);
    }

    @Override
    public void performAction() {

        // Only one history dialog is allowed; a second invocation while it is open is ignored.
        if(sceneManager.isDialogOpened(HistoryDialog.class)) {
            /* if the dialog already opened do nothing */
            return;
        }

        /* retrieve the history dialog instance */
        HistoryDialog dialog = injector.getInstance(HistoryDialog.class);

        // Position is set after showing because the owner window's geometry is read then; the
        // dialog needs an owner or this fails.
        dialog.setOnShown(de -> {
            /* position the dialog */
            double rightBorder = dialog.getOwner().getX() + dialog.getOwner().getWidth();
            // The left edge is placed 310 pixels in from the owner's right edge, e.g. owner at x 0
            // and 1920 wide gives x 1610.
            dialog.setX(rightBorder - 310);
            double topBorder = dialog.getOwner().getY();
            // Placed 100 pixels below the owner's top edge.
            dialog.setY(topBorder + 100);
        });

        /* show the dialog */
        sceneManager.openDialog(dialog);
    }

    @Override
    protected boolean isAvailableInSliceMode() {
        return true;
    }
}
