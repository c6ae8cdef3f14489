package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.tree;

import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.AbstractItemModel;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Represent an abstract TreeItem of the sources tree. Common properties and behaviours for
 * speaker and group items are implemented here.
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
    super(model);
    // Kept as given, so getTreeView returns it even before the item is placed in the tree.
    this.treeView = treeView;
    initialized = false;
  }

  /**
   * Mark the item as initialized. May only be called once.
   *
   * @throws IllegalStateException if the item has already been initialized
   */
  public void initialize() {
    // A second call throws instead of repeating the setup that initialize guards.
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
   * The parent item, if it is a group row of this tree (the root is not).
   */
  private AbstractItem getParentItem() {
    // Null both when there is no parent and when the parent is another kind of TreeItem, such as
    // the root, which ends every climb there.
    return getParent() instanceof AbstractItem parent ? parent : null;
  }

  /**
   * Propagate a delay change up to the parent groups. Each group forwards to its own parent, so
   * the change walks up to the topmost group.
   */
  protected void notifyParentsDelay() {
    // Recursion depth is the number of AbstractItem ancestors; the call is dispatched virtually,
    // so a group's override runs at each level.
    if (getParentItem() != null) {
      getParentItem().notifyParentsDelay();
    }
  }

  /**
   * Propagate a gain change up to the parent groups.
   */
  protected void notifyParentsGain() {
    // Climbs the same way as notifyParentsDelay.
    if (getParentItem() != null) {
      getParentItem().notifyParentsGain();
    }
  }

  /**
   * Propagate a mute change up to the parent groups.
   */
  protected void notifyParentsMute() {
    if (getParentItem() != null) {
      getParentItem().notifyParentsMute();
    }
  }

  /**
   * Propagate a solo change up to the parent groups.
   */
  protected void notifyParentsSolo() {
    if (getParentItem() != null) {
      getParentItem().notifyParentsSolo();
    }
  }

  /**
   * Propagate a hide change up to the parent groups.
   */
  protected void notifyParentsHide() {
    if (getParentItem() != null) {
      getParentItem().notifyParentsHide();
    }
  }

  /**
   * Propagate a polarity change up to the parent groups.
   */
  protected void notifyParentsInverse() {
    if (getParentItem() != null) {
      getParentItem().notifyParentsInverse();
    }
  }

  /**
   * Propagate a meter level or limit change up to the parent groups.
   */
  protected void notifyParentsMeter() {
    if (getParentItem() != null) {
      getParentItem().notifyParentsMeter();
    }
  }

  /**
   * Get the parent TreeView.
   *
   * @return the owner TreeView
   */
  public TreeView<AbstractItemModel> getTreeView() {
    // The tree passed to the constructor, not the one the item currently sits in.
    return treeView;
  }

}
