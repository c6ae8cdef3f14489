package com.evberen.d3.ui.base.components.dialogs.sketchup;

import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.ui.base.components.base.treeview.TreeItemProvider;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;

/**
 * Implements a {@link TreeItemProvider} which displays Groups and Faces of the venue structure as a tree with
 * {@link CheckBoxTreeItem}s for visibility toggling.
 */
public class VisibilityTreeItemProvider implements TreeItemProvider<AbstractVenueEntity> {

    @Override
    public TreeItem<AbstractVenueEntity> createTreeItem(AbstractVenueEntity venueEntity) {
        // A group's box is checked only if every direct child face is visible; nested groups do
        // not count, and a group with no faces is checked.
        if (venueEntity instanceof Group group) {
            CheckBoxTreeItem<AbstractVenueEntity> item = new CheckBoxTreeItem<>(venueEntity);
            // Calculate if ALL faces are visible to determine checkbox value
            boolean selected = true;
            for (AbstractVenueEntity e : group.getChildren()) {
                // We create checkboxes only for Faces, lets ignore Groups nested within
                if (e instanceof Face face && !face.isVisible()) {
                    selected = false;
                    break;
                }
            }
            item.setSelected(selected);
            return item;
        } else if (venueEntity instanceof Face face) {
            CheckBoxTreeItem<AbstractVenueEntity> item = new CheckBoxTreeItem<>(face);
            // Set it corresponding to the visibility and add the listener to turn on/off visibility
            item.setSelected(face.isVisible());
            item.selectedProperty()
                    .addListener((ChangeListener<Boolean>) (obs, oldSelection, newSelection) -> face.setVisible(newSelection));
            return item;
        }
        // Entities that are neither Group nor Face get no tree item.
        return null;
    }

    @Override
    public void updateItem(AbstractVenueEntity entity, TreeItem<AbstractVenueEntity> item) {
        // Assumes the item was created by createTreeItem, which always builds a CheckBoxTreeItem.
        @SuppressWarnings("unchecked")
        CheckBoxTreeItem<AbstractVenueEntity> checkboxItem = (CheckBoxTreeItem<AbstractVenueEntity>) item;
        // Only faces are resynced; a group's checkbox keeps the value set when it was created.
        if (entity instanceof Face face) {
            checkboxItem.setSelected(face.isVisible());
        }
    }
}
