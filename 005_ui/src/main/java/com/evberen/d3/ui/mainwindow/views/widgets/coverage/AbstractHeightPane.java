/*
 * Base pane for audience-height editors that paints color swatch labels: each helper asks the
 * coverage service for the audience-zone color at one height (the standing or seating height from
 * user config, or a given custom height) and writes it as RGB into the label's -d3-col style
 * property. Subclasses receive audience height change events through the listener interface and
 * call these helpers themselves to refresh the swatches.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.coverage;

import com.evberen.common.javafx.utils.ColorFxUtils;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.AudienceHeightChangedListener;
import com.evberen.d3.ui.base.services.CoverageUIService;

import javafx.scene.control.Label;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import org.tbee.javafx.scene.layout.MigPane;

public abstract class AbstractHeightPane extends MigPane implements AudienceHeightChangedListener {
    @Inject
    protected D3UserConfig userConfig;
    @Inject
    protected CoverageUIService coverageUiService;

    protected void updateStandingColorLabel(Label label) {
        Color standingColor = coverageUiService.getZoneColor(Coverage.Zone.AUDIENCE, userConfig.audienceHeightStanding());
        label.setStyle("-d3-col: " + ColorFxUtils.toRGB(standingColor));
    }

    protected void updateSeatingColorLabel(Label label) {
        Color seatingColor = coverageUiService.getZoneColor(Coverage.Zone.AUDIENCE, userConfig.audienceHeightSeating());
        label.setStyle("-d3-col: " + ColorFxUtils.toRGB(seatingColor));
    }

    protected void updateCustomColorLabel(Label label, double height) {
        Color customColor = coverageUiService.getZoneColor(Coverage.Zone.AUDIENCE, height);
        label.setStyle("-d3-col: " + ColorFxUtils.toRGB(customColor));
    }
}
