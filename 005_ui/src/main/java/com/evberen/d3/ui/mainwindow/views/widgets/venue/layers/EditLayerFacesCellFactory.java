/*
 * Supplies table cells that each show a "Face" toggle button wired to its own EditLayerAction,
 * built the first time a cell shows a row and then reused. Two maps shared by every cell from one
 * factory instance link cell to action and action to button. An empty update unbinds the button
 * from the registry and drops both entries, so the next non-empty update builds a fresh pair. Each
 * non-empty update points the action at the row's current layer.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.venue.layers;

import com.google.inject.Injector;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.layers.EditLayerAction;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleButton;
import javafx.util.Callback;

import javax.inject.Inject;

public class EditLayerFacesCellFactory implements Callback<TableColumn<Layer, String>, TableCell<Layer, String>> {

    @Inject
    protected ActionsRegistry actionsRegistry;
    @Inject
    protected Injector injector;
    @Inject
    private ControlsFactoryUIService factoryUIService;

    /**
     * Keyed by the cell instance itself, so an entry lives until that cell next becomes empty;
     * both maps belong to the factory, not to any single cell.
     */
    private Map<TableCell<?, ?>, EditLayerAction> actionMap = new HashMap<>();
    private Map<EditLayerAction, ToggleButton> buttonMap = new HashMap<>();
    
    @Override
    public TableCell<Layer, String> call(TableColumn<Layer, String> param) {
        
        TableCell<Layer, String> cell = new TableCell<Layer,String>() {

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                
                if (empty) {
                    // delete the button
                    EditLayerAction action = actionMap.remove(this);
                    // A cell that was never filled has no action, so there is nothing to unbind.
                    if (action != null) {
                        ToggleButton button = buttonMap.remove(action);
                        actionsRegistry.unbindAction(button);
                    }
                    setGraphic(null);
                    setText(null);
                }
                else {
                    
                    // create the button
                    EditLayerAction action = actionMap.get(this);
                    if (action == null) {
                        ToggleButton button = factoryUIService.createToggleButton();
                        button.setFocusTraversable(false);
                        button.getStyleClass().addAll("edit-layer-button", "small-button", "selection-button");

                        // The action comes from the injector so its own dependencies are filled.
                        // The text is unbound after binding because a bound property rejects
                        // setText, which would otherwise throw for the fixed "Face" label.
                        action = injector.getInstance(EditLayerAction.class);
                        actionsRegistry.bindAction(button, action);
                        button.textProperty().unbind();
                        button.setText("Face");
                        
                        buttonMap.put(action, button);
                        actionMap.put(this, action);
                        
                        // Called once per action, only after both maps hold it.
                        action.attachModel();
                    }

                    // The layer is read from the row and set again on every update because cells
                    // are reused for different rows; a null row item leaves the action's previous
                    // layer in place.
                    Layer layer = getTableRow().getItem();
                    if (layer != null) {
                        action.setLayer(layer);
                    }

                    ToggleButton button = buttonMap.get(action);
                    
                    setGraphic(button);
                    setText(null);
                }
            }
            
        };
        
        return cell;
    }
}
