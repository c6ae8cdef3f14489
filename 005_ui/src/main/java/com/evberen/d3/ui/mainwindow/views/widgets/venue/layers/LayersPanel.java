/*
 * Builds a panel listing the venue's layers in a table of four columns: visibility checkbox,
 * editable name, color picker and face toggle. A toolbar adds layers or shows or hides them all,
 * and a context menu renames or deletes the selected one. The table holds its own copy of
 * VenueService's layer list, and refreshView rebuilds it whenever that list changes between attach
 * and detach. A second list bound to the service list, which also watches each layer's visible
 * property, keeps the "Show All" checkbox in step. Row order is left to LayersTableSorter on the
 * name column.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.venue.layers;

import com.google.inject.Injector;
import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.services.utils.VenueShellFactory;
import com.evberen.d3.ui.base.components.TextEditTableCell;
import com.evberen.d3.ui.base.components.widgets.base.ProjectWidget;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;
import com.evberen.d3.ui.base.utils.LayersTableSorter;

import java.util.Optional;

import javafx.animation.AnimationTimer;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.util.converter.DefaultStringConverter;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class LayersPanel extends VBox implements ProjectWidget {

    private static final int DEFAULT_SPACING = 8;
    
    private VenueService venueService;
    
    private TableView<Layer> layerTable;
    /**
     * Mirrors the service list through bindContent; the extractor makes a change to any layer's
     * visible flag arrive as a list update, which a plain list would not report.
     */
    private ObservableList<Layer> obsLayers;
    
    @Inject
    private VenueShellFactory venueFactory;
    @Inject
    private DialogFactoryService dialogService;

    /**
     * Registered only between attach and detach, so outside that window the table does not follow
     * the service list.
     */
    private ListChangeListener<Layer> layersListener = new ListChangeListener<Layer>() {

        @Override
        public void onChanged(Change<? extends Layer> c) {
            refreshView();
        }
    };
    
    private TableColumn<Layer, String> nameColumn;

    @Inject
    public LayersPanel(Injector injector, VenueService venueService) {
        super(DEFAULT_SPACING);
        VBox.setVgrow(LayersPanel.this, Priority.ALWAYS);
        
        this.venueService = venueService;

        CssFxUtils.loadCssFile(this, "LayerWidget.css");

        getStyleClass().add("layers-widget");
        
        // build the ui
        layerTable = new TableView<>();
        layerTable.getStyleClass().addAll("headerless", "no-border", "no-selection");
        layerTable.setBackground(null);

        layerTable.setEditable(true);
        // The constrained policy shares the table width across columns; the fixed widths set on
        // the other three leave the rest to the name column.
        layerTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        Label placeholder = new Label("Use + button\nto add a new Layer");
        placeholder.setTextAlignment(TextAlignment.CENTER);
        layerTable.setPlaceholder(placeholder);

        // table must always grow
        VBox.setVgrow(layerTable, Priority.ALWAYS);
        
        // rows
        layerTable.setRowFactory(tv -> new TableRow<Layer>() {

            // One tooltip per row, reused by changing its text instead of creating one per update.
            private Tooltip tooltip = new Tooltip();
            
            @Override
            public void updateItem(Layer layer, boolean empty) {
                super.updateItem(layer, empty);
                if (layer == null) {
                    setTooltip(null);
                }
                else {
                    tooltip.setText(layer.getName());
                    setTooltip(tooltip);
                }
            }
        });
        
        // columns
        
        // visible
        TableColumn<Layer, Boolean> visibleColumn = new TableColumn<>();
        visibleColumn.getStyleClass().add("visible-column");
        visibleColumn.setReorderable(false);
        visibleColumn.setSortable(false);
        visibleColumn.setEditable(true);
        
        visibleColumn.setMinWidth(25.0);
        visibleColumn.setPrefWidth(25.0);
        visibleColumn.setMaxWidth(25.0);
        
        // PropertyValueFactory looks up visibleProperty() on Layer, so ticking the checkbox writes
        // straight back into the layer.
        visibleColumn.setCellValueFactory(new PropertyValueFactory("visible"));
        visibleColumn.setCellFactory(CheckBoxTableCell.forTableColumn(visibleColumn));

        layerTable.getColumns().add(visibleColumn);
        
        // name
        nameColumn = new TableColumn<>();
        nameColumn.getStyleClass().add("name-column");

        nameColumn.setSortable(false);
        nameColumn.setEditable(true);
        nameColumn.setResizable(true);
        nameColumn.setReorderable(false);
        
        // Min and pref width stay equal whichever one changes, so the column cannot be squeezed
        // below the width it was last given.
        nameColumn.minWidthProperty().bindBidirectional(nameColumn.prefWidthProperty());
                
        nameColumn.setCellValueFactory(new PropertyValueFactory("name"));
        nameColumn.setCellFactory(column -> new TextEditTableCell<Layer, String>(new DefaultStringConverter()) {
            @Override
            public void commitEdit(String newValue) {
                // The match covers every layer, including the one being edited, and ignores case
                // and surrounding spaces. With "Layer 1" present, committing " layer 1 " is
                // cancelled, and the old name stays.
                String newName = newValue.trim();

                boolean nameExists = getLayers()
                        .stream()
                        .anyMatch(l -> l.getName().trim().equalsIgnoreCase(newName));
                
                if (!nameExists) {
                    super.commitEdit(newName);
                }
                else {
                    super.cancelEdit();
                }

                // Runs after both commit and cancel so a renamed layer moves to its sorted place.
                layerTable.sort();
            };
        });
        
        layerTable.getColumns().add(nameColumn);

        // colour
        TableColumn<Layer, String> colorColumn = new TableColumn<>();
        colorColumn.getStyleClass().add("color-column");
        colorColumn.setReorderable(false);
        colorColumn.setSortable(false);
        
        colorColumn.setMinWidth(30.0);
        colorColumn.setMaxWidth(30.0);
        colorColumn.setPrefWidth(30.0);
                
        colorColumn.setCellValueFactory(new PropertyValueFactory("color"));
        colorColumn.setCellFactory(new LayerColorCellFactory());
        
        layerTable.getColumns().add(colorColumn);

        // controls
        TableColumn<Layer, String> controlsColumn = new TableColumn<>();
        controlsColumn.getStyleClass().add("controls-column");
        controlsColumn.setReorderable(false);
        controlsColumn.setSortable(false);

        controlsColumn.setMinWidth(60.0);
        controlsColumn.setMaxWidth(60.0);
        controlsColumn.setPrefWidth(60.0);
        
        // Taken from the injector so its @Inject fields are filled. One instance serves the whole
        // column, so its maps cover all of the column's cells.
        EditLayerFacesCellFactory editLayerCellFactory = injector.getInstance(EditLayerFacesCellFactory.class);
        controlsColumn.setCellFactory(editLayerCellFactory);
        layerTable.getColumns().add(controlsColumn);

        // add layer button
        Button addLayerButton = new Button("Layer");
        Glyph icon = new Glyph("FontAwesome", FontAwesome.Glyph.PLUS_SQUARE);
        icon.setColor(Color.rgb(22, 200, 85));
        icon.size(16.0);
        
        addLayerButton.setGraphic(icon);
        addLayerButton.getStyleClass().add("add-layer-button");
        addLayerButton.setOnAction(ae -> addLayer());

        // toggle all visibility button
        CheckBox allVisibleCheckbox = new CheckBox("Show All");
        allVisibleCheckbox.getStyleClass().add("toggle-visibility-checkbox");
        allVisibleCheckbox.setOnAction(ae -> {
            boolean visible = allVisibleCheckbox.isSelected();
            // Only sets each layer's flag; the listener on obsLayers then recomputes the checkbox
            // from the table.
            layerTable.getItems().forEach(item -> item.setVisible(visible));
        });

        obsLayers = FXCollections.observableArrayList(l -> {
            return new Observable[] {
                l.visibleProperty()
            };
        });
        
        Bindings.bindContent(obsLayers, getLayers());
        obsLayers.addListener(((ListChangeListener)ch -> {
            
            // True when no shown layer is hidden, which includes an empty table.
            boolean allVisible = !layerTable.getItems().stream().anyMatch(layer -> !layer.isVisible());
            allVisibleCheckbox.setSelected(allVisible);
            
        }));
        
        HBox tools = new HBox(11.0);
        tools.setAlignment(Pos.CENTER_LEFT);
        tools.getChildren().addAll(addLayerButton, allVisibleCheckbox);
        
        // widget
        VBox.setVgrow(layerTable, Priority.ALWAYS);
        getChildren().addAll(tools, new Separator(Orientation.HORIZONTAL), layerTable);
        
        // context menu
        ContextMenu cm = new ContextMenu();
        MenuItem renameMenu = new MenuItem("Rename");
        renameMenu.setOnAction(ae -> {
            // The row index and the layer both come from the current selection; editing starts
            // only when something is selected.
            int row = layerTable.getSelectionModel().getSelectedIndex();
            Layer layer = getSelectedLayer();
            if (layer != null) {
                layerTable.edit(row, nameColumn);
            }
        });
        cm.getItems().add(renameMenu);
        cm.getItems().add(new SeparatorMenuItem());
        
        MenuItem deleteMenu = new MenuItem("Delete");
        deleteMenu.setOnAction(ae -> deleteLayer());
        cm.getItems().add(deleteMenu);
        
        layerTable.setContextMenu(cm);
        
        // utils
        new LayersTableSorter(layerTable, nameColumn);

        // misc
        refreshView();
    }

    public void initialise() {
    }

    public void dispose() {
    }

    @Override
    public void attach(Project project) {
        // Does not refresh by itself; the table shows the constructor's snapshot until the service
        // list next changes.
        getLayers().addListener(layersListener);
    }

    @Override
    public void detach(Project project) {
        getLayers().removeListener(layersListener);
        // The table is emptied, but obsLayers stays bound to the service list.
        layerTable.getItems().clear();
    }
    
    private void refreshView() {
        // Replaces the table's items with the service's layers in their current order, then
        // re-sorts.
        layerTable.getItems().setAll(getLayers());
        layerTable.sort();
    }

    private ObservableList<Layer> getLayers() {
        return venueService.getLayers();
    }

    private void addLayer() {

        // Counts up from "Layer 1" to the first name the service does not know. With "Layer 1" and
        // "Layer 2" present the result is "Layer 3". With only "Layer 2" present it is "Layer 1".
        // The check is case-sensitive, unlike the rename check.
        int i = 0;
        String layerName;
        do {
            i++;
            layerName = "Layer " + i;
        }
        while (venueService.getLayer(layerName) != null);

        Layer layer = venueFactory.createLayer(layerName);
        // Adding to the service fires layersListener when attached, which rebuilds and sorts the
        // table before the scroll below.
        venueService.addLayer(layer);

        layerTable.scrollTo(layer);

        // start editing the new layer's name after the table has been laid out
        new AnimationTimer() {

            int frameCount = 0;
            @Override
            public void handle(long now) {

                frameCount++;
                // The first frame is skipped, so editing starts on the second pulse after start,
                // once the new row has been laid out. stop() ends the timer after one edit.
                if (frameCount > 1) {

                    // The index is looked up at that moment because sorting may have moved the
                    // layer.
                    int editIndex = layerTable.getItems().indexOf(layer);
                    layerTable.edit(editIndex, nameColumn);
                    stop();
                }
            }
        }.start();
    }

    private void deleteLayer() {

        Layer layer = getSelectedLayer();
        if (layer != null) {
            
            // Removal happens only on YES; when attached, removing from the service refreshes the
            // table through layersListener.
            Optional<ButtonType> result = dialogService.showConfirmationDialog("Delete '" + layer.getName() + "' layer?");
            
            if (result.get() == ButtonType.YES) {
                venueService.removeLayer(layer);
            }
        }
    }
    
    private Layer getSelectedLayer() {

        return layerTable.getSelectionModel().getSelectedItem();
    }
}
