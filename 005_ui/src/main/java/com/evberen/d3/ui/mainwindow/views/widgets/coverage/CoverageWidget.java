/*
 * Lets the user mark surfaces as audience, avoid or hard-avoid zones or clear them: it fetches
 * those four actions from the registry, binds a toggle button to each, and offers a Surface/Layer
 * segmented switch that pushes the matching selection mode into all four. Each row pairs a label
 * in a growing left column with a button in a fixed-width right column, and header, switch and
 * separator span both columns.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.coverage;

import com.evberen.d3.ui.base.actions.coverage.ClearZoneAction;
import com.evberen.d3.ui.base.actions.coverage.SelectionMode;
import com.evberen.d3.ui.base.actions.coverage.edit.EditAudienceZoneAction;
import com.evberen.d3.ui.base.actions.coverage.edit.EditAvoidZoneAction;
import com.evberen.d3.ui.base.actions.coverage.edit.EditHardAvoidZoneAction;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import javafx.geometry.Orientation;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.controlsfx.control.SegmentedButton;
import org.tbee.javafx.scene.layout.MigPane;

public class CoverageWidget extends AbstractMigPaneWidget {
    private EditAudienceZoneAction editAudienceZoneAction;
    private EditAvoidZoneAction editAvoidZoneAction;
    private EditHardAvoidZoneAction editHardAvoidZoneAction;
    private ClearZoneAction clearZoneAction;

    public CoverageWidget() {
        super(WidgetDisplayStyle.ALWAYS_EXPANDED);

        setTitle(getBundle().getString("widget.coverage.title"));
    }

    @Override
    protected MigPane createPaneLayout() {
        // First column grows and fills, then a gap and a second column whose min, preferred and
        // max are all 130; wrapAfter(2) starts a new row after every two components, and
        // components added with span take a whole row.
        return new MigPane(new LC().insets("0").gridGapY(String.valueOf(11.0)).wrapAfter(2),
                new AC().grow().fill().gap().size("130:130:130").fill(),
                new AC());
    }

    @Override
    protected void initControls() {
        // The actions are kept in fields so the apply-to listener below can update all four at
        // once.
        editAudienceZoneAction = actionsRegistry.getAction(EditAudienceZoneAction.class);
        editAvoidZoneAction = actionsRegistry.getAction(EditAvoidZoneAction.class);
        editHardAvoidZoneAction = actionsRegistry.getAction(EditHardAvoidZoneAction.class);
        clearZoneAction = actionsRegistry.getAction(ClearZoneAction.class);

        getRootLayout().add(controlsFactory.createHeaderLabel("Pick Surfaces"), "span");
        getRootLayout().add(controlsFactory.createLabel("Apply to:"), "growx, span");

        RadioButton faceButton = controlsFactory.createRadioToggleButton("Surface");
        faceButton.setPrefWidth(90);
        // Surface is selected before the listener is attached, so no selection mode is pushed to
        // the actions at startup.
        faceButton.setSelected(true);

        RadioButton layerButton = controlsFactory.createRadioToggleButton("Layer");
        layerButton.setPrefWidth(90);

        SegmentedButton applyToButton = new SegmentedButton(faceButton, layerButton);
        applyToButton.getToggleGroup().selectToggle(faceButton);
        // Unbounded max width lets the segmented button stretch across its spanned row.
        applyToButton.setMaxWidth(Double.MAX_VALUE);

        applyToButton.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, selection) -> {
            // Any selection other than the surface button, including null when a toggle is
            // deselected, maps to LAYER.
            SelectionMode selMode = faceButton.equals(selection) ? SelectionMode.FACE : SelectionMode.LAYER;

            editAudienceZoneAction.setSelectionMode(selMode);
            editAvoidZoneAction.setSelectionMode(selMode);
            editHardAvoidZoneAction.setSelectionMode(selMode);
            clearZoneAction.setSelectionMode(selMode);
        });

        getRootLayout().add(applyToButton, "span");

        ToggleButton audienceSelectButton = new ToggleButton();
        // bindAction wires the button to the action; the label is added first so it lands in the
        // growing left column and the button in the 130 px column.
        actionsRegistry.bindAction(audienceSelectButton, EditAudienceZoneAction.class);
        getRootLayout().add(controlsFactory.createLabel("Audience")).add(audienceSelectButton);

        ToggleButton avoidSelectButton = new ToggleButton();
        actionsRegistry.bindAction(avoidSelectButton, EditAvoidZoneAction.class);
        getRootLayout().add(controlsFactory.createLabel("Avoid")).add(avoidSelectButton);

        ToggleButton hardAvoidSelectButton = new ToggleButton();
        actionsRegistry.bindAction(hardAvoidSelectButton, EditHardAvoidZoneAction.class);
        getRootLayout().add(controlsFactory.createLabel("Hard Avoid")).add(hardAvoidSelectButton);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        // The separator spans both columns, dividing the zone editors from the remove control.
        getRootLayout().add(separator, "growx, span");

        ToggleButton removeSelectedZoneButton = new ToggleButton();
        actionsRegistry.bindAction(removeSelectedZoneButton, ClearZoneAction.class);
        getRootLayout().add(controlsFactory.createLabel("Remove")).add(removeSelectedZoneButton);
    }
}
