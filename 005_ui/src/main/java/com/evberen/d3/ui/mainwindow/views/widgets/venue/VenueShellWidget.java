/*
 * An always-expanded "Venue Shell" widget: a two-button switch above a LayersPanel and a
 * FacesPanel, with only one panel shown at a time. attach builds the controls when none exist and
 * then passes the project to both panels. detach passes the project to both panels, then drops the
 * content and rootLayout, so the next attach builds everything again. The switch writes the chosen
 * VenueRenderMode into uiModel, which is not declared here and so comes from the superclass. It
 * then shows the matching panel and hides the other through FxUtils.toggleControl.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.venue;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.toggles.PersistToggleGroup;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.ProjectWidget;
import com.evberen.d3.ui.base.model.scene.base.VenueRenderMode;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.venue.faces.FacesPanel;
import com.evberen.d3.ui.mainwindow.views.widgets.venue.layers.LayersPanel;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.controlsfx.control.SegmentedButton;

public class VenueShellWidget extends AbstractWidget implements ProjectWidget {

    @Inject private ControlsFactoryUIService controlsFactory;
    @Inject private Injector injector;

    private VBox rootLayout;

    private LayersPanel layersWidget;
    private FacesPanel surfaceWidget;

    public VenueShellWidget() {
        super(
                WidgetDisplayStyle.ALWAYS_EXPANDED,
                WidgetDisplayStyle.ALWAYS_GROW
        );

        setTitle("Venue Shell");
    }

    @Override
    public void attach(Project project) {
        // rootLayout is null on the first attach and after every detach, so each such attach
        // rebuilds the switch and requests both panels from the injector again.
        if (rootLayout == null) {
            initControls();
        }
        layersWidget.attach(project);
        surfaceWidget.attach(project);
    }

    @Override
    public void detach(Project project) {
        layersWidget.detach(project);
        surfaceWidget.detach(project);
        // Clearing rootLayout makes the next attach call initControls again; the panel fields keep
        // the old panels until then.
        setWidgetContent(null);
        rootLayout = null;
    }

    private void initControls() {
        rootLayout = new VBox(8);
        setWidgetContent(rootLayout);

        //
        // Selectable Layer Buttons
        //
        ToggleButton surfaceButton = controlsFactory.createToggleButton("Surface");
        surfaceButton.setId("surfaceSwitchButton");
        surfaceButton.setPrefWidth(90);
        surfaceButton.setSelected(true);
        ToggleButton layerButton = controlsFactory.createToggleButton("Layer");
        layerButton.setId("layersSwitchButton");
        layerButton.setPrefWidth(90);
        SegmentedButton applyToButton = new SegmentedButton(surfaceButton, layerButton);
        // Both buttons join one PersistToggleGroup through the SegmentedButton, so selecting one
        // deselects the other.
        PersistToggleGroup toggleGroup = new PersistToggleGroup();
        applyToButton.setToggleGroup(toggleGroup);
        // Surface is selected before the listener is added, so this selection does not run the
        // listener; the state is instead set at the end of initControls.
        applyToButton.getToggleGroup().selectToggle(surfaceButton);
        // Branches on the button id, so the strings here must match the setId calls above; a
        // toggle with any other id changes nothing.
        applyToButton.getToggleGroup().selectedToggleProperty().addListener((ChangeListener<Toggle>) (observable, oldValue, newValue) -> {
            ToggleButton button = (ToggleButton) newValue;
            String id = button.getId();
            if (id.equals("layersSwitchButton")) {
                uiModel.setVenueRenderMode(VenueRenderMode.LAYER);
                FxUtils.toggleControl(surfaceWidget, false);
                FxUtils.toggleControl(layersWidget, true);
            } else if (id.equals("surfaceSwitchButton")) {
                uiModel.setVenueRenderMode(VenueRenderMode.SURFACE);
                FxUtils.toggleControl(surfaceWidget, true);
                FxUtils.toggleControl(layersWidget, false);
            }
        });
        HBox hBox = new HBox(applyToButton);
        hBox.setAlignment(Pos.CENTER);
        rootLayout.getChildren().add(hBox);
        //
        // Layers Panel
        //
        layersWidget = injector.getInstance(LayersPanel.class);
        rootLayout.getChildren().add(layersWidget);
        //
        // Surfaces Panel
        //
        surfaceWidget = injector.getInstance(FacesPanel.class);
        rootLayout.getChildren().add(surfaceWidget);
        // Sets the starting state the listener would have set for Surface, since the listener
        // missed the initial selection; this matches surfaceButton being preselected.
        uiModel.setVenueRenderMode(VenueRenderMode.SURFACE);
        FxUtils.toggleControl(surfaceWidget, true);
        FxUtils.toggleControl(layersWidget, false);

    }

}
