/*
 * Edits which Layer a QuadFace belongs to, using a combo box filled from VenueService.getLayers.
 * initControls needs a QuadFace to be selected, because it looks up the face's current layer to
 * preselect it. After that, each change in the combo box is passed to VenueService.assignLayer for
 * whichever QuadFace is selected at that moment.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.quadface;

import com.evberen.common.utils.StackTraceUtils;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractPropertyWidget;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Property Widget for a {@link QuadFace}.
 */
class PropertyWidget extends AbstractPropertyWidget<QuadFace> {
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
        super(QuadFace.class);
        setTitle("Quad Face Inspector");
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
        // Selecting before the listener is attached means the preselection only updates the
        // display and makes no assignLayer call.
        layerComboBox.getSelectionModel().select(layer);

        layerComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Assign this QuadFace to a Layer.
            final QuadFace selectedEntity = getSelectedEntity();
            // If the selection has been cleared while the combo box still reacts, nothing is
            // assigned and a warning with the stack trace is logged.
            if (selectedEntity != null) {
                venueService.assignLayer(selectedEntity, newValue);
            } else {
                LOGGER.warn(toString() + ".getSelectedEntity() is null!\n" + StackTraceUtils.getStackTrace());
            }
        });

        // The chained add calls append the label first and then the combo box to the layout.
        getRootLayout().add(nameLabel).add(layerComboBox);
    }
}
