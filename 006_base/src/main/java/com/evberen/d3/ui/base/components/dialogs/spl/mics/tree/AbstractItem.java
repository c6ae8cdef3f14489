package com.evberen.d3.ui.base.components.dialogs.spl.mics.tree;

import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Represent an abstract TreeItem. Common properties and behaviours for
 * microphone and group items are implemented here.
 *
 */
public abstract class AbstractItem extends TreeItem<AbstractItemModel> {

    /** The owner TreeView */
    private TreeView<AbstractItemModel> treeView;

    /** Flag signalling if the treeItem has been initialized */
    private boolean initialized;

    /**
     * Constructor.
     *
     * @param model the TreeItem model
     * @param treeView the owner TreeView
     */
    public AbstractItem(AbstractItemModel model, TreeView<AbstractItemModel> treeView) {
        // The model becomes the TreeItem value, and subclasses cast it back in getModel().
        super(model);
        this.treeView = treeView;
        initialized = false;
    }

    /**
     * Mark the item as initialized. May only be called once.
     *
     * @throws IllegalStateException if the item has already been initialized
     */
    public void initialize() {
        // Subclasses override initialize() and must call super so that a second call is still
        // rejected.
        if (initialized) {
            throw new IllegalStateException(getClass().getSimpleName() + " item already initialized.");
        }
        initialized = true;
    }

    /**
     * Return true if this item has been initialized with initialize().
     *
     * @return true if initialize() has been called.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Propagate a change of the model property "on" up to the parent groups.
     */
    protected void notifyParentsOn() {
        // Each level forwards to its own parent, so the change walks up to the topmost GroupItem.
        // It stops at the root or at any parent that is not a group.
        if (getParent() instanceof GroupItem) {
            ((GroupItem) getParent()).notifyParentsOn();
        }
    }

    /**
     * Propagate a change of the model property "relative mode" up to the parent groups.
     */
    protected void notifyParentsRelativeMode() {
        if (getParent() instanceof GroupItem) {
            ((GroupItem) getParent()).notifyParentsRelativeMode();
        }
    }

    /**
     * Propagate an SPL change of this item or one of its children items up to the parent groups.
     */
    protected void notifyParentsSpl() {
        if (getParent() instanceof GroupItem) {
            ((GroupItem) getParent()).notifyParentsSpl();
        }
    }

    /**
     * Get the parent TreeView.
     *
     * @return the owner TreeView
     */
    public TreeView<AbstractItemModel> getTreeView() {
        return treeView;
    }

}
