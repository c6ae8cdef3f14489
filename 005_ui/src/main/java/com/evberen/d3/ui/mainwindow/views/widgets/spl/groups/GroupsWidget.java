/*
 * Builds a side panel that shows a sound system's favourite groups and, below them, an editing
 * item for each currently selected group. initControls builds a toolbar, a favourites area and a
 * label counting selected groups that are not favourites. The toolbar has a manage button, a combo
 * for adding non-empty groups as favourites, and select-all and deselect buttons. attach installs
 * a listener on the project's selected groups that rebuilds the editor list from cached nodes, and
 * detach removes that same listener. The toolbar, favourites and selection buttons all work on the
 * group model taken from soundSystemService, while the editor list uses the model of the attached
 * project's sound system.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.groups;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.common.ui.utils.ListenerUtils;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.group.D3OutputGroup;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.ui.base.actions.groups.CloseGroupsAction;
import com.evberen.d3.ui.base.actions.groups.ManageGroupsAction;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.group.FavouriteFlowPane;
import com.evberen.d3.ui.mainwindow.views.group.layout.Utils;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

public class GroupsWidget extends AbstractMigPaneWidget {
    @Inject
    protected SoundSystemService soundSystemService;

    @Inject
    protected Injector injector;

    @Inject
    protected ControlsFactoryUIService controlsFactory;

    @Inject
    private GroupsLayoutDialog groupsLayoutDialog;

    /**
     * Rebuilt on every selection change: a leading separator, then one node per selected group,
     * with the shared edit item inserted at index 1 when two or more groups are selected.
     */
    private VBox groups = new VBox();
    /**
     * Kept in a field so detach removes the exact instance that attach registered.
     */
    private ListChangeListener<BaseGroup> selectedListListener;
    // Held in a field so the weak listener registered on the loaded favourites stays reachable
    private ListChangeListener<BaseGroup> loadedFavouriteGroupsListener;

    @Inject
    private ControlsFactoryUIService uiControlsFactory;

    @Inject
    private UIModel uiModel;

    /**
     * Fields because the toolbar places them in its right-hand box while initControls sets their
     * graphics and actions, so the toolbar can be built before the buttons are configured.
     */
    Button selectAllButton = new Button("");
    Button clearSelectionButton = new Button("");

    /**
     * Weak keys let an editor node be collected once its group is otherwise unreachable; the
     * rebuild also prunes groups that left the model.
     */
    private WeakHashMap<BaseGroup, Node> groupItemMap = new WeakHashMap<>();

    /**
     * Lays out the manage button on the left, the add-favourite combo in the centre and the select
     * and deselect buttons on the right.
     */
    private class GroupFavouritesToolBar extends BorderPane {
        public GroupFavouritesToolBar(GroupItemsModel groupsItemModel) {
            Button manageButton = new Button();
            actionsRegistry.bindAction(manageButton, ManageGroupsAction.class);
            manageButton.setMinWidth(100);
            manageButton.setMaxWidth(100);
            manageButton.setOnAction(e -> groupsLayoutDialog.createDialog(getScene(), soundSystemService));

            final ComboBox<BaseGroup> actionsCombo = new ComboBox<>();
            // Binding both min and max height to the combo's height keeps the manage button
            // exactly as tall as the combo.
            manageButton.maxHeightProperty().bind(actionsCombo.heightProperty());
            manageButton.minHeightProperty().bind(actionsCombo.heightProperty());
            actionsCombo.setMinWidth(100);
            actionsCombo.setPromptText("Add Favourite");

            HBox hbox = new HBox(selectAllButton, clearSelectionButton);
            hbox.setSpacing(2);

            setLeft(manageButton);
            setCenter(actionsCombo);
            setRight(hbox);

            // The combo is disabled whenever it has no candidate groups to offer.
            actionsCombo.disableProperty().bind(Bindings.isEmpty(actionsCombo.getItems()));

            // On any change to the favourites, marks the project dirty and refills the combo. For
            // example, with groups A, B and C, B empty and A a favourite, only C is offered. The
            // refill is deferred with runLater so the combo's items are not cleared while the
            // selection change that added the favourite is still being handled.
            final InvalidationListener favouriteListListener = e -> {
                uiModel.getIndicators().setProjectDirty(true);

                Platform.runLater(() -> {
                    actionsCombo.getItems().clear();

                    // Copies the model's list so the loop does not iterate the live list.
                    List<BaseGroup> allGroups = new ArrayList<>(groupsItemModel.getAllGroups());
                    allGroups.forEach(baseGroup -> {
                        if (!baseGroup.isEmpty() && !groupsItemModel.getFavouriteGroups().contains(baseGroup)) {
                            actionsCombo.getItems().add(baseGroup);
                        }
                    });
                });
            };
            ListenerUtils.addInvalidationListener(sceneProperty(), groupsItemModel.getFavouriteGroups(), favouriteListListener, false);

            // Renders each group by its name and clears both text and graphic for empty cells, so
            // recycled cells show nothing stale.
            Callback<ListView<BaseGroup>, ListCell<BaseGroup>> cellFactory =
                    new Callback<ListView<BaseGroup>, ListCell<BaseGroup>>() {
                        @Override
                        public ListCell<BaseGroup> call(ListView<BaseGroup> l) {
                            return new ListCell<BaseGroup>() {
                                @Override
                                protected void updateItem(BaseGroup item, boolean empty) {
                                    super.updateItem(item, empty);
                                    if (item == null || empty) {
                                        setText(null);
                                        setGraphic(null);
                                    } else {
                                        setText(item.getGroupName().get());
                                    }
                                }
                            };
                        }
                    };

            // The factory ignores its ListView argument, so passing null is enough to make the
            // closed combo show the same name text.
            actionsCombo.setButtonCell(cellFactory.call(null));
            actionsCombo.setCellFactory(cellFactory);

            // Picking a group adds it to the favourites, and the contains check prevents
            // duplicates. That change fires the favourites listener, which removes the group from
            // the combo's items.
            actionsCombo.getSelectionModel().selectedItemProperty().addListener(e -> {
                BaseGroup item = actionsCombo.getSelectionModel().getSelectedItem();
                if (item != null && !groupsItemModel.getFavouriteGroups().contains(item)) {
                    groupsItemModel.getFavouriteGroups().add(item);
                }
            });

            // Copies each group added to the loaded list into the favourites. Setting dirty to
            // false after each add overrides the dirty flag that the favourites listener sets, so
            // loading favourites does not leave the project marked as modified. No duplicate check
            // is made here.
            loadedFavouriteGroupsListener = (change) -> {
                while (change.next()) {
                    if (change.wasAdded()) {
                        change.getAddedSubList().forEach(n -> {
                            groupsItemModel.getFavouriteGroups().add(n);
                            uiModel.getIndicators().setProjectDirty(false);
                        });
                    }
                }
            };

            groupsItemModel.getLoadedFavouriteGroups().addListener(new WeakListChangeListener<>(loadedFavouriteGroupsListener));
        }
    }

    /**
     * Fixed expanded and growing display styles; the two style classes let stylesheets target this
     * panel.
     */
    public GroupsWidget() {
        super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED, AbstractWidget.WidgetDisplayStyle.ALWAYS_GROW);

        getStyleClass().add("groups-widget");
        getStyleClass().add("tool-widget-panel");
    }

    @Override
    protected MigPane createPaneLayout() {
        // A single grid column with no insets, a one-pixel vertical gap and a wrap after every
        // component, so added children stack vertically.
        return new MigPane(
                new LC().insets("0")
                        .gridGapY("1")
                        .wrapAfter(1),
                new AC().fill().grow(),
                new AC().gap().gap().fill().grow()
        );
    }


    @Override
    protected void initControls() {
        selectAllButton.setGraphic(Utils.createSVG("select-all"));
        selectAllButton.setTooltip(new Tooltip("Select all favourites"));

        clearSelectionButton.setGraphic(new StackPane(Utils.createSVG("diagonal"), Utils.createSVG("select-all")));
        clearSelectionButton.setTooltip(new Tooltip("Deselect all favourites"));

        // The model is read from the service once, when the controls are built, and every control
        // below keeps using that instance.
        final GroupItemsModel groupsItemModel = soundSystemService.getSoundSystem().getGroupItemsModel();

        final BorderPane tools = new GroupFavouritesToolBar(groupsItemModel);

        // Adds each favourite that is not already selected, so pressing the button twice creates
        // no duplicates.
        selectAllButton.setOnAction(e -> {
            groupsItemModel.getFavouriteGroups().forEach(g -> {
                if (!groupsItemModel.getSelectedGroups().contains(g)) {
                    groupsItemModel.getSelectedGroups().add(g);
                }
            });
        });
        // The deselect button is enabled only while at least one group is selected.
        clearSelectionButton.disableProperty().bind(Bindings.isEmpty(groupsItemModel.getSelectedGroups()));
        clearSelectionButton.setOnAction(e -> {
            groupsItemModel.getSelectedGroups().clear();
        });

        Button closeButton = uiControlsFactory.createButton();
        actionsRegistry.bindAction(closeButton, CloseGroupsAction.class);
        // The header is placed to the right of the widget's content display and takes the full
        // widget width through its min-width binding.
        super.setContentDisplay(ContentDisplay.RIGHT);

        Label label = new Label(getBundle().getString("widget.groups.title"));
        label.setTextFill(Color.WHITE);

        BorderPane headerPane = new BorderPane();
        headerPane.setPadding(new Insets(0, 5, 0, 10));
        headerPane.setCenter(label);
        headerPane.setRight(closeButton);
        headerPane.minWidthProperty().bind(widthProperty());

        super.setGraphic(headerPane);

        FavouriteFlowPane favouritesPane = new FavouriteFlowPane(groupsItemModel, injector);
        favouritesPane.setMinHeight(60);

        ScrollPane scrollPane = new ScrollPane(favouritesPane);
        scrollPane.setFitToWidth(true);

        // Both limits track the favourites pane up to 180 pixels. A pane 120 high gives a
        // 120-pixel area, while one 300 high is capped at 180 and scrolls.
        scrollPane.minHeightProperty()
                .bind(Bindings.min(180, favouritesPane.heightProperty()));
        scrollPane.maxHeightProperty()
                .bind(Bindings.min(180, favouritesPane.heightProperty()));


        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        final Label additionalSelectionLabel = new Label("");

        // Counts selected groups that are not favourites: selected A, B, C with favourite A shows
        // "+2 selected groups", and the label hides at zero. Select-all is disabled once every
        // favourite is selected, including when there are no favourites, because the loop never
        // runs and allSelected stays true.
        ListChangeListener<BaseGroup> selectionListener = e -> {
            int count = 0;
            for (BaseGroup group : groupsItemModel.getSelectedGroups()) {
                if (!groupsItemModel.getFavouriteGroups().contains(group)) {
                    count++;
                }
            }
            additionalSelectionLabel.setVisible(count > 0);
            additionalSelectionLabel.setText("+" + count + " selected groups");

            boolean allSelected = true;
            for (BaseGroup group : groupsItemModel.getFavouriteGroups()) {
                if (!groupsItemModel.getSelectedGroups().contains(group)) {
                    allSelected = false;
                }
            }
            selectAllButton.setDisable(allSelected);
        };

        // Registered on both lists because either one changes the count and the all-selected
        // state.
        ListenerUtils.addListChangeListener(sceneProperty(), groupsItemModel.getSelectedGroups(), selectionListener);
        ListenerUtils.addListChangeListener(sceneProperty(), groupsItemModel.getFavouriteGroups(), selectionListener);

        // Holds the per-group editor items built in attach.
        ScrollPane scrollPane2 = new ScrollPane(groups);
        scrollPane2.setFitToHeight(true);
        scrollPane2.setFitToWidth(true);
        VBox vbox = new VBox(tools, new Separator(Orientation.HORIZONTAL), scrollPane, scrollPane2);
        getRootLayout().add(vbox);
        vbox.setSpacing(3);

        vbox.setStyle("-fx-background-color: transparent");
    }

    @Override
    public void attach(Project project) {
        super.attach(project);

        SoundSystem soundSystem = project.getSoundSystem();
        // Turns on highlighting of selected groups in the attached sound system's model.
        soundSystem.getGroupItemsModel().highlightSelectedGroups.set(true);
        // A single edit item is created per attach and reused across rebuilds, refreshed each time
        // it is shown.
        GroupEditItem gei = new GroupEditItem(soundSystem, soundSystem.getGroupItemsModel(), injector);

        selectedListListener = change -> {
            groups.getChildren().clear();
            groups.getChildren().addAll(new Separator());
            // Drops cached nodes for groups no longer in the model before rebuilding.
            groupItemMap.keySet().retainAll(soundSystem.getGroupItemsModel().getAllGroups());
            soundSystem.getGroupItemsModel().getSelectedGroups().forEach(group -> {
                if (group instanceof D3InputGroup ig) {
                    // Items are cached per group in a weak map, so reselecting a group reuses its
                    // node and keeps its state, and entries for groups no longer in the model are
                    // dropped at the start of each rebuild.
                    groupItemMap.computeIfAbsent(group, g -> new InputGroupItem(this, soundSystem.getGroupItemsModel(), ig, injector));
                } else if (group instanceof D3ElementalGroup eg) {
                    groupItemMap.computeIfAbsent(group, g -> new ElementalGroupItem(this, eg, injector));
                } else if (group instanceof D3OutputGroup og) {
                    groupItemMap.computeIfAbsent(group, g -> new OutputGroupItem(this, og, injector));
                } else {
                    // Any other group type throws, which aborts the rebuild partway through.
                    throw new IllegalStateException();
                }
                groups.getChildren().add(groupItemMap.get(group));
            });
            // A size above two means the separator plus at least two group items. For example, two
            // selected groups give three children, and the edit item is inserted after the
            // separator.
            if (groups.getChildren().size() > 2) {
                groups.getChildren().add(1, gei);
                gei.refresh();
            }
        };

        soundSystem.getGroupItemsModel().getSelectedGroups().addListener(selectedListListener);

        // Runs once immediately to show the current selection; the listener never reads its change
        // argument, so null is accepted.
        selectedListListener.onChanged(null);
    }

    @Override
    public void detach(Project project) {
        // Removes only the selection listener stored by attach.
        project.getSoundSystem().getGroupItemsModel().getSelectedGroups().removeListener(selectedListListener);
    }
}
