/*
 * Shows the inspector for a selected Face. The panel styles itself when built, and on the first
 * selection it builds its widget view holding one Face PropertyWidget taken from the injector.
 * Each later selection or clear is passed down to that widget, so the panel only decides when the
 * controls exist and who hears about the selection.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.face;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionPanel;

/**
 * A Selection Panel for a {@link Face}.
 */
public class FaceSelectionPanel extends AbstractSelectionPanel<Face> {
    // =================================================================================================================
    // Members

    private PropertyWidget propertyWidget;

    // =================================================================================================================
    // Constructors / Set-up.

    public FaceSelectionPanel() {
        super(Face.class);

        // Load the style-sheet.
        CssFxUtils.loadCssFile(this, "FaceSelectionPanel.css");
        getStyleClass().addAll("face-selection-panel", "selection-panel");
        // Calls the base version directly because this class's own clearSelection reaches
        // propertyWidget, which stays null until initControls runs.
        super.clearSelection();
    }

    // =================================================================================================================
    // AbstractSelectionPanel Overrides.

    @Override
    public void setSelection(Face entity) {
        super.setSelection(entity);
        // The root widget view is absent until initControls has run, so the first selection builds
        // the controls and later selections reuse them.
        if (getRootWidgetView() == null) {
            initControls();
        }

        propertyWidget.setSelection(entity);
    }

    @Override
    public void clearSelection() {
        propertyWidget.clearSelection();
        super.clearSelection();
    }

    @Override
    protected void initControls() {
        super.initControls();

        // Add in the Entity property widget.
        propertyWidget = injector.getInstance(PropertyWidget.class);
        getRootWidgetView().addWidget(propertyWidget);
    }
}
