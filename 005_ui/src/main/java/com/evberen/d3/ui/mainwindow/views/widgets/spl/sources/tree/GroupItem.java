/*
 * Shows a group node of the sources tree and applies each group-level action to every speaker item
 * beneath it. The constructor builds the row: a top line with a name, a level meter and a polarity
 * button, and a bottom line with mute, solo and hide buttons plus gain and delay spinners. Several
 * of these controls are shown only while the node is expanded. Button actions and spinner edits go
 * through SourcesWidgetService, which lists the speakers under this group and applies the change
 * to each speaker's setup. initialize() has to run after construction to sync the controls and
 * register the listeners; the notifyParents overrides then refresh the matching control whenever
 * the base class passes a change up.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.tree;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.tristate.ButtonState;
import com.evberen.common.javafx.components.tristate.TriStateToggleButton;
import com.evberen.d3.ui.base.components.EditableLabel;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetFactory;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.SourcesWidgetService;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.AbstractItemModel;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.sources.model.GroupItemModel;

import eu.hansolo.medusa.Gauge;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class GroupItem extends AbstractItem {

  private TriStateToggleButton invPolarityButton;
  private Spinner<Double> delaySpinner;
  private TriStateToggleButton muteButton;
  private ToggleButton soloButton;
  private TriStateToggleButton hideButton;
  private Gauge levelMeter;
  private Spinner<Double> gainSpinner;

  /**
   * Lists the speaker items under a group, reports their combined states as ButtonState values,
   * and carries out mute, solo, hide and polarity changes.
   */
  protected SourcesWidgetService service;

  public GroupItem(GroupItemModel model, TreeView<AbstractItemModel> treeView,
      Injector injector) {
    super(model, treeView);

    service = injector.getInstance(SourcesWidgetService.class);
    ControlsFactoryUIService uiControlsFactory = injector.getInstance(ControlsFactoryUIService.class);
    SourcesWidgetFactory factory = injector.getInstance(SourcesWidgetFactory.class);

    VBox root = new VBox();
    root.setPadding(new Insets(3, 0, 0, 0));

    HBox topHbox = new HBox(3);
    topHbox.setPadding(new Insets(0));
    topHbox.setAlignment(Pos.CENTER_LEFT);
    topHbox.setPrefWidth(100);
    root.getChildren().add(topHbox);

    EditableLabel nameField = factory.createEditableLabel(root, true);
    HBox.setHgrow(nameField, Priority.ALWAYS);
    nameField.textProperty().bindBidirectional(model.nameProperty());

    levelMeter = uiControlsFactory.createGainLimitMeter();
    levelMeter.setPrefWidth(100);

    invPolarityButton = factory.createPolarityButton();
    // Binding managed as well as visible makes a collapsed group drop these controls from layout
    // instead of leaving blank space.
    invPolarityButton.visibleProperty().bind(expandedProperty());
    invPolarityButton.managedProperty().bind(expandedProperty());
    invPolarityButton.setOnAction((ActionEvent ae) -> inverseSpeakerItems(invPolarityButton.isSelected()));

    topHbox.getChildren().addAll(nameField, levelMeter, invPolarityButton);

    HBox botHbox = new HBox(0);
    botHbox.setPadding(new Insets(0));
    botHbox.setAlignment(Pos.CENTER_LEFT);
    botHbox.setPrefWidth(100);
    botHbox.visibleProperty().bind(expandedProperty());
    botHbox.managedProperty().bind(expandedProperty());
    root.getChildren().add(botHbox);

    muteButton = factory.createMuteButton();
    muteButton.setOnAction((ActionEvent ae) -> muteSpeakerItems(muteButton.isSelected()));

    soloButton = factory.createSoloButton();
    soloButton.setOnAction((ActionEvent ae) -> soloSpeakerItems(soloButton.isSelected()));

    hideButton = factory.createHideButton();
    // The action reads the selection through isHidden(), which is hideButton.isSelected() as it
    // stands after the click.
    hideButton.setOnAction((ActionEvent ae) -> hideSpeakerItems(isHidden()));

    HBox buttonBox = new HBox(6);
    buttonBox.setPadding(new Insets(0));

    buttonBox.getChildren().addAll(
        muteButton,
        soloButton, 
        hideButton);
    
    gainSpinner = factory.createGainSpinner();
    
    // An edit stores the group's own gain on the model, then asks each speaker below to recompute
    // its total gain, so group gain reaches speakers only through their totals.
    gainSpinner.getValueFactory().valueProperty().addListener((obs, oldVal, newVal) -> {
      model.setGain(newVal);
      updateSpeakerItemsTotalGain();
    });

    delaySpinner = factory.createDelaySpinner();
    delaySpinner.visibleProperty().bind(expandedProperty());
    delaySpinner.managedProperty().bind(expandedProperty());
    
    delaySpinner.getValueFactory().valueProperty().addListener((obs, oldVal, newVal) -> {
      model.setDelay(newVal);
      updateSpeakerItemsTotalDelay();
    });

    HBox spinnerBox = new HBox(3);
    spinnerBox.setPadding(new Insets(0));
    HBox.setHgrow(spinnerBox, Priority.ALWAYS);
    spinnerBox.setAlignment(Pos.BASELINE_RIGHT);
    spinnerBox.getChildren().addAll(gainSpinner, delaySpinner);

    botHbox.getChildren().addAll(buttonBox, spinnerBox);

    setGraphic(root);
    // Expanded from the start, so the expansion-bound controls are visible when the row first
    // appears.
    setExpanded(true);

  }

  @Override
  public void initialize() {

    super.initialize();

    refreshMuteControls();
    refreshMeterControls();
    refreshPolarityControls();
    refreshHideControls();

    // Seeding the spinner fires the constructor's spinner listener if the value changes, which
    // writes the gain back to the model and recomputes speaker totals.
    gainSpinner.getValueFactory().setValue(getModel().getGain());
    
    // Gain changes made on the model elsewhere are pushed into the spinner.
    getModel().gainProperty().addListener((obs, oldVal, newVal) -> {
      Number gain = newVal;
      if (gain != gainSpinner.getValue()) {
        gainSpinner.getValueFactory().setValue(gain.doubleValue());
      }
    });
    
    delaySpinner.getValueFactory().setValue(getModel().getDelay());
    
    getModel().delayProperty().addListener((obs, oldVal, newVal) -> {
      Number delay = newVal;
      if (delay != delaySpinner.getValue()) {
        delaySpinner.getValueFactory().setValue(delay.doubleValue());
      }
    });

    // A new parent can change the chain of groups above the speakers, so every speaker below
    // recomputes both totals.
    parentProperty().addListener((obs) -> {
      updateSpeakerItemsTotalGain();
      updateSpeakerItemsTotalDelay();
    });

    // Adding or removing children changes every combined state the group shows, so all seven
    // notifications run, and each override below also refreshes this group's own control.
    getChildren().addListener((InvalidationListener) obs -> {
      notifyParentsDelay();
      notifyParentsGain();
      notifyParentsMute();
      notifyParentsSolo();
      notifyParentsHide();
      notifyParentsInverse();
      notifyParentsMeter();
    });

  }

  /**
   * Each override lets the base class pass the change on first, then refreshes the control for
   * this group.
   */
  @Override
  protected void notifyParentsDelay() {
    super.notifyParentsDelay();
    refreshDelayControls();
  }
  
  @Override
  protected void notifyParentsGain() {
    super.notifyParentsGain();
    refreshGainControls();
  }

  @Override
  protected void notifyParentsMute() {
    super.notifyParentsMute();
    refreshMuteControls();
  }

  @Override
  protected void notifyParentsSolo() {
    super.notifyParentsSolo();
    refreshSoloControls();
  }

  @Override
  protected void notifyParentsHide() {
    super.notifyParentsHide();
    refreshHideControls();
  }

  @Override
  protected void notifyParentsInverse() {
    super.notifyParentsInverse();
    refreshPolarityControls();
  }

  @Override
  protected void notifyParentsMeter() {
    super.notifyParentsMeter();
    refreshMeterControls();
  }

  private void refreshMuteControls() {

    ButtonState state = service.getSpeakerItemsMuteState(this);
    muteButton.setState(state);

  }

  private void refreshSoloControls() {

    ButtonState soloState = service.getSpeakerItemsSoloState(this);

    // The solo toggle is on only when the service reports every speaker as soloed; a mixed state
    // shows as off.
    soloButton.setSelected(ButtonState.ALL.equals(soloState));

    refreshSoloControlsHide();

  }

  private void refreshHideControls() {

    ButtonState state = service.getSpeakerItemsHideState(this);
    hideButton.setState(state);
    // An empty group has nothing to hide, so the hide button itself is disabled.
    hideButton.setDisable(isEmpty());

    // Locks the controls when all speakers or only some are hidden; for example, two of three
    // hidden gives INDETERMINATE and disables gain, delay, mute, polarity and the meter.
    boolean disabled = state == ButtonState.ALL 
        || state == ButtonState.INDETERMINATE 
        || isEmpty();
    invPolarityButton.setDisable(disabled);
    delaySpinner.setDisable(disabled);
    muteButton.setDisable(disabled);
    levelMeter.setDisable(disabled);
    gainSpinner.setDisable(disabled);

    // Solo availability also depends on the hide state, so it is refreshed here as well.
    refreshSoloControlsHide();

  }

  private void refreshSoloControlsHide() {

    ButtonState hideState = service.getSpeakerItemsHideState(this);
    ButtonState soloDisabledState = service.getSpeakerItemsSoloDisabledState(this);

    // Solo is blocked when any speaker below is hidden or solo-disabled, or when the group holds
    // no speaker at all.
    boolean hide = hideState == ButtonState.ALL 
        || hideState == ButtonState.INDETERMINATE
        || soloDisabledState == ButtonState.ALL 
        || soloDisabledState == ButtonState.INDETERMINATE
        || isEmpty();

    soloButton.setDisable(hide);

  }

  private void refreshPolarityControls() {

    ButtonState state = service.getSpeakerItemsInverseState(this);

    invPolarityButton.setState(state);

  }

  private void refreshMeterControls() {

    // The meter follows one speaker chosen by the service; if there is none, the meter is
    // disabled.
    SpeakerItem item = service.getFirstToLimitSpeakerItem(this);

    if (item != null) {

      // This replaces the meter disable set in refreshHideControls with the hide button's selected
      // flag alone.
      levelMeter.setDisable(isHidden());

      // Gauge setters are called only when a value differs from what the gauge already shows.
      if (item.getModel().getMeterLimit() != levelMeter.getThreshold()) {
        levelMeter.setThreshold(item.getModel().getMeterLimit());
      }

      if (item.getModel().getMeterLevel() != levelMeter.getValue()) {
        levelMeter.setValue(item.getModel().getMeterLevel());
      }

    } else {

      levelMeter.setDisable(true);

    }

  }

  private void refreshDelayControls() {
    // Like the gain refresh below, this uses only the hide button's selected flag.
    delaySpinner.setDisable(isHidden());
  }

  private void refreshGainControls() {
    gainSpinner.setDisable(isHidden());
  }

  public GroupItemModel getModel() {
    return (GroupItemModel) getValue();
  }

  public void updateSpeakerItemsTotalGain() {

    // Each speaker recomputes its own total, and the group passes no value, so the group's new
    // gain has to be in the model first, as the spinner listener ensures.
    List<SpeakerItem> items = service.getSpeakerItems(this);
    items.forEach((item) -> {
      item.updateTotalGainFromLocalGain();
    });

  }

  public void updateSpeakerItemsTotalDelay() {

    List<SpeakerItem> items = service.getSpeakerItems(this);
    items.forEach((item) -> {
      item.updateTotalDelayFromLocalDelay();
    });

  }

  private void muteSpeakerItems(boolean mute) {
    List<SpeakerItem> items = service.getSpeakerItems(this);
    items.forEach((item) -> service.muteItem(item.getModel().getSetup(), mute));
  }

  private void soloSpeakerItems(boolean solo) {
    List<SpeakerItem> items = service.getSpeakerItems(this);
    // Only the first soloItem call gets isFirst true, which marks the start of the batch; with an
    // empty list soloItem is never called.
    boolean isFirst = true;
    for (SpeakerItem item : items) {
      service.soloItem(item.getModel().getSetup(), solo, isFirst);
      isFirst = false;
    }
  }

  private void hideSpeakerItems(boolean hide) {

    List<SpeakerItem> items = service.getSpeakerItems(this);
    items.forEach((item) -> service.hideItem(item.getModel().getSetup(), hide));

  }

  private void inverseSpeakerItems(boolean inversed) {

    List<SpeakerItem> items = service.getSpeakerItems(this);
    items.forEach((item) -> service.inverseItem(item.getModel().getSetup(), inversed));

  }

  private boolean isHidden() {
    // Reflects the hide button's selected flag, not the per-speaker state reported by the service.
    return hideButton.isSelected();
  }

  // A group is empty when neither it nor any nested group holds a non-group item.
  private boolean isEmpty() {

    // An empty child list leaves result true, so a group with no children counts as empty, and so
    // does a group holding only empty subgroups; any non-group child at any depth returns false at
    // once.
    boolean result = true;

    for (TreeItem<AbstractItemModel> item : getChildren()) {

      if (item instanceof GroupItem) {

        result &= ((GroupItem) item).isEmpty();

      } else {

        return false;

      }

    }

    return result;

  }

}
