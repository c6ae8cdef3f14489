/*
 * Lets the user sort venue layers into coverage zones by dragging them between two views. The left
 * list holds layers that are in no zone and not marked for removal; the right tree lists each zone
 * with its layers, then a "Remove" node that collects layers to be taken out of every zone. A drag
 * carries only the layer name, and each drop looks the layer up through the venue service. Each
 * drop changes the coverage service and then rebuilds both views from it. "Auto-Assign" matches
 * unassigned layer names against patterns from the user config and adds each match to its zone.
 */
package com.evberen.d3.ui.base.components.dialogs.coverage;

import com.google.common.base.Objects;
import com.evberen.common.javafx.components.HeaderPane;
import com.evberen.common.javafx.utils.FxUtils;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.CoverageService;
import com.evberen.d3.core.services.model.venue.VenueService;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.ui.base.components.dialogs.base.AbstractD3Dialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Named;

//~--- classes ----------------------------------------------------------------

/**
 * Dialog for assigning venue layers to coverage zones by drag and drop.
 */
public class CoverageToolDialog extends AbstractD3Dialog<Void> {
    //~--- static fields ------------------------------------------------------

    private static final DataFormat CLIPBOARD_FORMAT = new DataFormat("text/layers2zones");
    /**
     * Base style for zone rows; the drag handlers add CELL_STYLE_SELECTED to it while a drag
     * hovers and reset it when the drag leaves.
     */
    private static final String     CELL_STYLE_ZONE = "-fx-font-weight: bold;";
    /**
     * The top padding sets the "Remove" node apart from the zone groups above it, since that node
     * is always the tree's last root child.
     */
    private static final String     CELL_STYLE_REMOVE = "-fx-padding: 20 0 0 0; -fx-font-weight: bold; -fx-text-fill: #9a0000;";
    private static final String     CELL_STYLE_SELECTED = "-fx-background: lightgray;";

    //~--- fields -------------------------------------------------------------

    @Inject
    private D3UserConfig userConfig;

    private final CoverageService     coverageService;
    private final VenueService        venueService;
    /**
     * Values are mixed: Coverage.Zone for zone rows, Layer for layer rows, and the String "Remove"
     * for the remove bucket, so cell code tests each value with instanceof.
     */
    private TreeView<Object>          zoneView;
    private ListView<Layer>           layerView;
    /**
     * Created once and re-added to every new root by refreshZoneView, so layers staged for removal
     * outlive rebuilds of the tree; its children are the only record of them.
     */
    private final TreeItem<Object>    removeTreeItem;

    //~--- constructors -------------------------------------------------------

    /**
     * Instantiates a new coverage tool dialog.
     *
     * @param  primaryStage   the primary stage
     * @param  coverageService the coverageService
     * @param  venueService   the venue service
     *
     * @throws Exception the exception
     */
    @Inject
    public CoverageToolDialog(@Named("primaryStage") Stage primaryStage,
        CoverageService coverageService,
        VenueService venueService)
        throws Exception {
        // The first path and the CSS path are passed as given to the base dialog, which loads
        // them.
        super(primaryStage,
            "com/martinaudio/d3/ui/base/components/dialogs/coverage/CoverageToolDialog",
            "com/evberen/d3/ui/base/components/dialogs/coverage/CoverageToolDialog.css");
        this.coverageService = coverageService;
        this.venueService = venueService;
        this.removeTreeItem = new TreeItem<>("Remove");
        removeTreeItem.setExpanded(true);
        Image icon = FxUtils.loadImage(CoverageToolDialog.class,
            "delete-bin-24.png");
        removeTreeItem.setGraphic(new ImageView(icon));

        setTitle(getBundle().getString("coveragetooldialog.title.text"));
        setHeaderText(getBundle().getString("coveragetooldialog.header.text"));
        initStyle(StageStyle.DECORATED);
        initModality(Modality.APPLICATION_MODAL);
        setResizable(true);

        Pane content = createContent();
        getDialogPane().setContent(content);

        // Buttons
        ButtonType assignButtonType = new ButtonType("Auto-Assign",
            ButtonBar.ButtonData.FINISH);
        getDialogPane().getButtonTypes()
            .addAll(assignButtonType, ButtonType.CLOSE);

        // Auto-assign on click; consuming the event keeps the dialog open
        Button assignButton = (Button) getDialogPane().lookupButton(
            assignButtonType);
        // autoAssignLayers runs before consume(), so the assignment takes effect even though the
        // dialog's default close on this button is blocked.
        assignButton.addEventFilter(ActionEvent.ACTION, event -> {
            autoAssignLayers();
            event.consume();
        });

        // Fill both views
        refreshZoneView();
        refreshLayersView();
    }

