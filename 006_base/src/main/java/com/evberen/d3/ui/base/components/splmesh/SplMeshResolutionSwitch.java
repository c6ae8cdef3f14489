/*
 * Shows a graphic-only button whose icon and tooltip reflect which mesh quality preset the user
 * config currently matches. A primary click opens a context menu with one item per preset.
 * Choosing an item writes that preset's two values into the config. The config's change events
 * then call updateGraphic, so the icon follows any change to those two keys. The button's disabled
 * state follows the UI model's SPL-controls indicator. dispose must be called to detach both
 * listeners from the shared config and model.
 */
package com.evberen.d3.ui.base.components.splmesh;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.ui.base.model.UIModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Region;

import javax.inject.Inject;

public class SplMeshResolutionSwitch extends Button implements PropertyChangeListener {

    private D3UserConfig userConfig;
    private UIModel uiModel;
    private ContextMenu optionsMenu;
    private Region iconGraphic;

    /**
     * Mirrors each later change of the indicator onto this button's disabled state.
     */
    private ChangeListener<Boolean> splControlsDisabledListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean controlsDisabled) {
            setDisable(controlsDisabled);
        }
    };

    @Inject
    public SplMeshResolutionSwitch(D3UserConfig userConfig, UIModel uiModel) {
        this.userConfig = userConfig;
        this.uiModel = uiModel;
        optionsMenu = createOptionsMenu();

        getStyleClass().add("spl-mesh-res-button");

        setAlignment(Pos.CENTER);

        // Created empty so updateGraphic can always set its text through getTooltip().
        setTooltip(new Tooltip());

        iconGraphic = new Region();
        iconGraphic.getStyleClass().add("spl-mesh-res-icon");
        setGraphic(iconGraphic);

        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        uiModel.getIndicators().splControlsDisabledProperty().addListener(splControlsDisabledListener);
        // Both registrations stay until dispose removes them, so an undisposed button keeps
        // receiving config events.
        userConfig.addPropertyChangeListener(this);

        setOnMouseClicked(me -> {
            if (me.getButton() == MouseButton.PRIMARY) {
                if (!optionsMenu.isShowing()) {
                    // Opens slightly left of the pointer and is not reopened while already
                    // showing.
                    optionsMenu.show(this, me.getScreenX() - 30, me.getScreenY());
                }
            }
        });

        // Sync the icon with the config once, since later updates come only from property change
        // events.
        updateGraphic();
    }

    public void dispose() {
        uiModel.getIndicators().splControlsDisabledProperty().removeListener(splControlsDisabledListener);
        userConfig.removePropertyChangeListener(this);
    }

    private void updateGraphic() {
        double d0 = userConfig.basePatchLength();
        double halfLife = userConfig.lodChangeRate();

        SplMeshResolution resolution = SplMeshResolution.find(d0, halfLife);

        // Clear all three preset classes first so at most one remains. The added class is the
        // lowercased constant name, e.g. FINE gives "fine", not the display label.
        iconGraphic.getStyleClass().removeAll("coarse", "normal", "fine");
        if (resolution != null) {
            iconGraphic.getStyleClass().add(resolution.name().toLowerCase());
        }

        // An em dash is shown when the config pair matches no preset.
        String name = resolution != null ? resolution.getName() : "\u2014";
        getTooltip().setText("SPL Mapping Quality: " + name);
    }

    private void changeMeshResolution(SplMeshResolution resolution) {
        // The keys are the same two that propertyChange reacts to, and values are written as
        // decimal strings, e.g. 6.0 as "6.0".
        userConfig.setProperty("base.patch.length", String.valueOf(resolution.getBasePatchLength()));
        userConfig.setProperty("lod.change.rate", String.valueOf(resolution.getLodChangeRate()));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any other property name is ignored.
        switch (evt.getPropertyName()) {
            case "base.patch.length":
            case "lod.change.rate":
                updateGraphic();
                break;
        }
    }

    /**
     * Builds one item per preset in enum order and wires a warning tooltip that appears only while
     * the FINE item is hovered. It is called from the constructor, before the icon exists.
     */
    public ContextMenu createOptionsMenu() {
        Tooltip fineResTooltip = new Tooltip("Caution slow calculation !");

        ContextMenu contextMenu = new ContextMenu();

        // Item nodes exist only once the menu has been shown, so hover handlers are attached here
        // and replaced on every showing.
        contextMenu.setOnShown(e -> {
            Node tooltipNode = fineResTooltip.getStyleableNode();
            // Show the tooltip once so it gets laid out and its width is known
            if (tooltipNode.getBoundsInLocal().getWidth() == 0) {
                fineResTooltip.show(contextMenu);
                fineResTooltip.hide();
            }

            for (MenuItem item : contextMenu.getItems()) {
                Node menuItemNode = item.getStyleableNode();

                menuItemNode.setOnMouseEntered(me -> {
                    SplMeshResolution splRes = (SplMeshResolution) item.getUserData();
                    if (splRes == SplMeshResolution.FINE) {
                        Bounds itemBounds = menuItemNode.getBoundsInLocal();
                        Bounds itemScreenBounds = menuItemNode.localToScreen(itemBounds);
                        // Placed left of the item with a 10 px gap, e.g. item at x=500 and tooltip
                        // width 120 give x=370.
                        fineResTooltip.show(contextMenu,
                            itemScreenBounds.getMinX() - tooltipNode.getBoundsInLocal().getWidth() - 10, itemScreenBounds.getMinY());
                    } else {
                        fineResTooltip.hide();
                    }
                });
            }
        });

        // Hide the warning with the menu so it is not left on screen after the pointer leaves.
        contextMenu.setOnHiding(e -> fineResTooltip.hide());

        SplMeshResolution[] splResList = SplMeshResolution.values();

        for (SplMeshResolution splResolution : splResList) {
            MenuItem result = new MenuItem(splResolution.getName());
            // The hover handler reads this preset back to decide whether to show the warning.
            result.setUserData(splResolution);

            // Only writes the config; the icon changes through the resulting property change
            // events.
            result.setOnAction(ae -> changeMeshResolution(splResolution));

            contextMenu.getItems().add(result);
        }

        return contextMenu;
    }
}
