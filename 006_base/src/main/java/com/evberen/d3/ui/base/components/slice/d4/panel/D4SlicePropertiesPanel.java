/*
 * Stacks a section markers panel, a VERTEX LIST caption with a separator, and a segments panel in
 * one column. Both panels are built from the same model, command service and controls factory, and
 * the segments panel takes any spare height.
 */
package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Composite component for slice properties.
 * <p>
 * Contains:
 * <ul>
 *     <li>the section markers panel,</li>
 *     <li>a "VERTEX LIST" title with a separator,</li>
 *     <li>the segments panel.</li>
 * </ul>
 */
public class D4SlicePropertiesPanel extends VBox
{
    private final D4SliceSectionMarkersPanel sectionMarkersPanel;
    private final D4SliceSegmentsPanel segmentsPanel;
    private final Label titleLabel;

    public D4SlicePropertiesPanel(D4SliceModel model, SliceCommandUIService cmdService,
                                  ControlsFactoryUIService controlsFactory)
    {
        setSpacing(4);
        setPadding(new Insets(4));

        // Created before the caption and the segments panel, and placed first in the column.
        sectionMarkersPanel = new D4SliceSectionMarkersPanel(model, cmdService, controlsFactory);
        // Title label with styling
        titleLabel = new Label("VERTEX LIST");
        titleLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px; -fx-font-weight: bold;");

        segmentsPanel = new D4SliceSegmentsPanel(model, cmdService, controlsFactory);

        getChildren().addAll(sectionMarkersPanel, titleLabel, new Separator(), segmentsPanel);
        // Only the segments panel grows; the markers panel, caption and separator keep their
        // preferred heights.
        VBox.setVgrow(segmentsPanel, Priority.ALWAYS);
    }

    public D4SliceSegmentsPanel getSegmentsPanel()
    {
        return segmentsPanel;
    }

    public D4SliceSectionMarkersPanel getSectionMarkersPanel()
    {
        return sectionMarkersPanel;
    }

    /**
     * Disposes both child panels, so one call here cleans up the whole composite.
     */
    public void dispose()
    {
        sectionMarkersPanel.dispose();
        segmentsPanel.dispose();
    }
}