    private Pane createContent() {
        HBox layout = new HBox();
        layout.getStyleClass().add("root-layout");
        layout.setFillHeight(true);

        HeaderPane layerViewPane = new HeaderPane("LAYERS");
        HBox.setHgrow(layerViewPane, Priority.ALWAYS);
        layerView = new ListView<>();
        layerViewPane.setContent(layerView);

        HeaderPane zoneViewPane = new HeaderPane("COVERAGE TYPES");
        HBox.setHgrow(zoneViewPane, Priority.ALWAYS);
        zoneView = new TreeView<>();
        zoneView.setShowRoot(false);
        zoneViewPane.setContent(zoneView);

        // Drag & Drop
        initDragAndDrop();

        layout.getChildren().addAll(layerViewPane, zoneViewPane);

        return layout;
    }

    //~--- methods ------------------------------------------------------------

    private void initDragAndDrop() {
        // Layer View
        layerView.setCellFactory((ListView<Layer> lv) -> {
            // Cells are reused while scrolling, so an empty cell must clear its text or it would
            // keep a previous layer's name.
            ListCell<Layer> cell = new ListCell<Layer>() {
                @Override
                public void updateItem(Layer layer, boolean empty) {
                    super.updateItem(layer, empty);
                    setText(empty ? "" : layer.getName());
                }
            };
            cell.setOnDragDetected((MouseEvent event) -> {
                if (!cell.isEmpty()) {
                    Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    String layerName = cell.getItem().getName();
                    cc.put(CLIPBOARD_FORMAT, layerName);
                    db.setContent(cc);
                    // The drag image is the layer name drawn as text, offset (-10, 10) from the
                    // cursor.
                    db.setDragView(createDragTextImage(layerName), -10, 10);
                    event.consume();
                }
            });
            return cell;
        });
        layerView.setOnDragOver((DragEvent event) -> {
            Dragboard db = event.getDragboard();
            // Only a drag carrying the custom layer-name format is accepted, and never one whose
            // source is the list view itself.
            if (event.getGestureSource() != layerView && db.hasContent(CLIPBOARD_FORMAT)) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });
        layerView.setOnDragDropped((DragEvent dragEvent) -> {
            Dragboard db = dragEvent.getDragboard();
            boolean success = false;
            if (db.hasContent(CLIPBOARD_FORMAT)) {
                String layerName = (String) db.getContent(CLIPBOARD_FORMAT);
                // Dropping a layer back on the list takes it out of every zone and out of the
                // remove bucket; refreshLayersView then shows it here again.
                removeLayerFromZones(getLayer(layerName));
                success = true;
            }
            dragEvent.setDropCompleted(success);
            dragEvent.consume();
        });
        layerView.setOnDragDone((event) -> {
            event.consume();
        });

        // Zone View
        zoneView.setCellFactory((TreeView<Object> tv) -> {
            TextFieldTreeCell<Object> cell = new TextFieldTreeCell<Object>() {
                @Override
                public void updateItem(Object item, boolean empty) {
                    // Style is set on every call, including the null reset, because a reused cell
                    // could otherwise keep the bold zone style or the red remove style of an
                    // earlier item.
                    super.updateItem(item, empty);
                    if (item instanceof Coverage.Zone) {
                        setStyle(CELL_STYLE_ZONE);
                    } else {
                        if (Objects.equal(getTreeItem(), removeTreeItem)) {
                            setStyle(CELL_STYLE_REMOVE);
                        } else {
                            setStyle(null);
                        }
                    }
                }
            };
            // Drag Detect
            cell.setOnDragDetected((MouseEvent event) -> {
                // Only layer rows can be dragged; zone rows and the "Remove" row start no drag.
                if (!cell.isEmpty() && cell.getItem() instanceof Layer) {
                    Layer layer = (Layer) cell.getItem();
                    Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    String layerName = layer.getName();
                    cc.put(CLIPBOARD_FORMAT, layerName);
                    db.setContent(cc);
                    db.setDragView(createDragTextImage(layerName), -10, 10);
                    event.consume();
                }
            });
            // Drag Over
            cell.setOnDragOver((DragEvent event) -> {
                Dragboard db = event.getDragboard();
                // A drop target is valid if it is a zone row, a layer row (standing for its zone)
                // or the "Remove" row, and the layer is not already in that zone.
                if (event.getGestureSource() != cell && db.hasContent(CLIPBOARD_FORMAT)
                    && (cell.getItem() instanceof Coverage.Zone
                    || cell.getItem() instanceof Layer
                    || removeTreeItem.equals(cell.getTreeItem()))
                    && !draggingToSameZone(cell, event)) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
                event.consume();
            });
            // Drag Entered
            cell.setOnDragEntered((final DragEvent event) -> {
                Dragboard db = event.getDragboard();
                if (event.getGestureSource() != cell && db.hasContent(CLIPBOARD_FORMAT)
                    && !draggingToSameZone(cell, event)) {
                    TreeCell<?> cellToMod = null;
                    if (cell.getItem() instanceof Coverage.Zone) {
                        cellToMod = cell;
                    } else if (cell.getItem() instanceof Layer) {
                        // Hovering a layer row highlights its parent zone row rather than the
                        // layer row itself.
                        cellToMod = getLayerZoneCell(cell);
                    } else if (Objects.equal(cell.getTreeItem(), removeTreeItem)) {
                        cellToMod = cell;
                    }
                    if (cellToMod != null) {
                        // The selected style is appended to the current inline style, so a zone
                        // row keeps its bold text while highlighted.
                        cellToMod.setStyle(cellToMod.getStyle() + CELL_STYLE_SELECTED);
                    }
                }
                event.consume();
            });
            // Drag Exited
            cell.setOnDragExited((event) -> {
                // Restores the same base style that updateItem sets, which removes any highlight
                // added on drag entry.
                if (cell.getItem() instanceof Coverage.Zone) {
                    cell.setStyle(CELL_STYLE_ZONE);
                } else {
                    if (Objects.equal(cell.getTreeItem(), removeTreeItem)) {
                        cell.setStyle(CELL_STYLE_REMOVE);
                    } else {
                        cell.setStyle(null);
                    }
                }
                event.consume();
            });
            // Drag Dropped
            cell.setOnDragDropped((DragEvent dragEvent) -> {
                Dragboard db = dragEvent.getDragboard();
                boolean success = false;
                if (db.hasContent(CLIPBOARD_FORMAT)) {
                    Coverage.Zone zone = null;
                    if (cell.getItem() instanceof Coverage.Zone) {
                        zone = (Coverage.Zone) cell.getItem();
                    } else if (cell.getItem() instanceof Layer) {
                        Layer layer = (Layer) cell.getItem();
                        // Dropping onto a layer row moves the dragged layer into the zone that
                        // already holds the hovered layer.
                        zone = coverageService.getLayerZone(layer);
                    } else if (removeTreeItem.equals(cell.getTreeItem())) {
                        String layerName = (String) db.getContent(CLIPBOARD_FORMAT);
                        Layer layer = getLayer(layerName);
                        // A drop on "Remove" stages the layer there; this branch sets no zone, so
                        // success stays false.
                        addLayerToRemove(layer);
                    }
                    if (zone != null) {
                        String layerName = (String) db.getContent(CLIPBOARD_FORMAT);
                        addLayerToZone(zone, getLayer(layerName));
                        success = true;
                    }
                }
                dragEvent.setDropCompleted(success);
                dragEvent.consume();
            });
            return cell;
        });
    }

