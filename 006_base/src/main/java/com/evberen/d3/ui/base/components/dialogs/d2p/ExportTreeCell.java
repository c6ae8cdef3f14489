/*
 * Renders each row of the export tree as a checkbox, a name label and an optional detail label
 * that joins the node's detail with its disabled reason in parentheses. For an enabled node backed
 * by a CheckBoxTreeItem, the cell's one checkbox is bound both ways to that item's selected and
 * indeterminate properties. Because cells are reused for different items, updateItem first removes
 * the previous bindings through unbind and only then builds the new row.
 */
package com.evberen.d3.ui.base.components.dialogs.d2p;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class ExportTreeCell extends TreeCell<ExportTreeNode> {

    /**
     * The same checkbox serves every item this cell shows over time; only its bindings change.
     */
    private final CheckBox checkBox = new CheckBox();

    /**
     * Properties of the tree item currently bound to the checkbox, kept so unbind can detach them;
     * null when nothing is bound.
     */
    private BooleanProperty boundSelected;
    private BooleanProperty boundIndeterminate;

    public ExportTreeCell() {
        super();
        getStyleClass().add("check-box-tree-cell");
        checkBox.setAllowIndeterminate(false);
        setAlignment(Pos.CENTER_LEFT);
        setContentDisplay(ContentDisplay.LEFT);
        setGraphic(null);
    }

    @Override
    public void updateItem(ExportTreeNode item, boolean empty) {
        super.updateItem(item, empty);
        // Must come first: otherwise the reused checkbox stays bound to the previous item, and
        // toggling it would also change that item.
        unbind();

        if (empty || item == null) {
            setGraphic(null);
            setText(null);
            return;
        }
        HBox hbox = new HBox(7);
        hbox.setAlignment(Pos.CENTER_LEFT);
        // Only snapshot rows get the greyed label style; a disabled array header keeps the enabled
        // style but still shows its reason.
        final boolean markDisabled = item.isDisabled() && item.isSnapshot();
        Label nameLabel = new Label(item.getName());
        nameLabel.getStyleClass().add(markDisabled ? "disabled-item-label" : "enabled-item-label");
        hbox.getChildren().addAll(checkBox, nameLabel);

        // Append any secondary information (e.g. speaker array type) and the disabled reason.
        String detail = item.getDetail();
        if (item.isDisabled()) {
            final String reason = "(" + item.getDisabledReason() + ")";
            // For example, detail "Type" with reason "X" gives "Type (X)"; a snapshot node has a
            // null detail, so it shows just "(X)".
            detail = (detail == null) ? reason : detail + " " + reason;
        }
        if (detail != null) {
            Label detailLabel = new Label(detail);
            detailLabel.getStyleClass().add("dev-type-label");
            detailLabel.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(detailLabel, Priority.ALWAYS);
            hbox.getChildren().add(detailLabel);
        }
        // A greyed-out item has no selection state of its own.
        checkBox.setDisable(item.isDisabled());

        final TreeItem<ExportTreeNode> treeItem = getTreeItem();
        // Disabled nodes stay unbound, so clearing the checkbox in the else branch writes to no
        // tree item.
        if (!item.isDisabled() && treeItem instanceof CheckBoxTreeItem<ExportTreeNode>) {
            CheckBoxTreeItem<ExportTreeNode> checkBoxTreeItem = (CheckBoxTreeItem<ExportTreeNode>) treeItem;
            boundSelected = checkBoxTreeItem.selectedProperty();
            boundIndeterminate = checkBoxTreeItem.indeterminateProperty();
            checkBox.selectedProperty().bindBidirectional(boundSelected);
            checkBox.indeterminateProperty().bindBidirectional(boundIndeterminate);
        } else {
            // Ensure disabled checkboxes are not selected.
            checkBox.setSelected(false);
            checkBox.setIndeterminate(false);
        }

        setGraphic(hbox);
        setText(null);
    }

    /**
     * Does nothing for a property that is not bound, so it can run on a fresh cell.
     */
    private void unbind() {
        if (boundSelected != null) {
            checkBox.selectedProperty().unbindBidirectional(boundSelected);
            boundSelected = null;
        }
        if (boundIndeterminate != null) {
            checkBox.indeterminateProperty().unbindBidirectional(boundIndeterminate);
            boundIndeterminate = null;
        }
    }
}
