/*
 * Creates tree cells that label venue shell entities: groups and faces by name, and vertices by
 * name followed by their three coordinates to two decimal places. A group with no parent whose
 * TreeItem appears in treeItemData is labelled by its creation origin instead of its name.
 * FacesPanel supplies that map in attach; until then the empty default map leaves every group
 * showing its name.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.venue.faces;

import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;

import java.util.Collections;
import java.util.Map;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

public class VenueEntityCellFactory implements Callback<TreeView<AbstractVenueEntity>, TreeCell<AbstractVenueEntity>> {

    /**
     * Starts empty, so lookups before setTreeItemData return null and no origin label is used.
     */
    private Map<TreeItem<AbstractVenueEntity>, Object> treeItemData = Collections.emptyMap();

    /**
     * Stores the caller's map reference; cells already created read it on their next updateItem.
     */
    public void setTreeItemData(Map<TreeItem<AbstractVenueEntity>, Object> treeItemData) {
        this.treeItemData = treeItemData;
    }

    @Override
    public TreeCell<AbstractVenueEntity> call(TreeView<AbstractVenueEntity> param) {
        return new TreeCell<AbstractVenueEntity>() {
            @Override
            protected void updateItem(AbstractVenueEntity item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells must drop text and graphic from a previous item when they become
                // empty.
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else if (item instanceof Group) {
                    Group group = (Group) item;
                    setText(group.getName());
                    // A group with no parent is a branch root; the lookup uses this cell's
                    // TreeItem, so only the root items placed in the map get an origin label.
                    if (item.getParent() == null) {
                        FaceCreationOrigin origin = (FaceCreationOrigin) treeItemData.get(getTreeItem());
                        if (origin != null) {
                            switch (origin) {
                                case DISPLAY_2:
                                    setText("D2 Surfaces");
                                    break;
                                case SKETCH_UP:
                                    setText("SketchUp Surfaces");
                                    break;
                                case NATIVE:
                                    setText("D3 Native Surfaces");
                                    break;
                            }
                        }
                        // Applies to every parentless group, including one with no entry in
                        // treeItemData.
                        setEditable(false);
                    }
                } else if (item instanceof Face) {
                    Face face = (Face) item;
                    setText(face.getName());
                } else if (item instanceof Vertex) {
                    Vertex vertex = (Vertex) item;
                    // Uses the default locale, so a vertex named V1 at 1.5, 2, 0.25 shows "V1
                    // (1.50; 2.00; 0.25)" with point decimals; semicolons keep the values apart
                    // where the decimal separator is a comma.
                    String text = String.format("%s (%.2f; %.2f; %.2f)", vertex.getName(), vertex.getX(), vertex.getY(), vertex.getZ());
                    setText(text);
                }
            }
        };
    }
}