    /**
     * True only when the dragged layer is already in a zone and the target resolves to that same
     * zone. For example, a layer in AVOID dragged onto the AVOID row or onto a sibling under it
     * gives true; an unassigned layer, or a target of "Remove", gives false because one side
     * resolves to null.
     */
    private boolean draggingToSameZone(
        TreeCell<?> trgCell,
        DragEvent event) {
        Dragboard db = event.getDragboard();
        final String layerName = (String) db.getContent(CLIPBOARD_FORMAT);
        Layer srcLayer = getLayer(layerName);
        Coverage.Zone srcZone = coverageService.getLayerZone(srcLayer);
        if (srcZone != null) {
            Coverage.Zone trgZone = null;
            if (trgCell.getItem() instanceof Coverage.Zone) {
                trgZone = (Coverage.Zone) trgCell.getItem();
            } else if (trgCell.getItem() instanceof Layer) {
                trgZone = coverageService.getLayerZone((Layer) trgCell.getItem());
            }
            // Zones are enum constants (autoAssignLayers switches on them), so reference
            // comparison is enough.
            if (srcZone == trgZone) {
                return true;
            }
        }
        return false;
    }

    private Image createDragTextImage(String text) {
        Text dragText = new Text(text);
        dragText.setFont(new Font(15));
        // A detached Text node can be snapshotted directly; null parameters and image make the
        // snapshot use default settings and allocate a fresh image.
        return dragText.snapshot(null, null);
    }

