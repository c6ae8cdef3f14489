/*
 * Keeps a JavaFX tree of microphone and group items in order. New items get a free name and go to
 * an index where a node's group children come before its microphone children, and moves use the
 * same index rule. Queries walk a root's children recursively to collect microphones or groups, to
 * find the item holding a given model, or to fold the microphones' on flags into one value.
 * Context menus are built for the clicked object, and their actions call back into the add, move
 * and select methods on the same tree view. The mic counter is shared by addMicrophone and
 * addMicGroup, so numbers and colours keep rising across both.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics;

import com.google.inject.Injector;
import com.evberen.common.ui.components.charts.colours.Colour;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.GroupItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ItemStyleAttributes;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneFactory;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ReceiverPoint;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.GroupItem;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.MicrophoneItem;
import com.evberen.d3.ui.base.soundpressure.SoundPressureUIService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and edits the microphone tree, where groups always come before microphones among any
 * node's children and new names are chosen to avoid existing ones. One instance, so that every
 * new microphone gets its own colour.
 */
@Singleton
public class MicrophonesWidgetService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophonesWidgetService.class);

    /**
     * Passed to every new GroupItem and MicrophoneItem this service builds.
     */
    @Inject
    private Injector injector;

    @Inject
    private SoundPressureUIService splUiService;

    @Inject
    MicrophoneFactory microphoneFactory;

    /**
     * Maps a microphone number, taken from micCount, to that microphone's colour.
     */
    @Inject
    private Colour colour;

    /**
     * Counts microphones added through addMicrophone and addMicGroup; each gets the next number,
     * starting at zero, and that number picks its colour.
     */
    private int micCount;

    /**
     * Creates a group under insertTo with the first free "Mic Group n" name. It is placed after
     * the existing groups and before the first microphone. The inserted item is returned so that
     * callers such as addMicGroup can fill it.
     */
    public GroupItem addGroup(final TreeView<AbstractItemModel> treeView, final TreeItem<AbstractItemModel> insertTo) {
        final GroupItemModel groupItemModel = new GroupItemModel();
        groupItemModel.setName((findUnusedGroupName(treeView)));
        final GroupItem groupItem = new GroupItem(groupItemModel, treeView, injector);
        final int index = findInsertionIndex(groupItem, insertTo);
        LOGGER.debug(String.format("Inserting new Microphone Group %s into %s at %s", groupItem, insertTo, index));
        insertTo.getChildren().add(index, groupItem);
        return groupItem;
    }

    public MicrophoneItem addMicrophone(final TreeView<AbstractItemModel> treeView, final TreeItem<AbstractItemModel> insertTo) {
        final MicrophoneItemModel microphoneItemModel = new MicrophoneItemModel();
        microphoneItemModel.setName((findUnusedMicName(treeView)));
        // Post-increment: the first microphone gets 0 and the counter moves to 1. The counter
        // never goes down, so removing a microphone does not free its number or colour.
        microphoneItemModel.setMicNumber(micCount++);
        final ItemStyleAttributes itemStyleAttributes = new ItemStyleAttributes();
        itemStyleAttributes.setColour(colour.get(Long.valueOf(microphoneItemModel.getMicNumber())));
        microphoneItemModel.setItemStyleAttributes(itemStyleAttributes);
        final MicrophoneItem microphoneItem = new MicrophoneItem(microphoneItemModel, treeView, injector);
        final int index = findInsertionIndex(microphoneItem, insertTo);
        LOGGER.debug(String.format("Inserting new Microphone %s into %s at %s", microphoneItem, insertTo, index));
        insertTo.getChildren().add(index, microphoneItem);
        return microphoneItem;
    }

    /**
     * Returns where item should go among insertTo's children. For example, with children [G1, G2,
     * M1, M2], a new group gets index 2, just before M1, and a new microphone gets index 4, the
     * end. With no microphone children, a group also goes to the end.
     */
    public int findInsertionIndex(final TreeItem<AbstractItemModel> item,
                                             final TreeItem<AbstractItemModel> insertTo) {
        final int insertionIndex;

        if (item instanceof GroupItem) {
            // Only the first microphone child matters: putting a group right before it keeps every
            // group ahead of every microphone.
            final TreeItem<AbstractItemModel> firstMicrophoneItem = insertTo.getChildren().stream().filter((it) -> {return (it instanceof MicrophoneItem);}).findFirst().orElse(null);
            if (firstMicrophoneItem != null) {
                insertionIndex = insertTo.getChildren().indexOf(firstMicrophoneItem);
            }
            else {
                insertionIndex = insertTo.getChildren().size();
            }
        }
        else {
            // Microphones, and any item that is not a GroupItem, always go at the end.
            insertionIndex = insertTo.getChildren().size();
        }
        return insertionIndex;
    }

    /**
     * Builds the menu for whatever was clicked. A null gives an empty menu, and so does any other
     * unmatched type. The tree background offers adding at the root, a microphone model offers
     * removal from its group, and a group model offers adding inside it, removal and delete. Each
     * action works on the selection captured when the menu is built, not when it is clicked.
     */
    public ContextMenu createContextMenu(final Object forObject, final TreeView<AbstractItemModel> treeView) {
        final MicrophonesWidgetFactory factory = new MicrophonesWidgetFactory();
        final ContextMenu contextMenu = new ContextMenu();
        contextMenu.setAutoHide(true);

        if (forObject == null) {
            return contextMenu;
        }
        else if (forObject instanceof TreeView) {
            final MenuItem addGroupMenu = factory.createMenuItem("Add Group");
            addGroupMenu.setOnAction((ae) -> {addGroup(treeView, treeView.getRoot());});
            final MenuItem addMicMenu = factory.createMenuItem("Add Microphone");
            addMicMenu.setOnAction((ae) -> {addMicrophone(treeView, treeView.getRoot());});
            contextMenu.getItems().addAll(addGroupMenu, addMicMenu);
        }
        else if (forObject instanceof MicrophoneItemModel) {
            final List<TreeItem<AbstractItemModel>> selectedMicrophoneItems = getSelectedMicrophonesItems(treeView);
            // The option appears if at least one selected microphone is inside a group. Its action
            // then moves every selected microphone to the root, including any already there.
            if (selectedMicrophoneItems.stream().anyMatch((it) -> {return it.getParent() instanceof GroupItem;})) {
                final MenuItem removeFromGroupMenu = factory.createMenuItem("Remove from Group");
                removeFromGroupMenu.setOnAction((ae) -> {
                    moveItems(selectedMicrophoneItems, treeView.getRoot());
                    // The moved items are selected again afterwards, so the user's selection is
                    // kept across the remove and re-add.
                    selectItems(treeView, selectedMicrophoneItems);
                });
                contextMenu.getItems().add(removeFromGroupMenu);
            }
        }
        else if (forObject instanceof GroupItemModel) {
            final List<TreeItem<AbstractItemModel>> selectedGroupItems = getSelectedGroupItems(treeView);
            final MenuItem addGroupMenu = factory.createMenuItem("Add Group");
            addGroupMenu.setOnAction((ae) -> {
                // The parent is looked up by model when the action runs, so the group's current
                // tree item is used.
                final TreeItem<AbstractItemModel> parentItem = findItem(treeView, (GroupItemModel) forObject);
                addGroup(treeView, parentItem);
            });
            final MenuItem addMicMenu = factory.createMenuItem("Add Microphone");
            addMicMenu.setOnAction((ae) -> {
                final TreeItem<AbstractItemModel> parentItem = findItem(treeView, (GroupItemModel) forObject);
                addMicrophone(treeView, parentItem);
            });
            contextMenu.getItems().addAll(addGroupMenu, addMicMenu);
            if (selectedGroupItems.stream().anyMatch((it) -> {return it.getParent() instanceof GroupItem;})) {
                final MenuItem removeFromGroupMenu = factory.createMenuItem("Remove from Group");
                removeFromGroupMenu.setOnAction((ae) -> {
                    moveItems(selectedGroupItems, treeView.getRoot());
                    selectItems(treeView, selectedGroupItems);
                });
                contextMenu.getItems().add(removeFromGroupMenu);
            }
            contextMenu.getItems().add(new SeparatorMenuItem()); // Separate edit-type actions from delete
            final MenuItem deleteGroupMenu = factory.createMenuItem("Delete");
            deleteGroupMenu.setOnAction((ae) -> {
                for (TreeItem<AbstractItemModel> groupItem : selectedGroupItems) {
                    // The children are moved to the root first, so deleting a group keeps its
                    // microphones and subgroups. moveItems copies the list, so passing the group's
                    // live children list works here.
                    moveItems(groupItem.getChildren(), treeView.getRoot());
                    groupItem.getParent().getChildren().remove(groupItem);
                }
                treeView.getSelectionModel().clearSelection();
            });
            contextMenu.getItems().add(deleteGroupMenu);
        }
        return contextMenu;
    }

    /**
     * Appends item at the end of moveTo, without the group-first ordering that moveItems applies.
     */
    public void moveItem(final TreeItem<AbstractItemModel> item,
                         final TreeItem<AbstractItemModel> moveTo) {
        item.getParent().getChildren().remove(item);
        moveTo.getChildren().add(item);
    }

    /**
     * Detaches all items first, then inserts each one using findInsertionIndex. This way, indices
     * are computed on the target's children after every removal. Each item must have a parent,
     * because removal goes through the parent's children list.
     */
    public void moveItems(final List<TreeItem<AbstractItemModel>> items,
                         final TreeItem<AbstractItemModel> moveTo) {
        ArrayList<TreeItem<AbstractItemModel>> itemList = new ArrayList<>(items); // Copy list to allow moving items out from under it
        for (TreeItem<AbstractItemModel> item : itemList) {
            item.getParent().getChildren().remove(item);
        }
        // Items keep their list order: groups land before the target's first microphone, and
        // microphones go at the end.
        for (TreeItem<AbstractItemModel> item : itemList) {
            final int index = findInsertionIndex(item, moveTo);
            moveTo.getChildren().add(index, item);
        }
    }

    /**
     * Collects the names of all groups at any depth and tries "Mic Group 1", "Mic Group 2" and so
     * on, returning the first one not taken. Gaps are reused: with only "Mic Group 2" in use, the
     * result is "Mic Group 1"; with 1 and 2 in use, it is "Mic Group 3".
     */
    public String findUnusedGroupName(final TreeView<AbstractItemModel> treeView) {
        final List<GroupItem> groupItems = getGroupItems(treeView);
        final List<String> usedNames = groupItems.stream().map(item -> item.getModel().getName()).collect(Collectors.toList());
        int i = 1;
        String name;
        do {
            name = "Mic Group " + i++;
        }
        while (usedNames.contains(name) && i < 1000);
        // The loop stops once i reaches 1000, so if names 1 to 999 are all taken, "Mic Group 999"
        // is returned as it stands.
        return name;

    }

    /**
     * Same search as findUnusedGroupName, over microphones at any depth, with names of the form
     * "(Mic n)", parentheses included.
     */
    public String findUnusedMicName(final TreeView<AbstractItemModel> treeView) {
        final List<MicrophoneItem> microphoneItems = getMicrophoneItems(treeView);
        final List<String> usedNames = microphoneItems.stream().map(item -> item.getModel().getName()).collect(Collectors.toList());
        int i = 1;
        String name;
        do {
            name = "(Mic " + i++ + ")";
        }
        while (usedNames.contains(name) && i < 1000);
        return name;

    }

    /**
     * Recursively searches for the specified AbstractItemModel in the tree and returns the TreeItem containing it.
     * @return TreeItem for the provided model
     */
    public TreeItem<AbstractItemModel> findItem(final TreeView<AbstractItemModel> treeView,
                                                final AbstractItemModel itemModel) {
        return findItem(treeView.getRoot(), itemModel);
    }

    /**
     * Searches depth-first, checking root before its children in order. Values are compared with
     * Objects.equals, so when two models are equal, the first one found wins. Returns null when no
     * item holds the model.
     */
    public TreeItem<AbstractItemModel> findItem(final TreeItem<AbstractItemModel> root,
                                                final AbstractItemModel itemModel) {
        if (Objects.equals(itemModel, root.getValue())) {
            return root;
        }
        for (TreeItem<AbstractItemModel> child : root.getChildren()) {
            TreeItem<AbstractItemModel> childItem = findItem(child, itemModel);
            if (childItem != null) {
                return childItem;
            }
        }
        return null;
    }

    /**
     * Combines the on flag of every microphone under root, at any depth, into one value.
     */
    public Boolean getMicrophoneItemsOnState(final TreeItem<AbstractItemModel> root) {
        return getMicrophoneItemsState(root, (it) -> {return it.getModel().isOn();});
    }

    /**
     * Returns false when there are no microphones or none passes, and true otherwise, so a mix of
     * on and off also gives true. The loop stops as soon as one pass and one fail have been seen,
     * because the result is then fixed.
     */
    private Boolean getMicrophoneItemsState(final TreeItem<AbstractItemModel> root,
                                            final Predicate<MicrophoneItem> predicate) {
        final List<MicrophoneItem> items = getMicrophoneItems(root);
        if (items.isEmpty()) {
            return false;
        }
        boolean allPassed = true;
        boolean nonePassed = true;
        for (MicrophoneItem item : items) {
            final boolean passed = predicate.test(item);
            if (passed) {
                nonePassed = false;
            }
            else {
                allPassed = false;
            }
            if (!nonePassed && !allPassed) {
                break;
            }
        }
        if (allPassed) {
            return true;
        }
        if (nonePassed) {
            return false;
        }
        return true;
    }

    public List<MicrophoneItem> getMicrophoneItems(final TreeView<AbstractItemModel> treeView) {
        return getMicrophoneItems(treeView.getRoot());
    }

    /**
     * Recurses only into groups: a microphone's own children are not searched, and root itself is
     * never included.
     */
    public List<MicrophoneItem> getMicrophoneItems(final TreeItem<AbstractItemModel> root) {
        final List<MicrophoneItem> microphoneItems = new ArrayList<>();
        for (TreeItem<AbstractItemModel> item : root.getChildren()) {
            if (item instanceof MicrophoneItem) {
                microphoneItems.add((MicrophoneItem) item);
            }
            else if (item instanceof GroupItem) {
                microphoneItems.addAll(getMicrophoneItems(item));
            }
        }
        return microphoneItems;
    }

    public List<GroupItem> getGroupItems(final TreeView<AbstractItemModel> treeView) {
        return getGroupItems(treeView.getRoot());
    }

    /**
     * Adds each group before its nested groups, which gives a pre-order list. Microphones, and
     * anything under them, are skipped.
     */
    public List<GroupItem> getGroupItems(final TreeItem<AbstractItemModel> root) {
        final List<GroupItem> groupItems = new ArrayList<>();
        for (TreeItem<AbstractItemModel> item : root.getChildren()) {
            if (item instanceof GroupItem) {
                groupItems.add((GroupItem) item);
                groupItems.addAll(getGroupItems(item));
            }
        }
        return groupItems;
    }

    /**
     * Returns a new list, so later selection changes do not alter it. Selected items that are
     * neither microphones nor groups are dropped.
     */
    public List<TreeItem<AbstractItemModel>> getSelectedItems(final TreeView<AbstractItemModel> treeView) {
        return treeView.getSelectionModel().getSelectedItems().stream().filter((it) -> {
            return it instanceof MicrophoneItem || it instanceof GroupItem;
        }).collect(Collectors.toList());
    }


    public List<TreeItem<AbstractItemModel>> getSelectedMicrophonesItems(final TreeView<AbstractItemModel> treeView) {
        return treeView.getSelectionModel().getSelectedItems().stream().filter((it) -> {
            return it instanceof MicrophoneItem;
        }).collect(Collectors.toList());
    }

    /**
     * Clearing first means that only the given items end up selected.
     */
    public void selectItems(final TreeView<AbstractItemModel> treeView,
                            final List<TreeItem<AbstractItemModel>> items) {
        treeView.getSelectionModel().clearSelection();
        for (TreeItem<AbstractItemModel> item : items) {
            treeView.getSelectionModel().select(item);
        }
    }

    public List<TreeItem<AbstractItemModel>> getSelectedGroupItems(final TreeView<AbstractItemModel> treeView) {
        return treeView.getSelectionModel().getSelectedItems().stream().filter((it) -> {
            return it instanceof GroupItem;
        }).collect(Collectors.toList());
    }

    /**
     * Stores x, y and z on the receiver point through microphoneFactory, then wraps the point in a
     * new microphone with a free name and the next number and colour. Next, it creates a new
     * top-level group, puts the microphone in it, and makes the microphone the only selected item.
     */
    public void addMicGroup(final ReceiverPoint receiverPoint,
                            final Double x,
                            final Double y,
                            final Double z,
                            final TreeView<AbstractItemModel> treeView) {
        microphoneFactory.saveReceiverPoint(receiverPoint, x, y, z);
        LOGGER.debug(String.format("Saved ReceiverPoint %s", receiverPoint));
        final MicrophoneItemModel itemModel = new MicrophoneItemModel(receiverPoint);
        itemModel.setName(findUnusedMicName(treeView));
        itemModel.setMicNumber(micCount++);
        final ItemStyleAttributes itemStyleAttributes = new ItemStyleAttributes();
        itemStyleAttributes.setColour(colour.get(Long.valueOf(itemModel.getMicNumber())));
        itemModel.setItemStyleAttributes(itemStyleAttributes);
        final MicrophoneItem microphoneItem = new MicrophoneItem(itemModel, treeView, injector);
        LOGGER.debug(String.format("Inserting new Microphone Group into %s at %s", treeView, treeView.getRoot()));
        final GroupItem groupItem = addGroup(treeView, treeView.getRoot());
        LOGGER.debug(String.format("Inserting Microphone %s into group %s", microphoneItem.getModel().getName(), groupItem.getModel().getName()));
        // Uses the same index rule as elsewhere, so the microphone goes after all children already
        // in the new group.
        final int index = findInsertionIndex(microphoneItem, groupItem);
        groupItem.getChildren().add(index, microphoneItem);
        treeView.getSelectionModel().clearSelection();
        treeView.getSelectionModel().select(microphoneItem);
        treeView.scrollTo(index);
    }
}
