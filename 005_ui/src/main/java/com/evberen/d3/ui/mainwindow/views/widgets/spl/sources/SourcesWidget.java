/*
 * Shows the project's sound system as a tree with a toolbar of action buttons above it, and keeps
 * the tree selection in step with the application-wide selection service. initControls builds the
 * tree, toolbar and layout. attach then wires a connector made from the sound system, tree view
 * and injector, and adds the cell factory, context menu, selection listener and meter-refresh
 * listeners. detach removes these again. Meters are refreshed when the UI model's refresh value
 * changes, when a watched input group's speaker list changes, and once at the end of attach.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.BaseGroup;
import com.evberen.common.core.components.group.model.BaseSpeaker;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.d3.core.services.LimiterService;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.group.D3InputGroup;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.ui.base.actions.groups.ShowGroupsAction;
import com.evberen.d3.ui.base.actions.soundpressure.ExecuteSPLCalculationAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.mute.UnmuteAllDevicesAction;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.AbstractItemModel;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.tree.SpeakerItem;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.tree.TreeCellFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

public class SourcesWidget extends AbstractMigPaneWidget implements SelectionWidget<SpeakerSetup>
{
  @Inject
  protected SoundSystemService soundSystemService;

  @Inject
  protected LimiterService limiterService;

  @Inject
  private SelectionUIService selectionUIService;

  @Inject
  protected Injector injector;

  @Inject
  protected SourcesWidgetService service;

  @Inject
  protected ControlsFactoryUIService controlsFactory;

  @Inject
  protected UIModel uiModel;

  private TreeView<AbstractItemModel> treeView;

  private SourcesWidgetConnector modelConnector;

  private HBox tools = new HBox();

  /**
   * Kept in a field so detach can remove the same listener instance that attach added.
   */
  private ChangeListener<? super Object> refreshMeterListener;

  /**
   * Input groups whose speaker lists currently carry inputGroupSpeakersListener; checking this
   * list keeps the listener from being added to a group twice.
   */
  private final List<D3InputGroup> watchedInputGroups = new ArrayList<>();

  /**
   * Any change to a watched group's speakers triggers a full refresh; the change itself is not
   * inspected.
   */
  private final ListChangeListener<BaseSpeaker> inputGroupSpeakersListener = change -> refreshMeters();

  /**
   * Keeps the watched groups in step with the group model; within each change step, removed groups
   * are unwatched before added ones are watched.
   */
  private final ListChangeListener<BaseGroup> allGroupsListener = change -> {
    while (change.next()){
      change.getRemoved().forEach(this::unwatchInputGroup);
      change.getAddedSubList().forEach(this::watchInputGroup);
    }
  };

  /**
   * True while a runIgnoringEvents block is running; any block passed in meanwhile is dropped
   * instead of run.
   */
  private boolean ignoreEvents;

  public SourcesWidget() {

    super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED, AbstractWidget.WidgetDisplayStyle.ALWAYS_GROW);

    getStyleClass().add("sources-widget");

    setTitle(getBundle().getString("widget.sources.title"));
  }

  @Override
  protected MigPane createPaneLayout() {
    return new MigPane(
      new LC()
        .insets("0")
        .gridGapY("1")
        .wrapAfter(1),      // 1 column
      new AC().fill()
        .grow(),
      new AC()
        .gap()              // top toolbar
        .gap()              // separator
        .fill()
        .grow()          // content
    );
  }

  @Override
  protected void initControls() {

    treeView = new TreeView<>();
    treeView.getStyleClass().add("gainlimit-tree-view");
    treeView.setPrefHeight(2000);

    // The root is only a container; its children appear as the top-level rows.
    treeView.setShowRoot(false);

    Button calcSplButton = new Button();
    actionsRegistry.bindAction(calcSplButton, ExecuteSPLCalculationAction.class);

    Button unmuteAllButton = new Button();
    actionsRegistry.bindAction(unmuteAllButton, UnmuteAllDevicesAction.class);

    Button showGroupsButton = new Button();
    actionsRegistry.bindAction(showGroupsButton, ShowGroupsAction.class);

    // Replaces the HBox from the field initializer; the argument order is the buttons'
    // left-to-right order.
    tools = new HBox(showGroupsButton, calcSplButton, unmuteAllButton);
    tools.getStyleClass().add("tools-layout");

    TreeItem<AbstractItemModel> rootItem = new TreeItem<>();

    treeView.setRoot(rootItem);

    // Disables the groups button while the tree has no top-level items; the binding follows this
    // root's child list, so detach clears that list rather than replacing the root.
    showGroupsButton.disableProperty().bind(Bindings.isEmpty(treeView.getRoot().getChildren()));

    tools.setStyle("-fx-font-size: 0.9em");

    HBox contentPane = new HBox();
    contentPane.setAlignment(Pos.CENTER);
    contentPane.setPadding(new Insets(0,5,0,10));
    Label label = new Label(getBundle().getString("widget.sources.title"));
    label.setTextFill(Color.WHITE);

    // With wrapAfter(1) each add goes to a new row, so this order must match the row constraints:
    // toolbar, separator, then the growing content row.
    getRootLayout().add(tools);
    getRootLayout().add(new Separator(Orientation.HORIZONTAL));
    getRootLayout().add(treeView);
  }

  @Override
  public void attach(Project project)
  {
    super.attach(project);

    SoundSystem soundSystem = project.getSoundSystem();

    // A new connector is made on every attach and disposed in detach; it needs treeView, so
    // initControls must have run first.
    modelConnector = new SourcesWidgetConnector(soundSystem, treeView, injector);


    treeView.setCellFactory(injector.getInstance(TreeCellFactory.class));

    // A null new value, as when the selection is cleared, is filtered out, so clearing the tree
    // does not call selectNone.
    treeView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<? super TreeItem<AbstractItemModel>>) (observable, oldValue, newValue) -> {
      if (newValue != null) {
        handleTreeItemSelectionChanged(newValue);
      }
    });

    final ContextMenu contextMenu = service.createContextMenu(treeView, treeView);

    treeView.setContextMenu(contextMenu);

    refreshMeterListener = (observable, oldValue, newValue) -> refreshMeters();
    uiModel.getRefreshMeters().addListener(refreshMeterListener);

    GroupItemsModel groupItemsModel = soundSystem.getGroupItemsModel();
    // Groups that already exist are watched first; the listener then handles later additions and
    // removals.
    groupItemsModel.getAllGroups().forEach(this::watchInputGroup);
    groupItemsModel.getAllGroups().addListener(allGroupsListener);

    // Brings the meters up to date with the state at attach time.
    refreshMeters();
  }

  private void watchInputGroup(BaseGroup group) {
    if (group instanceof D3InputGroup inputGroup && !watchedInputGroups.contains(inputGroup)) {
      inputGroup.getSpeakers().addListener(inputGroupSpeakersListener);
      watchedInputGroups.add(inputGroup);
    }
  }

  private void unwatchInputGroup(BaseGroup group) {
    // remove returns false for a group that was never watched, so the listener is only removed
    // from groups that carry it.
    if (group instanceof D3InputGroup inputGroup && watchedInputGroups.remove(inputGroup)) {
      inputGroup.getSpeakers().removeListener(inputGroupSpeakersListener);
    }
  }

  @Override
  public void detach(Project project)
  {
    project.getSoundSystem().getGroupItemsModel().getAllGroups().removeListener(allGroupsListener);
    // Iterates over a copy because unwatchInputGroup removes from watchedInputGroups, which would
    // break iteration over the list itself.
    new ArrayList<>(watchedInputGroups).forEach(this::unwatchInputGroup);

    // modelConnector is null if detach runs without an earlier attach.
    if (modelConnector != null) {
      modelConnector.dispose();
    }

    if (treeView.getRoot() != null) {
      treeView.getRoot().getChildren().clear();
    }

    // Removes the listener instance stored by attach; a new lambda here would not match it.
    uiModel.getRefreshMeters().removeListener(refreshMeterListener);
  }

  @Override
  public Class<SpeakerSetup>[] getSelectionClasses() {
    // Also lists SubArraySetup, so the array is created unchecked.
    return new Class[]{SpeakerSetup.class, SubArraySetup.class};    // TODO not nice, add same interface to both classes
  }

  @Override
  public void setSelection(SpeakerSetup setup)
  {
    // Guarded so the tree selection change this causes is not passed back to selectionUIService;
    // if a guarded block is already running, the whole update is skipped.
    runIgnoringEvents(() -> {
      SpeakerItem item = modelConnector.findSpeakerItem(setup);
      treeView.getSelectionModel().clearSelection();
      treeView.getSelectionModel().select(item);
    });
  }

  @Override
  public boolean containsSelection()
  {
    return !treeView.getSelectionModel().isEmpty();
  }

  @Override
  public void clearSelection()
  {
    runIgnoringEvents(() -> {
      treeView.getSelectionModel().clearSelection();
    });
  }

  private void handleTreeItemSelectionChanged(TreeItem<AbstractItemModel> item) {

    // When reached from setSelection or clearSelection the flag is already set, so nothing happens
    // here and no loop back to the service starts.
    runIgnoringEvents(() -> {

      // Any item that is not a speaker row clears the application-wide selection.
      if (item == null || !(item instanceof SpeakerItem)) {
        selectionUIService.selectNone();
        return;
      }

      SpeakerSetup setup = modelConnector.findSpeakerSetup((SpeakerItem)item);

      selectionUIService.select(setup);
    });
  }

  /**
   * The flag is reset in finally, so an exception inside the block does not leave later events
   * ignored for good.
   */
  private void runIgnoringEvents(Runnable runnable) {
    if (!ignoreEvents) {
      ignoreEvents = true;
      try {
        runnable.run();
      }
      finally {
        ignoreEvents = false;
      }
    }
  }

  ////
  //
  // GUI Updates
  //
  ///

  private void refreshMeters() {

    // Visits only the root's direct children, so speaker items nested deeper are not refreshed
    // here.
    ObservableList<TreeItem<AbstractItemModel>> list = treeView.getRoot().getChildren();

    for (TreeItem<AbstractItemModel> item : list) {
      if (item instanceof SpeakerItem) {
        SpeakerItem speakerItem = (SpeakerItem) item;
        // Totals are recomputed from the local values before the meter is updated for the item's
        // setup.
        speakerItem.updateTotalGainFromLocalGain();
        speakerItem.updateTotalDelayFromLocalDelay();

        SpeakerSetup ss = speakerItem.getModel().getSetup();
        modelConnector.updateSpeakerItemMeter(ss);
      }
    }
  }
}