    private TreeCell<?> getLayerZoneCell(TreeCell<?> layerCell) {
        // A layer row's tree parent is its zone item, or the remove item, which this method
        // ignores; the method returns the zone's on-screen cell, not its TreeItem.
        TreeItem<?> zoneTreeItem = layerCell.getTreeItem().getParent();
        if (zoneTreeItem != null && zoneTreeItem.getValue() instanceof Coverage.Zone) {
            return findTreeCellForItem(zoneView, zoneTreeItem.getValue());
        }
        return null;
    }

    /**
     * Walks the rendered node tree depth-first and returns the first TreeCell whose item equals
     * the target. Only cells the virtualized view has currently created can be found, so it
     * returns null for a zone scrolled out of view.
     */
    private TreeCell<?> findTreeCellForItem(
        Parent parent,
        Object item) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node instanceof TreeCell<?>) {
                TreeCell<?> cell = (TreeCell<?>) node;
                if (cell.getItem() != null && cell.getItem().equals(item)) {
                    return cell;
                }
            } else if (node instanceof Parent) {
                TreeCell<?> cell = findTreeCellForItem((Parent) node, item);
                if (cell != null) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the whole tree from the coverage service on each call rather than patching items,
     * so the tree always mirrors the service after any change.
     */
    private void refreshZoneView() {
        TreeItem<Object> rootItem = new TreeItem<>();
        List<Coverage.Zone> zones = coverageService.getZones();
        for (Coverage.Zone zone : zones) {
            TreeItem<Object> zoneItem = new TreeItem<>(zone);
            zoneItem.setExpanded(true);
            rootItem.getChildren().add(zoneItem);
            // Sorting works on a copy so the order of the list the service returned is left as it
            // was.
            List<Layer> layers = new ArrayList<>(coverageService.getZoneLayers(zone));
            sortLayerList(layers);
            for (Layer layer : layers) {
                TreeItem<Object> layerItem = new TreeItem<>(layer);
                zoneItem.getChildren().add(layerItem);
            }
        }
        // Add "Remove" at the last position
        rootItem.getChildren().add(removeTreeItem);

        zoneView.setRoot(rootItem);
    }

    private void refreshLayersView() {
        // Shows every venue layer not in a zone and not staged under "Remove", sorted by name.
        List<Layer> layers = getUnassignedLayers();
        sortLayerList(layers);
        layerView.getItems().setAll(layers);
    }

    /**
     * A null layer (no venue layer with the dragged name) leaves everything unchanged. Otherwise
     * the layer also leaves the remove bucket, so it is never both staged and assigned.
     */
    private void addLayerToZone(
        Coverage.Zone zone,
        Layer layer) {
        if (layer != null) {
            coverageService.addLayerToZone(zone, layer);
            removeLayerFromRemove(layer);
            refreshLayersView();
            refreshZoneView();
        }
    }

    /**
     * Also clears the layer from the remove bucket, returning it to the unassigned list.
     */
    private void removeLayerFromZones(Layer layer) {
        if (layer != null) {
            coverageService.removeLayerFromZones(layer);
            removeLayerFromRemove(layer);
            refreshLayersView();
            refreshZoneView();
        }
    }

    /**
     * Staging a layer that is already under "Remove" does nothing; otherwise it is added to the
     * bucket and taken out of every zone, so it shows in neither view except under "Remove".
     */
    private void addLayerToRemove(Layer layer) {
        if (layer != null) {
            // Search
            boolean exists = removeTreeItem.getChildren().stream()
                .anyMatch((item) ->
                        (item.getValue().equals(layer))
            );
            if (!exists) {
                TreeItem<Object> layerItem = new TreeItem<>(layer);
                removeTreeItem.getChildren().add(layerItem);
                coverageService.removeLayerFromZones(layer);
                refreshLayersView();
                refreshZoneView();
            }
        }
    }

    private void removeLayerFromRemove(Layer layer) {
        // Iterates over a copy because items are removed from the live child list inside the loop;
        // every child equal to the layer is removed, not just the first.
        for (TreeItem<Object> item : new ArrayList<>(removeTreeItem.getChildren())) {
            if (item.getValue().equals(layer)) {
                removeTreeItem.getChildren().remove(item);
            }
        }
    }

    /**
     * Layers are found by name, which is all the drag payload carries.
     */
    private Layer getLayer(String layerName) {
        return venueService.getLayer(layerName);
    }

    private List<Layer> getLayers() {
        return venueService.getLayers().stream()
            .collect(Collectors.toList());
    }

    /**
     * Starts from all venue layers and removes those in any zone and those staged for removal;
     * removeAll relies on Layer.equals for the match.
     */
    private List<Layer> getUnassignedLayers() {
        List<Layer> layers = new LinkedList<>(getLayers());
        List<Coverage.Zone> zones = coverageService.getZones();
        for (Coverage.Zone zone : zones) {
            layers.removeAll(coverageService.getZoneLayers(zone));
        }
        // Layers to remove
        List<Layer> layersInRemove = removeTreeItem.getChildren().stream()
            .map((ch) -> (Layer) ch.getValue())
            .collect(Collectors.toList());
        layers.removeAll(layersInRemove);
        return layers;
    }

    /**
     * Auto Assign layers to zones
     */
    private void autoAssignLayers() {
        // Auto-assign first empties the remove bucket, so staged layers count as unassigned again
        // and can be matched below.
        removeTreeItem.getChildren().clear();
        // The unassigned list is taken once before the loop, so every zone filters the same
        // snapshot and earlier assignments in this loop do not shrink it.
        List<Layer> layers = getUnassignedLayers();
        List<Coverage.Zone> zones = coverageService.getZones();
        for (Coverage.Zone zone : zones) {
            // Zones other than the three listed cases match no case and get no layers.
            switch (zone) {
                case AUDIENCE: {
                    List<Layer> audienceLayers = filterLayers(layers,
                        userConfig.layerMappingAudience());
                    audienceLayers.stream().forEach(
                        (layer) -> coverageService.addLayerToZone(zone, layer)
                    );
                    break;
                }
                case AVOID: {
                    List<Layer> avoidLayers = filterLayers(layers,
                        userConfig.layerMappingAvoid());
                    avoidLayers.stream().forEach(
                        (layer) -> coverageService.addLayerToZone(zone, layer)
                    );
                    break;
                }
                case HARD_AVOID: {
                    List<Layer> hardAvoidLayers = filterLayers(layers,
                        userConfig.layerMappingHardAvoid());
                    hardAvoidLayers.stream().forEach(
                        (layer) -> coverageService.addLayerToZone(zone, layer)
                    );
                    break;
                }
            }
        }
        refreshLayersView();
        refreshZoneView();
    }

    /**
     * The filter is a ";"-separated list of patterns in which "#" stands for any run of
     * characters; each pattern is trimmed, matched case-insensitively, and must match the whole
     * trimmed layer name. For example "aud#; seat#" becomes "aud.*" and "seat.*", so "Audience
     * Left" matches and "Main Audience" does not.
     */
    private List<Layer> filterLayers(
        List<Layer> layers,
        String filter) {
        String[] regexList = filter.split(";");
        List<Pattern> patternList = new ArrayList<>(regexList.length);
        for (String regex : regexList) {
            // Only "#" is rewritten; other regex metacharacters in the config keep their regex
            // meaning, and an invalid pattern makes Pattern.compile throw.
            regex = regex.trim().replaceAll("#", ".*");
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            patternList.add(pattern);
        }
        List<Layer> result = new ArrayList<>();
        for (Layer layer : layers) {
            for (Pattern pattern : patternList) {
                if (pattern.matcher(layer.getName().trim()).matches()) {
                    result.add(layer);
                    // A layer is added once even if several patterns match it.
                    break;
                }
            }
        }
        return result;
    }

    private void sortLayerList(List<Layer> list) {
        // String.compareTo is case-sensitive and goes by character code, so "Zone" sorts before
        // "apron" because uppercase letters come first.
        list.sort((l1, l2) -> l1.getName().compareTo(l2.getName()));
    }
}
