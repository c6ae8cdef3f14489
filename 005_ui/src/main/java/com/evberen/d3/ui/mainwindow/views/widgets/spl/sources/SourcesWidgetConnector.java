/*
 * Keeps a JavaFX tree of speaker items in step with the speaker setups of a sound system, in both
 * directions. Structure events add or remove one SpeakerItem per SpeakerSetup, tracked in
 * speakerItemMap. Property events from each setup are copied into its item model, and edits on the
 * item model are written back to the setup. A shared notificationsEnabled flag, switched off by
 * runIgnoringNotifications, stops a change the connector makes itself from echoing back through
 * its own listeners. Listeners on the UI model and the group items model restyle or update the
 * tracked items, and dispose detaches the constructor's listeners and each tracked setup's entity
 * listener.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.ElementalGroup;
import com.evberen.d3.core.services.LimiterService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.model.project.group.D3SpeakerElement;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.input.InputGroup;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.AbstractItemModel;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.SpeakerItemModel;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.tree.SpeakerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One object serves three event sources: changes to the tree root's child list arrive in
 * onChanged, structure events in the handleChild methods, and per-setup property events in
 * handleEntityChangedEvent.
 */
public class SourcesWidgetConnector  implements TreeStructureChangedListener, PropertyChangedListener, ListChangeListener<TreeItem<AbstractItemModel>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourcesWidgetConnector.class);

    private final SoundSystem soundSystem;

    private final TreeView<AbstractItemModel> treeView;
    /**
     * Kept after construction because each new SpeakerItem receives it and updateSpeakerItemSoloed
     * looks up SourcesWidgetService through it on every call.
     */
    private Injector injector;

    private LimiterService limiterService;

    private UIModel uiModel;

    /**
     * Holds exactly one item per tracked setup; entries are added only in createSpeakerItem and
     * removed in removeSpeakerItem and dispose, and lookups rely on SpeakerSetup's equals and
     * hashCode.
     */
    private final Map<SpeakerSetup, SpeakerItem> speakerItemMap;

    /**
     * The listener lambdas are stored in fields so that dispose can remove the very same instances
     * it registered.
     */
    private final ChangeListener<Boolean> splAvailableListener;

    private final ListChangeListener<SpeakerSetup> soloedSetupsListener;

    private final InvalidationListener selectedListListener;

    private final InvalidationListener hoverListListener;

    /**
     * True after construction, false while a runIgnoringNotifications block runs, and false for
     * good after dispose.
     */
    private boolean notificationsEnabled;

    private SourcesWidget sourcesWidget;


    public SourcesWidgetConnector(
            SoundSystem soundSystem,
            TreeView<AbstractItemModel> treeView,
            Injector injector) {
        this.soundSystem = soundSystem;
        this.treeView = treeView;
        this.injector = injector;

        this.limiterService = injector.getInstance(LimiterService.class);
        this.uiModel = injector.getInstance(UIModel.class);

        this.speakerItemMap = new HashMap<>();
        this.notificationsEnabled = true;

        // From here on, adding or removing any top-level tree child triggers onChanged; the tree
        // must already have a root.
        this.treeView.getRoot().getChildren().addListener(this);
        this.soundSystem.addStructureListener(this);
        // Input settings report structure changes separately, so the connector registers on both
        // sources and shares the same handlers.
        this.soundSystem.getInputSettings().addStructureListener(this);

        // Reads the indicator afresh instead of using newValue and applies the result to every
        // tracked item, so solo is disabled on all items while SPL is unavailable.
        this.splAvailableListener = ((observableValue, oldValue, newValue) -> {
            boolean soloDisabled = !uiModel.getIndicators().isSplAvailable();
            speakerItemMap.entrySet().stream().map(Map.Entry::getValue).forEach(item -> item.getModel().setSoloDisabled(soloDisabled));
        });
        uiModel.getIndicators().splAvailableProperty().addListener(splAvailableListener);

        // Changes made by the connector itself are skipped; each added or removed setup is
        // refreshed by asking the solo service, rather than inferring the state from whether the
        // setup was added or removed.
        this.soloedSetupsListener = change -> {
            if (!notificationsEnabled) return;
            // Setting solo on an item model runs with notifications off, so listeners reached by
            // that change do not write back to the model.
            runIgnoringNotifications(() -> {
                while (change.next()) {
                    if (change.wasAdded()) {
                        for (SpeakerSetup setup : change.getAddedSubList()) {
                            updateSpeakerItemSoloed(setup);
                            LOGGER.trace(String.format("Received notification of solo: setup=%s", setup));
                        }
                    }
                    if (change.wasRemoved()) {
                        for (SpeakerSetup setup : change.getRemoved()) {
                            updateSpeakerItemSoloed(setup);
                            LOGGER.trace(String.format("Received notification of unsolo: setup=%s", setup));
                        }
                    }
                }
            });
        };
        uiModel.getSoloedSetups().addListener(soloedSetupsListener);

        // Registered on both the selected-groups list and the highlight flag, so either change
        // recomputes groupselect on every item: on only when highlighting is enabled and the
        // item's setup is in a selected group.
        this.selectedListListener = (e) ->  runIgnoringNotifications(() ->
        {
            List<SpeakerSetup> selectedList = getGroupSelectedSpeakerSetups(soundSystem.getGroupItemsModel().getSelectedGroups());

            speakerItemMap.keySet().forEach(key -> {
                SpeakerItem item = speakerItemMap.get(key);

                item.getGraphic().pseudoClassStateChanged(PseudoClass.getPseudoClass("groupselect"),
                        soundSystem.getGroupItemsModel().highlightSelectedGroups.get() && selectedList.contains(item.getModel().getSetup()));
            });
        });
        soundSystem.getGroupItemsModel().getSelectedGroups().addListener(selectedListListener);
        soundSystem.getGroupItemsModel().highlightSelectedGroups.addListener(selectedListListener);

        this.hoverListListener = (e) -> runIgnoringNotifications(() ->
        {
            List<SpeakerSetup> hoverList = getGroupSelectedSpeakerSetups(soundSystem.getGroupItemsModel().hoverGroups);

            speakerItemMap.keySet().forEach(key -> {
                SpeakerItem item = speakerItemMap.get(key);
                // A fresh wrapper is built for every tracked setup on every hover change so that
                // each flat speaker of that setup is highlighted or cleared along with the tree
                // row.
                SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(key);

                if(hoverList.contains(item.getModel().getSetup()))
                {
                    item.getGraphic().pseudoClassStateChanged(PseudoClass.getPseudoClass("grouphover"), true);
                    wrapper.getSpeakerFlatList().forEach(as -> as.invokeHighlighted(true));
                }
                else
                {
                    item.getGraphic().pseudoClassStateChanged(PseudoClass.getPseudoClass("grouphover"), false);
                    wrapper.getSpeakerFlatList().forEach(as -> as.invokeHighlighted(false));
                }

            });
        });
        soundSystem.getGroupItemsModel().hoverGroups.addListener(hoverListListener);
    }

    /**
     * Flattens groups to setups: input groups give their setup list directly, elemental groups map
     * each element to its setup, and output groups expand every elemental group they contain.
     * Other group types add nothing; empty input yields an empty list. Example: input group [A, B]
     * plus an elemental group over B and C gives [A, B, C].
     */
    private List<SpeakerSetup> getGroupSelectedSpeakerSetups(List<BaseGroup> groups)
    {
        List<SpeakerSetup> list = new ArrayList<>();

        for (BaseGroup group: groups)
        {
            if(group instanceof D3InputGroup ig)
            {
                list.addAll(ig.getSpeakerSetupList());
            }
            else if(group instanceof D3ElementalGroup eg)
            {
                // The cast assumes every speaker element is a D3SpeakerElement; any other element
                // type would throw ClassCastException here.
                list.addAll(eg.getSpeakerElements().stream().map(e -> ((D3SpeakerElement)e).getSpeakerSetup()).toList());
            }
            else if(group instanceof D3OutputGroup og)
            {
                for (ElementalGroup eg : og.getElementalGroups())
                {
                    list.addAll(eg.getSpeakerElements().stream().map(e -> ((D3SpeakerElement)e).getSpeakerSetup()).toList());
                }
            }
        }
        // Duplicates are dropped by equals while the first-seen order is kept, and the returned
        // list is unmodifiable.
        return list.stream().distinct().toList();
    }

    public void dispose() {
        // Switched off first and never restored, so no listener reacts during teardown or to
        // events that arrive afterwards.
        notificationsEnabled = false;

        speakerItemMap.forEach((setup, speakerItem) -> {
            setup.removeEntityChangedListener(this);
            speakerItem.dispose();
        });
        // Cleared after the loop because removing entries inside forEach would throw
        // ConcurrentModificationException.
        speakerItemMap.clear();
        treeView.getRoot().getChildren().removeListener(this);
        soundSystem.removeStructureListener(this);
        soundSystem.getInputSettings().removeStructureListener(this);
        uiModel.getIndicators().splAvailableProperty().removeListener(splAvailableListener);
        uiModel.getSoloedSetups().removeListener(soloedSetupsListener);
        soundSystem.getGroupItemsModel().getSelectedGroups().removeListener(selectedListListener);
        soundSystem.getGroupItemsModel().highlightSelectedGroups.removeListener(selectedListListener);
        soundSystem.getGroupItemsModel().hoverGroups.removeListener(hoverListListener);
    }

    /**
     * Fires for any add or remove on the root's children; additions made by handleChildAddedEvent
     * run with notifications off and so are ignored here.
     */
    @Override
    public void onChanged(Change<? extends TreeItem<AbstractItemModel>> change) {
        if (!notificationsEnabled) {
            return;
        }

        while (change.next()) {
            if (change.wasRemoved() || change.wasAdded()) {
                // Each sub-change that adds or removes runs the sync, and the sync removes every
                // input group from the input settings.
                runIgnoringNotifications(this::syncTreeView2Model);
            }
        }
    }

    /**
     * Only SpeakerSetup entities are handled; the new item is appended to the root with
     * notifications off so that onChanged does not treat it as a user edit.
     */
    public void handleChildAddedEvent(StructureChangedArgs<?> args) {
        if (!notificationsEnabled) {
            return;
        }
        if (args.getEntity() instanceof SpeakerSetup) {
            runIgnoringNotifications(() -> {
                final SpeakerSetup setup = (SpeakerSetup) args.getEntity();
                final SpeakerItem item = createSpeakerItem(setup);
                treeView.getRoot().getChildren().add(item);
            });
        }
    }

    /**
     * Other entity types are ignored; removal runs with notifications off so the tree change does
     * not reach onChanged.
     */
    public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
        if (!notificationsEnabled) {
            return;
        }
        if (args.getEntity() instanceof SpeakerSetup) {
            runIgnoringNotifications(() -> {
                final SpeakerSetup setup = (SpeakerSetup) args.getEntity();

                removeSpeakerItem(setup);
            });
        }
    }

    /**
     * Removes the speaker item for the given setup from the tree view and its
     * model map.
     *
     * @param setup The setup for which the item should be removed.
     */
    private void removeSpeakerItem(SpeakerSetup setup) {
        // An untracked setup skips the tree work but still goes on to the filter-EQ check below.
        if (speakerItemMap.containsKey(setup)) {
            // Detached before the item is disposed so that later property events for this setup no
            // longer reach the connector.
            setup.removeEntityChangedListener(this);

            final SpeakerItem speakerItem = speakerItemMap.remove(setup);
            speakerItem.dispose();
            // Removes the item from whatever parent holds it, which assumes the item is still
            // attached to a tree node.
            speakerItem.getParent().getChildren().remove(speakerItem);
        }
        // Compared by identity; a removed setup no longer stays the filter-EQ target even if no
        // item was tracked for it.
        if(uiModel.filterEqTargetProperty().get() == setup) {
            uiModel.filterEqTargetProperty().set(null);
        }
    }

    /**
     * {@code TreeView} event handler
     */
    private void syncTreeView2Model() {
        // Every input group is removed; iterating over a copy keeps the loop valid if
        // removeInputGroup alters the live list.
        final List<InputGroup> modelGroups = soundSystem.getInputSettings().getInputGroups();
        for (InputGroup modelGroup : new ArrayList<>(modelGroups)) {
            soundSystem.getInputSettings().removeInputGroup(modelGroup);
        }
    }

    // Controller helpers
    // ---------------------------------------------------------------------------
    /**
     * Creates a new {@link SpeakerItem} for the specified setup, including all
     * necessary event handlers.
     *
     * @param setup The speaker setup to invoke the new item with.
     */
    private SpeakerItem createSpeakerItem(SpeakerSetup setup) {
        // Remove any existing item for this setup to prevent duplicates.
        removeSpeakerItem(setup);

        final SpeakerItemModel itemModel = new SpeakerItemModel(setup);
        final SpeakerItem speakerItem = new SpeakerItem(sourcesWidget, soundSystem, itemModel, treeView, injector);

        // Stored before the update calls because each update method looks the item up in the map
        // and does nothing when it is absent.
        speakerItemMap.put(setup, speakerItem);
        updateSpeakerItemName(setup);
        updateSpeakerItemTotalGain(setup);
        updateSpeakerItemTotalDelay(setup);
        updateSpeakerItemInverted(setup);
        updateSpeakerItemHidden(setup);
        updateSpeakerItemMuted(setup);
        updateSpeakerItemSoloed(setup);
        updateSpeakerItemSoloDisabled(setup);

        // Initialised only after its model holds the setup's current values.
        speakerItem.initialize();

        // Write-back listeners are added after the initial values are set, so populating the model
        // does not write them back to the setup.
        registerSpeakerItemListeners(speakerItem);

        // Registered last, so property events only start reaching this item once it is fully
        // built.
        setup.addEntityChangedListener(this);

        return speakerItem;
    }

    /**
     * Registers event handlers for the provided speaker item.
     *
     * @param speakerItem The speaker item to register the handlers for.
     */
    private void registerSpeakerItemListeners(SpeakerItem speakerItem) {
        // Each listener looks the setup up again instead of capturing it, so once the item leaves
        // the map the lookup returns null and nothing is written.
        final SpeakerItemModel itemModel = speakerItem.getModel();
        // Unlike the other three listeners, the name listener is not gated by
        // notificationsEnabled; the equality check stops the loop when the model name came from
        // the setup itself, for example "L1" set from a setup already named "L1".
        itemModel
                .nameProperty()
                .addListener((observable, oldValue, newName) -> {
                    final SpeakerSetup setup = findSpeakerSetup(speakerItem);
                    if (setup == null) {
                        return;
                    }
                    if (!setup.getName().equals(newName)) {
                        setup.setName(newName);
                    }
                });
        itemModel
                .invertedProperty()
                .addListener((observable, oldValue, inverted) -> {
                    if (!notificationsEnabled) {
                        return;
                    }
                    runIgnoringNotifications(() -> {
                        final SpeakerSetup setup = findSpeakerSetup(speakerItem);
                        if (setup == null) {
                            return;
                        }
                        // Writing only on a difference avoids a redundant setter call and the
                        // property event it would raise.
                        if (setup.isInputInverted() != inverted) {
                            setup.setInputInverted(inverted);
                        }
                    });
                });
        itemModel
                .totalGainProperty()
                .addListener((observable, oldValue, totalGain) -> {
                    if (!notificationsEnabled) {
                        return;
                    }
                    runIgnoringNotifications(() -> {
                        final SpeakerSetup setup = findSpeakerSetup(speakerItem);
                        if (setup == null) {
                            return;
                        }
                        // Exact double comparison; the meter is refreshed afterwards even when the
                        // gain was already equal.
                        if (setup.getInputGain() != totalGain.doubleValue()) {
                            setup.setInputGain(totalGain.doubleValue());
                        }
                        updateSpeakerItemMeter(setup);
                    });
                });
        itemModel
                .totalDelayProperty()
                .addListener((observable, oldValue, totalDelay) -> {
                    if (!notificationsEnabled) {
                        return;
                    }
                    runIgnoringNotifications(() -> {
                        final SpeakerSetup setup = findSpeakerSetup(speakerItem);
                        if (setup == null) {
                            return;
                        }
                        if (setup.getInputDelay() != totalDelay.doubleValue()) {
                            setup.setInputDelay(totalDelay.doubleValue());
                        }
                    });
                });
    }

    /**
     * Linear scan over the map comparing items with equals; returns null when the item is not
     * tracked.
     */
    protected SpeakerSetup findSpeakerSetup(SpeakerItem item) {
        return speakerItemMap
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().equals(item))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns null for a setup with no tracked item.
     */
    protected SpeakerItem findSpeakerItem(SpeakerSetup setup) {
        return speakerItemMap.get(setup);
    }

    /**
     * Conditionally turns off listeners so that they will not respond to model
     * changes they themselves triggered.
     *
     * <p>Note that to work correctly, the method in question must always be called
     * from the JFX application thread.</p>
     *
     * @param runnable The method being invoked that would normally cause listeners
     * to execute.
     */
    private void runIgnoringNotifications(Runnable runnable) {
        // Restoring the previous value instead of true keeps nested calls correct. Example: outer
        // call saves true and sets false, inner call saves false, restores false; only the outer
        // call restores true. After dispose the saved value is false, so it stays false.
        final boolean previous = notificationsEnabled;
        notificationsEnabled = false;
        // The finally block restores the flag even if the runnable throws, so notifications are
        // not left disabled.
        try {
            runnable.run();
        } finally {
            notificationsEnabled = previous;
        }
    }

    /**
     * Dispatches on the property name string; sources other than SpeakerSetup and unlisted names
     * such as unknown properties are ignored.
     */
    @Override
    public void handleEntityChangedEvent(PropertyChangedArgs args) {
        if (!notificationsEnabled) {
            return;
        }
        LOGGER.trace(String.format("Received notification of change to property %s on %s", args.getPropertyName(), args.getSource()));
        if (args.getSource() instanceof SpeakerSetup) {
            final SpeakerSetup speakerSetup = (SpeakerSetup) args.getSource();
            switch (args.getPropertyName()) {
                case "name":
                    updateSpeakerItemName(speakerSetup);
                    break;
                case "libraryId":
                    updateSpeakerItemTypeName(speakerSetup);
                    break;
                case "disabled":
                    updateSpeakerItemHidden(speakerSetup);
                    break;
                case "muted":
                    updateSpeakerItemMuted(speakerSetup);
                    break;
                case "inputGain":
                    updateSpeakerItemTotalGain(speakerSetup);
                    break;
                case "inputDelay":
                    updateSpeakerItemTotalDelay(speakerSetup);
                    break;
                case "inputInverted":
                    updateSpeakerItemInverted(speakerSetup);
                    break;
                case "headroom":
                    updateSpeakerItemMeter(speakerSetup);
                    break;
                // Initialisation refreshes delay, gain and meter together, since all three depend
                // on the setup's initialised values.
                case "initialised":
                    updateSpeakerItemTotalDelay(speakerSetup);
                    updateSpeakerItemTotalGain(speakerSetup);
                    updateSpeakerItemMeter(speakerSetup);
                    break;

            }
        }
    }

    /**
     * Updates a speaker item in line with changes in the corresponding entity.
     *
     * @param speakerSetup The speaker setup that provides the new information.
     */
    private void updateSpeakerItemName(SpeakerSetup speakerSetup) {
        // Each update method below returns silently when the setup has no tracked item.
        final SpeakerItem item = speakerItemMap.get(speakerSetup);
        if (item != null) {
            item.getModel().setName(speakerSetup.getName());
        }
    }

    private void updateSpeakerItemTypeName(SpeakerSetup speakerSetup) {
        final SpeakerItem item = speakerItemMap.get(speakerSetup);
        if (item != null) {
            item.getModel().setTypeName(speakerSetup.getLibraryId());
        }
    }

    private void updateSpeakerItemTotalGain(SpeakerSetup speakerSetup) {
        final SpeakerItem item = speakerItemMap.get(speakerSetup);
        if (item != null) {
            // Gain and delay go through the item's reset methods rather than a model setter.
            item.resetTotalGain(speakerSetup.getInputGain());
        }
    }

    private void updateSpeakerItemTotalDelay(SpeakerSetup speakerSetup) {
        final SpeakerItem item = speakerItemMap.get(speakerSetup);
        if (item != null) {
            item.resetTotalDelay(speakerSetup.getInputDelay());
        }
    }

    private void updateSpeakerItemInverted(SpeakerSetup speakerSetup) {
        final SpeakerItem item = speakerItemMap.get(speakerSetup);
        if (item != null) {
            item.getModel().setInverted(speakerSetup.isInputInverted());
        }
    }

    private void updateSpeakerItemHidden(SpeakerSetup speakerSetup) {
        final SpeakerItem item = speakerItemMap.get(speakerSetup);
        if (item != null) {
            item.getModel().setHidden(speakerSetup.isDisabled());
        }
    }

    private void updateSpeakerItemMuted(SpeakerSetup speakerSetup) {
        final SpeakerItem item = speakerItemMap.get(speakerSetup);
        if (item != null) {
            item.getModel().setMuted(speakerSetup.isMuted());
        }
    }

    private void updateSpeakerItemSoloed(SpeakerSetup speakerSetup) {
        // The service is fetched from the injector on each call; the solo state comes from it, not
        // from the change that triggered the update.
        SourcesWidgetService service = injector.getInstance(SourcesWidgetService.class);
        boolean solo =  service.isSoloed(speakerSetup);

        SpeakerItem itemToSolo = speakerItemMap.get(speakerSetup);
        if (itemToSolo != null) {
            itemToSolo.getModel().setSolo(solo);
        }
    }

    private void updateSpeakerItemSoloDisabled(SpeakerSetup speakerSetup)
    {
        final SpeakerItem item = speakerItemMap.get(speakerSetup);
        if (item != null) {
            // Same rule as the SPL availability listener, applied to one item when it is created.
            boolean soloDisabled = !uiModel.getIndicators().isSplAvailable();
            item.getModel().setSoloDisabled(soloDisabled);
        }
    }

    protected void updateSpeakerItemMeter(SpeakerSetup speakerSetup) {
        // The meter updates only for a non-null setup that reports TF ready and only when a
        // headroom value is present.
        if (speakerSetup != null && speakerSetup.isTFReady()) {
            Optional<Double> result = limiterService.getSpeakerSetupHeadroom(speakerSetup);
            if (result.isPresent()) {
                SpeakerItem item = speakerItemMap.get(speakerSetup);
                if (item != null) {
                    SpeakerItemModel itemModel = (SpeakerItemModel) item.getValue();
                    // The level is the negated headroom, so a headroom of 3.0 shows as -3.0;
                    // runLater defers the model update to the JavaFX application thread.
                    Platform.runLater(() -> itemModel.setMeterLevel(-result.get()));
                }
            }
        }
    }

}
