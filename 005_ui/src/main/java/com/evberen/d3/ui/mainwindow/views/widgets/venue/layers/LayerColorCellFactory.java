/*
 * Supplies table cells that each hold one ColorPicker, created with the cell and reused for every
 * row the cell shows. Each update copies the row layer's color string into the picker with
 * Color.valueOf. Picking a color writes it back to the layer through ColorFxUtils.toRGB, then on a
 * later pulse brings the cell's window forward.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.venue.layers;

import com.evberen.common.javafx.utils.ColorFxUtils;
import com.evberen.d3.model.project.venue.layers.Layer;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

public class LayerColorCellFactory implements Callback<TableColumn<Layer, String>, TableCell<Layer, String>> {

    @Override
    public TableCell<Layer, String> call(TableColumn<Layer, String> param) {

        TableCell<Layer, String> cell = new TableCell<Layer, String>() {
            // Built in the instance initializer, so one picker serves the cell across all its
            // reuses.
            final ColorPicker picker;
            
            {
                picker = new ColorPicker();
                picker.setOnAction(ae -> {
                    Layer layer = getTableRow().getItem();
                    if (layer != null) {
                        layer.setColor(ColorFxUtils.toRGB(picker.getValue()));
                    }
                    
                    // Deferred until the current event handling has finished; by then the picker
                    // may be out of any scene, hence the null check, and the stage is only raised
                    // and focused when it has lost focus.
                    Platform.runLater(() -> {
                        Scene scene = picker.getScene();
                        if (scene == null) {
                            return;
                        }
                        Window window = scene.getWindow();
                        if (window instanceof Stage) {
                            Stage stage = (Stage)window;
                            if (!stage.isFocused()) {
                                stage.toFront();
                                stage.requestFocus();
                            }
                        }
                    });
                });
        
                picker.getStyleClass().addAll("color-picker-button", "small-button", "button");
            }
            
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                
                if (empty) {
                    setGraphic(null);
                    setText(null);
                }
                else {
                    Layer layer = getTableRow().getItem();
                    if (layer != null) {
                        // Color.valueOf throws IllegalArgumentException for a string it cannot
                        // parse, so the layer's color must be in a form it accepts.
                        picker.setValue(Color.valueOf(layer.getColor()));
                    }
                    
                    setGraphic(picker);
                    setText(null);
                }
            }
        };
        
        return cell;
    }
}
