package com.evberen.d3.ui.base.components.dialogs.spl.mics.tree;

import com.evberen.d3.ui.base.components.dialogs.spl.mics.MicrophonesWidgetService;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.GroupItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneItemModel;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Skin;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

import javax.inject.Inject;

/**
 * Cell factory for the microphone tree, with drag and drop. Drag state lives in this factory
 * rather than in the cells, so one factory instance must serve one TreeView and all its cells
 * share draggedItems and dropZone.
 */
public class TreeCellFactory implements Callback<TreeView<AbstractItemModel>, TreeCell<AbstractItemModel>> {

    /** This data format is used to tell TreeCells containing items that they can be dropped onto */
    private static final DataFormat JAVA_FORMAT = new DataFormat("application/d3-spl-microphone");
    private static final String DROP_HINT_STYLE = "-fx-background-color: #8bfbff;";

    private TreeCell<AbstractItemModel> dropZone;

    /**
     * The items currently being dragged with the mouse button.
     */
    private List<TreeItem<AbstractItemModel>> draggedItems;

    @Inject
    protected MicrophonesWidgetService service;

    @Override
    public TreeCell<AbstractItemModel> call(TreeView<AbstractItemModel> treeView) {
        TreeCell<AbstractItemModel> cell = new TreeCell<AbstractItemModel>() {

            @Override
            public void updateItem(AbstractItemModel item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                    setText(null);
                    setContextMenu(null);
                    // Empty cells still take drag-over and drop so items can be dropped in blank
                    // space below the tree, which drop() treats as a move to the root. They never
                    // start a drag.
                    setOnDragOver(e -> dragOver(e, this, treeView));
                    setOnDragDropped(e -> drop(e, this, treeView));
                    setOnDragDone(e -> clearDropLocation());
                    setOnDragDetected(null);
                    setOnContextMenuRequested(null);
                } else {
                    // The cell shows the graphic built by the AbstractItem subclass instead of
                    // text, so the item's controls move with it as cells are reused.
                    setGraphic(getTreeItem().getGraphic());
                    setOnContextMenuRequested(e -> {
                        ContextMenu contextMenu = service.createContextMenu(item, treeView);
                        contextMenu.show(this, e.getScreenX(), e.getScreenY());
                        e.consume();
                    });
                    setOnDragDetected(e -> dragDetected(e, this, treeView));
                    // Drop handlers are set only for microphone and group models. A cell reused
                    // from an empty or other state keeps whatever handlers it had before.
                    if ((item instanceof MicrophoneItemModel) || (item instanceof GroupItemModel)) {
                        setOnDragOver(e -> dragOver(e, this, treeView));
                        setOnDragDropped(e -> drop(e, this, treeView));
                        setOnDragDone(e -> clearDropLocation());
                    }
                }
            }

            @Override
            protected Skin<?> createDefaultSkin() {
                return new CellSkin<>(this);
            }
        };
        return cell;
    }
    /**
     * Detects if the user is trying to drag an item.
     *
     * @param event the event
     * @param treeCell this TreeCell
     * @param treeView the parent TreeView
     */
    private void dragDetected(MouseEvent event, TreeCell<AbstractItemModel> treeCell, TreeView<AbstractItemModel> treeView) {
        // The whole current selection is dragged, not only the cell under the mouse. An empty
        // selection starts no gesture.
        draggedItems = service.getSelectedItems(treeView);
        if (draggedItems.isEmpty()) {
            return;
        }
        // Initiate the drag-and-drop gesture
        Dragboard db = treeCell.startDragAndDrop(TransferMode.MOVE);
        // Placeholder content carrying the custom data format
        final ClipboardContent content = new ClipboardContent();
        // The payload is an empty string. The data format alone marks the drag as one of ours, and
        // the items travel in draggedItems.
        content.put(JAVA_FORMAT, "");
        db.setContent(content);
        // The drag image is a snapshot of the cell's graphic. This assumes the cell is non-empty,
        // which holds because only non-empty cells install this handler.
        db.setDragView(treeCell.getGraphic().snapshot(null, null));
        event.consume();
    }

    /**
     * Detects if the user is dropping an item on the TreeCell and behaves accordingly.
     *
     * @param event the event
     * @param treeCell this TreeCell
     * @param treeView the parent TreeView
     */
    private void dragOver(DragEvent event, TreeCell<AbstractItemModel> treeCell, TreeView<AbstractItemModel> treeView) {
        // Drags from elsewhere lack this format and are ignored. Every check below returns without
        // accepting, so the drop is refused and any highlight is cleared.
        if (!event.getDragboard().hasContent(JAVA_FORMAT)) return;
        boolean hasGroup = draggedItems.stream().anyMatch((item) -> item instanceof GroupItem);
        boolean hasMicrophone = draggedItems.stream().anyMatch((item) -> item instanceof MicrophoneItem);
        TreeItem<AbstractItemModel> thisItem = treeCell.getTreeItem();
        // Dragged items different type
        if (hasGroup && hasMicrophone) {
            clearDropLocation();
            return;
        }
        // All groups must belong to the same parent
        if (hasGroup) {
            // distinct() uses equals on the parent TreeItems, so items at the root and items under
            // a group count as two parents.
            boolean moreParents = draggedItems.stream().map(i -> i.getParent()).distinct().collect(Collectors.toList()).size() > 1;
            if (moreParents) {
                clearDropLocation();
                return;
            }
        }
        // Same item
        if (draggedItems.contains(thisItem)) {
            clearDropLocation();
            return;
        }
        // Groups should not be dropped on top of microphones
        if (hasGroup && (thisItem instanceof MicrophoneItem)) {
            clearDropLocation();
            return;
        }
        // Groups should not be dropped on their current parent
        if (hasGroup && (draggedItems.get(0).getParent().equals(thisItem))) {
            clearDropLocation();
            return;
        }
        // Group to move should not be dropped on its children
        if (hasGroup && (thisItem instanceof GroupItem)) {
            for (TreeItem<AbstractItemModel> item : draggedItems) {
                // getGroupItems is expected to list the groups under the dragged item, so a group
                // cannot be moved into its own subtree.
                if (service.getGroupItems(item).contains(thisItem)) {
                    clearDropLocation();
                    return;
                }
            }
        }
        // Accept it.
        event.acceptTransferModes(TransferMode.MOVE);
        // The highlight is restyled only when the hovered cell changes, which avoids resetting the
        // style on every drag-over event.
        if (!Objects.equals(dropZone, treeCell)) {
            clearDropLocation();
            // An empty cell is accepted as a target but never highlighted.
            if (!treeCell.isEmpty()) {
                dropZone = treeCell;
                dropZone.setStyle(DROP_HINT_STYLE);
            } else {
                dropZone = null;
            }
        }
    }

    /**
     * Handles the dropping of an item on this TreeCell onto a child or onto an empty area of the TreeView
     *
     * @param event the event
     * @param treeCell this TreeCell
     * @param treeView the parent TreeView
     */
    private void drop(DragEvent event, TreeCell<AbstractItemModel> treeCell, TreeView<AbstractItemModel> treeView) {
        Dragboard db = event.getDragboard();
        // success is never set to true, so the drop is always reported as not completed to the
        // drag source.
        boolean success = false;
        if (!db.hasContent(JAVA_FORMAT)) return;
        TreeItem<AbstractItemModel> thisItem = treeCell.getTreeItem();
        // Change item parent
        if (draggedItems.get(0) instanceof GroupItem) {
            // A null tree item means the drop landed on an empty cell, so the items move under the
            // TreeView root.
            if (thisItem == null) {
                // Move to root and select items
                service.moveItems(draggedItems, treeView.getRoot());
                service.selectItems(treeView, draggedItems);
            }
            else if (thisItem instanceof GroupItem) {
                // Move to group and select items
                service.moveItems(draggedItems, thisItem);
                service.selectItems(treeView, draggedItems);
            }
        }
        else if (draggedItems.get(0) instanceof MicrophoneItem) {
            if (thisItem == null) {
                // Move to root and select items
                service.moveItems(draggedItems, treeView.getRoot());
                service.selectItems(treeView, draggedItems);
            }
            else if (thisItem instanceof GroupItem) {
                // Move to group and select items
                service.moveItems(draggedItems, thisItem);
                service.selectItems(treeView, draggedItems);
            }
            else if (thisItem instanceof MicrophoneItem) {
                // Add a new group at the same level as microphone and move the microphones selected
                TreeItem<AbstractItemModel> newGroupParent = thisItem.getParent();
                // A microphone at the top with no parent cannot get a sibling group, so the drop
                // does nothing in that case.
                if (newGroupParent != null) {
                    // The new group is created beside the target microphone. The dragged
                    // microphones and the target are then moved into it, and the group is
                    // selected.
                    GroupItem newGroup = service.addGroup(treeView, newGroupParent);
                    service.moveItems(draggedItems, newGroup);
                    // Move the target microphone too
                    service.moveItem(thisItem, newGroup);
                    // Select items
                    service.selectItems(treeView, draggedItems);
                }
            }
        }
        event.setDropCompleted(success);
    }

    /**
     * Resets the last hovered TreeCell to the normal style (i.e. no indication to user).
     */
    private void clearDropLocation() {
        // Only the last highlighted cell can carry the hint style, so clearing that one cell is
        // enough.
        if (dropZone != null) dropZone.setStyle("");
        dropZone = null;
    }
}
