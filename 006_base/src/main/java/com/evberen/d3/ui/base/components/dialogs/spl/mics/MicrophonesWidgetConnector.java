/*
 * Keeps a JavaFX tree of group and microphone items in step with the sound system's receiver-point
 * groups and receiver points, in both directions. Model structure events create or remove tree
 * items. Changes to the tree's child lists create model entities for items added on the tree side.
 * Name and SPL values flow each way through property listeners. Two maps pair each model entity
 * with its tree item, and item-to-entity lookups scan their values. The notificationsEnabled flag
 * is cleared while one side is being updated, so the echo events that update causes are not
 * applied back.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics;

import com.google.inject.Injector;
import com.evberen.common.ui.components.charts.colours.Colour;
import com.evberen.d3.core.services.LimiterService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.AbstractItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.GroupItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ItemStyleAttributes;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneFactory;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.MicrophoneItemModel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ReceiverPoint;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ReceiverPointGroup;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.GroupItem;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.tree.MicrophoneItem;
import com.evberen.d3.ui.base.model.UIModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.geometry.Point3D;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance listens to the sound system, its input settings, every mapped group and point, the
 * tree root's children and every registered group item's children.
 */
public class MicrophonesWidgetConnector implements TreeStructureChangedListener, PropertyChangedListener, ListChangeListener<TreeItem<AbstractItemModel>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophonesWidgetConnector.class);

    private final SoundSystem soundSystem;
    private final TreeView<AbstractItemModel> treeView;
    private LimiterService limiterService;
    private UIModel uiModel;

    /**
     * Filled by createGroupItem for groups that come from the model and by
     * createReceiverPointGroup for groups built from the tree.
     */
    private final Map<ReceiverPointGroup, GroupItem> groupItemMap;
    /**
     * Filled by createMicrophoneItem for model points and by createReceiverPoint for microphones
     * added on the tree side.
     */
    private final Map<ReceiverPoint, MicrophoneItem> microphoneItemMap;
    /**
     * False only while runIgnoringNotifications runs its task; every handler that checks it
     * returns at once.
     */
    private boolean notificationsEnabled;
    private Colour colour;
    /**
     * Running counter for microphones created from model points; each createMicrophoneItem call
     * takes the next value and nothing here resets it.
     */
    private int micCount;

    private Injector injector;

    /**
     * The tree view must already have a root, because its child list gets a listener here; the
     * services come from the injector.
     */
    public MicrophonesWidgetConnector(SoundSystem soundSystem,
                                      TreeView<AbstractItemModel> treeView,
                                      Injector injector) {
        this.soundSystem = soundSystem;
        this.treeView = treeView;

        this.injector = injector;
        this.limiterService = injector.getInstance(LimiterService.class);
        uiModel = injector.getInstance(UIModel.class);
        colour = injector.getInstance(Colour.class);

        groupItemMap = new HashMap<>();
        microphoneItemMap = new HashMap<>();
        this.notificationsEnabled = true;

        // Listen for items added to the root of the tree
        treeView.getRoot().getChildren().addListener(this);

        soundSystem.addStructureListener(this);
        soundSystem.getInputSettings().addStructureListener(this);

        // Update SPL availability of all microphone items
        uiModel.getIndicators().splAvailableProperty().addListener((ChangeListener) (obs, oldVal, controlsDisabled) -> {
            // Each microphone model receives the indicator's current SPL availability, read from
            // the indicator rather than from the value passed to the listener.
            boolean splAvailable = uiModel.getIndicators().isSplAvailable();
            microphoneItemMap.entrySet().stream()
                    .map(entry -> entry.getValue())
                    .forEach(item -> item.getModel().setSplAvailable(splAvailable));
        });
    }

    /**
     * Removes nothing; the listeners added by the constructor and the create methods stay
     * attached.
     */
    public void dispose() {
    }

    /**
     * Handles only additions to the root's children or to a registered group item's children;
     * removals from the tree are not acted on here.
     */
    @Override
    public void onChanged(ListChangeListener.Change<? extends TreeItem<AbstractItemModel>> change) {
        // Ignore notifications while changes are being applied
        if (!notificationsEnabled)
            return;

        // Each call to next moves to the following sub-change, and every sub-change in the batch
        // is examined.
        while (change.next()) {
            if (change.wasAdded()) {
                for (TreeItem<AbstractItemModel> item : change.getAddedSubList()) {
                    // Groups and microphones already in the maps were registered when they were
                    // created, so only those that arrive from the tree side get their model entity
                    // and listeners here, which avoids adding the same listeners twice.
                    if (item instanceof GroupItem && !groupItemMap.values().contains(item)) {
                        GroupItem groupItem = (GroupItem) item;
                        // A group item built with its children may already be initialized, so
                        // initialize runs only once.
                        if (!groupItem.isInitialized())
                            groupItem.initialize();

                        // Builds model groups for this item and, recursively, for nested group
                        // items, and attaches microphones that already have points.
                        createReceiverPointGroup(groupItem);
                        // Listening on this item's own children makes later additions inside the
                        // group reach onChanged too.
                        registerGroupItemListeners((GroupItem) item);
                    } else if (item instanceof MicrophoneItem && !microphoneItemMap.values().contains(item)) {
                        createReceiverPoint((MicrophoneItem) item);
                    }
                }
            }
        }
    }

    /**
     * Microphones are appended to the end of their parent, while groups go in before the first
     * microphone, so groups stay above microphones. The tree edit runs with notifications off, so
     * onChanged does not build a second model entity for the new item.
     */
    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        LOGGER.debug(String.format("Handling ChildAddedEvent with args %s", args.getEntity()));

        // Ignore notifications while changes are being applied
        if (!notificationsEnabled)
            return;

        if (args.getEntity() instanceof ReceiverPoint) {
            runIgnoringNotifications(() -> {
                ReceiverPoint point = (ReceiverPoint) args.getEntity();
                MicrophoneItem item = createMicrophoneItem(point);

                if (args.getDirectParent() instanceof ReceiverPointGroup) {
                    // The parent group must already have a tree item in groupItemMap.
                    GroupItem parentItem = groupItemMap.get(args.getDirectParent());
                    parentItem.getChildren().add(item);
                } else {
                    treeView.getRoot().getChildren().add(item);
                }
            });
        } else if (args.getEntity() instanceof ReceiverPointGroup) {
            runIgnoringNotifications(() -> {
                ReceiverPointGroup group = (ReceiverPointGroup) args.getEntity();
                GroupItem item = createGroupItem(group);
                if (args.getDirectParent() instanceof ReceiverPointGroup) {
                    GroupItem parentItem = groupItemMap.get(args.getDirectParent());
                    parentItem.getChildren().add(findGroupInsertionIndex(parentItem), item);
                } else {
                    treeView.getRoot().getChildren().add(findGroupInsertionIndex(treeView.getRoot()), item);
                }
            });
        }
    }

    /**
     * Example: children [group, group, mic, mic] give 2, [group, group] gives 2, and an empty list
     * gives 0.
     */
    private int findGroupInsertionIndex(TreeItem<AbstractItemModel> parentItem) {
        List<TreeItem<AbstractItemModel>> items = parentItem.getChildren();

        // Index is either the position of the first microphone, or length
        // of the list
        return IntStream.range(0, items.size())
                .filter(i -> items.get(i) instanceof MicrophoneItem)
                .findFirst()
                .orElse(items.size());
    }

    /**
     * Only entities that have a tree item are removed, because the remove methods check the maps
     * first.
     */
    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        // Ignore notifications while changes are being applied
        if (!notificationsEnabled)
            return;

        if (args.getEntity() instanceof ReceiverPoint) {
            runIgnoringNotifications(() -> {
                ReceiverPoint point = (ReceiverPoint) args.getEntity();
                removeMicrophoneItem(point);
            });
        } else if (args.getEntity() instanceof ReceiverPointGroup) {
            runIgnoringNotifications(() -> {
                ReceiverPointGroup group = (ReceiverPointGroup) args.getEntity();
                removeGroupItem(group);
            });
        }
    }

    /**
     * Does nothing for a point without an item. Otherwise it unregisters from the point, unmaps it
     * and detaches the item, which must have a parent.
     */
    private void removeMicrophoneItem(ReceiverPoint point) {
        if (microphoneItemMap.containsKey(point)) {
            point.removeEntityChangedListener(this);
            MicrophoneItem item = microphoneItemMap.remove(point);
            item.getParent().getChildren().remove(item);
        }
    }

    /**
     * Descendants go first, depth first, so every nested point and group is unmapped and no longer
     * listened to before this group's item leaves the tree.
     */
    private void removeGroupItem(ReceiverPointGroup group) {
        if (groupItemMap.containsKey(group)) {
            for (ReceiverPoint point : group.getReceiverPoints())
                removeMicrophoneItem(point);

            for (ReceiverPointGroup childGroup : group.getReceiverPointGroups())
                removeGroupItem(childGroup);

            group.removeEntityChangedListener(this);
            group.removeStructureListener(this);
            GroupItem item = groupItemMap.remove(group);
            item.getParent().getChildren().remove(item);
        }
    }

    /**
     * Builds the whole subtree for a model group recursively. Child groups are added before
     * microphones, which keeps the groups-above-microphones order.
     */
    private GroupItem createGroupItem(ReceiverPointGroup receiverPointGroup) {
        GroupItemModel groupItemModel = new GroupItemModel();
        GroupItem groupItem = new GroupItem(groupItemModel, treeView, injector);
        // The item is mapped before the update calls, which look it up in groupItemMap and do
        // nothing when it is missing.
        groupItemMap.put(receiverPointGroup, groupItem);

        updateGroupItemName(receiverPointGroup);
        updateGroupItemSpl(receiverPointGroup);

        // Add child groups
        for (ReceiverPointGroup childGroup : receiverPointGroup.getReceiverPointGroups()) {
            GroupItem childGroupItem = createGroupItem(childGroup);
            groupItem.getChildren().add(childGroupItem);
        }

        // Add child microphones
        for (ReceiverPoint child : receiverPointGroup.getReceiverPoints()) {
            MicrophoneItem childSpeakerItem = createMicrophoneItem(child);
            groupItem.getChildren().add(childSpeakerItem);
        }

        groupItem.initialize();

        // After initialize, the SPL of every point anywhere in the subtree is pushed to its item
        // once more.
        List<ReceiverPoint> containedSetups = collectReceiverPoints(Collections.singletonList(receiverPointGroup));
        containedSetups.forEach(setup -> updateMicrophoneItemSpl(setup));

        registerGroupItemListeners(groupItem);
        receiverPointGroup.addEntityChangedListener(this);
        receiverPointGroup.addStructureListener(this);

        return groupItem;
    }

    /**
     * A model name change reaches the item through updateGroupItemName, and this listener then
     * sees equal names and writes nothing back. For example, a model rename to "A" sets the item
     * to "A", the listener compares "A" with "A", and setName is not called.
     */
    private void registerGroupItemListeners(GroupItem groupItem) {
        GroupItemModel groupItemModel = groupItem.getModel();

        groupItem.getChildren().addListener(this);

        groupItemModel.nameProperty().addListener((obs, oldVal, newName) -> {
            ReceiverPointGroup receiverPointGroup = findReceiverPointGroup(groupItem);
            if (!receiverPointGroup.getName().equals(newName))
                receiverPointGroup.setName(newName);
        });

        // SPL edits are written to the model with notifications off, so the model's resulting spl
        // event is not applied back to the tree.
        groupItemModel.totalSplProperty().addListener((ChangeListener<Number>) (obs, oldVal, totalSpl) -> {
            // Ignore notifications while changes are being applied
            if (!notificationsEnabled)
                return;

            runIgnoringNotifications(() -> {
                ReceiverPointGroup receiverPointGroup = findReceiverPointGroup(groupItem);
                if (receiverPointGroup.getTotalSpl().floatValue() != totalSpl.doubleValue())
                    receiverPointGroup.setTotalSpl(totalSpl.floatValue());
            });
        });
    }

    /**
     * Any earlier item for the same point is removed and detached first, so a point never maps to
     * two items. For example, the third microphone created gets number 2 and colour.get(2L).
     */
    private MicrophoneItem createMicrophoneItem(ReceiverPoint point) {
        removeMicrophoneItem(point);
        MicrophoneItemModel itemModel = new MicrophoneItemModel();
        itemModel.setMicNumber(micCount++);

        ItemStyleAttributes itemStyleAttributes = new ItemStyleAttributes();
        itemStyleAttributes.setColour(colour.get(Long.valueOf(itemModel.getMicNumber())));
        itemModel.setItemStyleAttributes(itemStyleAttributes);

        MicrophoneItem microphoneItem = new MicrophoneItem(itemModel, treeView, injector);
        // Mapped before the update calls, for the same reason as in createGroupItem.
        microphoneItemMap.put(point, microphoneItem);

        updateMicrophoneItemName(point);
        updateMicrophoneItemSpl(point);
        microphoneItem.initialize();
        registerMicrophoneItemListeners(microphoneItem);
        point.addEntityChangedListener(this);

        return microphoneItem;
    }

    /**
     * Works like registerGroupItemListeners but for a single point: the name is written back only
     * when it differs, and SPL is written with notifications off.
     */
    private void registerMicrophoneItemListeners(MicrophoneItem item) {
        MicrophoneItemModel itemModel = item.getModel();

        itemModel.nameProperty().addListener((obs, oldVal, newName) -> {
            ReceiverPoint point = findReceiverPoint(item);
            if (!point.getName().equals(newName))
                point.setName(newName);
        });

        itemModel.totalSplProperty().addListener((ChangeListener<Number>) (obs, oldVal, spl) -> {
            // Ignore notifications while changes are being applied
            if (!notificationsEnabled)
                return;

            runIgnoringNotifications(() -> {
                ReceiverPoint point = findReceiverPoint(item);
                if (point.getTotalSpl().floatValue() != spl.doubleValue())
                    point.setTotalSpl(spl.floatValue());
            });
        });
    }

    /**
     * The top group's own item listeners are registered by the caller, while nested group items
     * get theirs here. A child microphone is attached through its existing entry in
     * microphoneItemMap, and an unmapped one yields null from findReceiverPoint.
     */
    private ReceiverPointGroup createReceiverPointGroup(GroupItem groupItem) {
        GroupItemModel groupItemModel = groupItem.getModel();
        ReceiverPointGroup receiverPointGroup = new ReceiverPointGroup(groupItemModel.getName());
        receiverPointGroup.setTotalSpl(groupItemModel.getTotalSpl());
        groupItemMap.put(receiverPointGroup, groupItem);

        for (TreeItem<AbstractItemModel> childItem : groupItem.getChildren()) {
            if (childItem instanceof GroupItem childGroupItem) {
                ReceiverPointGroup childReceiverPointGroup = createReceiverPointGroup(childGroupItem);
                registerGroupItemListeners(childGroupItem);
                receiverPointGroup.addReceiverPointGroup(childReceiverPointGroup);
            } else if (childItem instanceof MicrophoneItem microphoneItem) {
                ReceiverPoint point = findReceiverPoint(microphoneItem);
                receiverPointGroup.addReceiverPoint(point);
            }
        }

        receiverPointGroup.addEntityChangedListener(this);
        receiverPointGroup.addStructureListener(this);

        return receiverPointGroup;
    }

    /**
     * Gives a microphone that arrived from the tree side its receiver point, whose id becomes the
     * microphone's number.
     */
    private void createReceiverPoint(MicrophoneItem microphoneItem) {
        MicrophoneItemModel itemModel = microphoneItem.getModel();
        // The point comes from the injector's factory; its name, venue face and x/y/z position are
        // copied from the item's model.
        ReceiverPoint point = injector.getInstance(MicrophoneFactory.class).createReceiverPoint();
        point.setName(itemModel.getName());
        point.setVenueFace(itemModel.getVenueFace());
        point.setPoint(new Point3D(itemModel.getX(), itemModel.getY(), itemModel.getZ()));
        itemModel.setMicNumber(point.getId());
        microphoneItemMap.put(point, microphoneItem);

        registerMicrophoneItemListeners(microphoneItem);
        point.addEntityChangedListener(this);
    }

    /**
     * Depth first: each group's direct points come before those of its subgroups. For example,
     * group A with point p1 and subgroup B with point p2 gives [p1, p2], and an empty list gives
     * an empty list.
     */
    private List<ReceiverPoint> collectReceiverPoints(List<ReceiverPointGroup> receiverPointGroups) {
        List<ReceiverPoint> points = new ArrayList<>();

        for (ReceiverPointGroup receiverPointGroup : receiverPointGroups) {
            points.addAll(receiverPointGroup.getReceiverPoints());
            points.addAll(collectReceiverPoints(receiverPointGroup.getReceiverPointGroups()));
        }

        return points;
    }

    /**
     * Linear scan over the map comparing values; returns null when the item has no group.
     */
    private ReceiverPointGroup findReceiverPointGroup(GroupItem item) {
        return groupItemMap.entrySet().stream()
                .filter(entry -> entry.getValue().equals(item))
                .map(entry -> entry.getKey())
                .findFirst()
                .orElse(null);
    }

    protected ReceiverPoint findReceiverPoint(MicrophoneItem item) {
        return microphoneItemMap.entrySet().stream()
                .filter(entry -> entry.getValue().equals(item))
                .map(entry -> entry.getKey())
                .findFirst()
                .orElse(null);
    }

    /**
     * Direct key lookup that returns null for an unmapped point.
     */
    protected MicrophoneItem findMicrophoneItem(ReceiverPoint point) {
        return microphoneItemMap.get(point);
    }

    /**
     * Sets the flag back to true when the task returns, rather than to the value it had before.
     */
    private void runIgnoringNotifications(Runnable runnable) {
        notificationsEnabled = false;
        runnable.run();
        notificationsEnabled = true;
    }

    /**
     * Only the "name" and "spl" properties are acted on, and any other property name falls through
     * both switches. The item update is not wrapped in runIgnoringNotifications; the item
     * listeners then find equal values and write nothing back.
     */
    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        // Ignore notifications while changes are being applied
        if (!notificationsEnabled)
            return;

        if (args.getSource() instanceof ReceiverPoint) {
            ReceiverPoint receiverPoint = (ReceiverPoint) args.getSource();
            switch (args.getPropertyName()) {
                case "name" -> updateMicrophoneItemName(receiverPoint);
                case "spl" -> updateMicrophoneItemSpl(receiverPoint);
            }
        } else if (args.getSource() instanceof ReceiverPointGroup) {
            ReceiverPointGroup receiverPointGroup = (ReceiverPointGroup) args.getSource();
            switch (args.getPropertyName()) {
                case "name" -> updateGroupItemName(receiverPointGroup);
                case "spl" -> updateGroupItemSpl(receiverPointGroup);
            }
        }
    }

    /**
     * All four update methods do nothing when the entity has no mapped item, for example after it
     * has been removed.
     */
    private void updateMicrophoneItemName(ReceiverPoint point) {
        MicrophoneItem item = microphoneItemMap.get(point);
        if (item != null)
            item.getModel().setName(point.getName());
    }

    private void updateMicrophoneItemSpl(ReceiverPoint point) {
        MicrophoneItem item = microphoneItemMap.get(point);
        if (item != null)
            item.getModel().setTotalSpl(point.getTotalSpl());
    }

    private void updateGroupItemName(ReceiverPointGroup receiverPointGroup) {
        GroupItem item = groupItemMap.get(receiverPointGroup);
        if (item != null)
            item.getModel().setName(receiverPointGroup.getName());
    }

    private void updateGroupItemSpl(ReceiverPointGroup receiverPointGroup) {
        GroupItem item = groupItemMap.get(receiverPointGroup);
        if (item != null)
            item.getModel().setTotalSpl(receiverPointGroup.getTotalSpl());
    }
}
