/*
 * Edits which Layer a Face belongs to, using a combo box that lists the venue's layers.
 * initControls reads the selected Face and preselects its current layer, so a Face must be
 * selected before it runs. It then wires the combo box so that every later change of its selection
 * is sent to VenueService.assignLayer for the Face selected at that moment.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.face;

import com.evberen.common.utils.StackTraceUtils;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractPropertyWidget;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Property Widget for a {@link Face}.
 */
class PropertyWidget extends AbstractPropertyWidget<Face> {
    // =================================================================================================================
    // Members

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyWidget.class);

    private ComboBox<Layer> layerComboBox;

    // =================================================================================================================
    // Dependencies

    @Inject private VenueService venueService;

    // =================================================================================================================
    // Constructor / Set-up.

    public PropertyWidget() {
        super(Face.class);
        setTitle("Face Inspector");
    }

    // =================================================================================================================
    // AbstractPropertyWidget Overrides.

    @Override
    protected void initControls() {
        super.initControls();
        final Label nameLabel = controlsFactory.createPropertyLabel("Layer");

        // Construct the Layer choice combo box.
        layerComboBox = controlsFactory.createComboBox(venueService.getLayers());

        // Select the correct Layer for the selected Face.
        final Layer layer = venueService.getLayer(getSelectedEntity());
        // The initial selection is made before the listener is attached, so showing the Face's
        // current layer does not itself reassign the layer.
        layerComboBox.getSelectionModel().select(layer);

        layerComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Assign this Face to a Layer.
            final Face selectedEntity = getSelectedEntity();
            // With no Face selected the change cannot be applied, so a warning with the current
            // stack trace is logged instead, which lets the stray call be traced.
            if (selectedEntity != null) {
                venueService.assignLayer(selectedEntity, newValue);
            } else {
                LOGGER.warn(toString() + ".getSelectedEntity() is null!\n" + StackTraceUtils.getStackTrace());
            }
        });

        // The chained add places the label first and then the combo box in the property layout.
        getRootLayout().add(nameLabel).add(layerComboBox);
    }
}
