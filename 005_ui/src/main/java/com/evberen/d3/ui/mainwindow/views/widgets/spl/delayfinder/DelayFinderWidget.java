/*
 * Lets the user pick a source and a target speaker setup, computes the delay between them through
 * DelayService, and writes it as the target's input delay. Two one-shot selection actions chain
 * together: picking one side while the other is empty starts picking the other, and once both are
 * set the user tools return to their default state. Listeners on the two speaker properties update
 * the name fields, the Clear button and the computed delayProperty. In turn, delayProperty drives
 * the result spinner and the Apply button. The widget is a tool widget allowed only in the SPL
 * context.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.delayfinder;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.common.javafx.utils.EffectUtils;
import com.evberen.d3.core.services.DelayService;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.base.actions.base.D3Action;
import com.evberen.d3.ui.base.actions.selection.usertools.OneshotSpeakerSelectionAction;
import com.evberen.d3.ui.base.actions.soundpressure.ExecuteSPLCalculationAction;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextCoverageAction;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextLoudspeakersAction;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextSplAction;
import com.evberen.d3.ui.base.actions.workspace.context.ChangeContextVenueAction;
import com.evberen.d3.ui.base.actions.workspace.widgets.CloseToolWidgetAction;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.ToolWidget;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.services.UserToolsUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import java.util.EnumSet;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

public class DelayFinderWidget extends AbstractMigPaneWidget implements ToolWidget
{
  private TextField sourceNameField;

  private TextField targetNameField;

  @Inject
  private DelayService delayService;

  @Inject
  private UserToolsUIService userToolsUIService;

  /**
   * The selection consumers refuse a setup equal to the other side, so source and target are never
   * picked as the same setup.
   */
  private ObjectProperty<SpeakerSetup> sourceSpeakerProperty;

  private ObjectProperty<SpeakerSetup> targetSpeakerProperty;

  private OneshotSpeakerSelectionAction selectSourceAction;

  private OneshotSpeakerSelectionAction selectTargetAction;

  /**
   * Computed delay, or null while either speaker is missing.
   */
  private ObjectProperty<Double> delayProperty;

  /**
   * Shared by both speaker properties; it reads both current values instead of newValue, so it
   * gives the same result whichever side changed.
   */
  private ChangeListener<SpeakerSetup> delayComputingListener = (observable, oldValue, newValue) -> {
    SpeakerSetup sourceSpeaker = sourceSpeakerProperty.get();
    SpeakerSetup targetSpeaker = targetSpeakerProperty.get();
    if (sourceSpeaker != null && targetSpeaker != null) {
      double delay = delayService.computeDelay(sourceSpeaker, targetSpeaker);
      delayProperty.set(delay);
    } else
      delayProperty.set(null);
  };

  private Button clearButton;

  public DelayFinderWidget()
  {
    super(AbstractWidget.WidgetDisplayStyle.ALWAYS_GROW);
    CssFxUtils.loadCssFile(this, "DelayFinderWidget.css");
    setExpanded(true);
    setMinHeight(180.);
    getStyleClass().add("delay-finder-widget");
    setTitle(getBundle().getString("widget.delayfinder.title"));

    // Created here, before initControls attaches listeners to them; the field-initialized listener
    // reads them only when it fires.
    sourceSpeakerProperty = new SimpleObjectProperty<>(null);
    targetSpeakerProperty = new SimpleObjectProperty<>(null);
    delayProperty = new SimpleObjectProperty<>(null);
  }

  @Override
  public Class<? extends D3Action>[] getExclusiveActions()
  {
    return new Class[]{ExecuteSPLCalculationAction.class,
                       CloseToolWidgetAction.class,
                       ChangeContextCoverageAction.class,
                       ChangeContextLoudspeakersAction.class,
                       ChangeContextVenueAction.class,
                       ChangeContextSplAction.class};
  }

  @Override
  public EnumSet<UIContext> getAllowedContexts()
  {
    return EnumSet.of(UIContext.SPL);
  }

  @Override
  protected void initControls()
  {
    Label sourceLabel = controlsFactory.createLabel(getBundle().getString("widget.delayfinder.source.label"));

    Label targetLabel = controlsFactory.createLabel(getBundle().getString("widget.delayfinder.target.label"));
    sourceNameField = controlsFactory.createTextField();
    sourceNameField.setEditable(false);
    sourceNameField.getStyleClass().add("sticky-textfield");

    targetNameField = controlsFactory.createTextField();
    targetNameField.setEditable(false);
    targetNameField.getStyleClass().add("sticky-textfield");

    selectSourceAction = actionsRegistry.createOneShotAction(OneshotSpeakerSelectionAction.class,
                                                             "selectDelaySource");
    // Objects.equals also treats null equal to null, so a null pick while the target is empty is
    // refused as well.
    selectSourceAction.setSelectedSpeakerConsumer(setup -> {
      if (Objects.equals(targetSpeakerProperty.get(), setup)) {
        EffectUtils.refusalEffect(sourceNameField);
        return;
      }

      sourceSpeakerProperty.set(setup);
      EffectUtils.acceptanceEffect(sourceNameField);

      // The field selectTargetAction is assigned further down; the lambda reads it only when run,
      // so it is set by then.
      if (targetSpeakerProperty.get() == null)
        selectTargetAction.performSelection();
      else
        userToolsUIService.resetToDefaultState();
    });

    selectTargetAction = actionsRegistry.createOneShotAction(OneshotSpeakerSelectionAction.class,
                                                             "selectTargetSource");
    selectTargetAction.setSelectedSpeakerConsumer(setup -> {
      if (Objects.equals(sourceSpeakerProperty.get(), setup)) {
        EffectUtils.refusalEffect(targetNameField);
        return;
      }

      targetSpeakerProperty.set(setup);
      EffectUtils.acceptanceEffect(targetNameField);

      if (sourceSpeakerProperty.get() == null)
        selectSourceAction.performSelection();
      else
        userToolsUIService.resetToDefaultState();
    });

    ToggleButton selectSourceButton = controlsFactory.createToggleButton();
    selectSourceButton.getStyleClass().add("sticky-button");
    actionsRegistry.bindAction(selectSourceButton, selectSourceAction);

    ToggleButton selectTargetButton = controlsFactory.createToggleButton();
    selectTargetButton.getStyleClass().add("sticky-button");
    actionsRegistry.bindAction(selectTargetButton, selectTargetAction);

    getRootLayout().add(sourceLabel);
    getRootLayout().add(new HBox(sourceNameField, selectSourceButton), "span 2");

    getRootLayout().add(targetLabel);
    getRootLayout().add(new HBox(targetNameField, selectTargetButton), "span 2");

    Separator separator = new Separator(Orientation.HORIZONTAL);
    separator.getStyleClass().add("result-line");
    // Placed at column 1, row 2, spanning two columns, so the line sits under the name fields and
    // not under the labels.
    getRootLayout().add(separator, "growx, cell 1 2, span 2");

    Label delayLabel = controlsFactory.createLabel("Delay");
    getRootLayout().add(delayLabel);

    Spinner<Double> delaySpinner = controlsFactory.createDelaySpinner();
    delaySpinner.getStyleClass().addAll("result-delay");
    delaySpinner.setEditable(false);
    getRootLayout().add(delaySpinner, "span 2, growx");

    Button applyButton = controlsFactory.createButton("Apply");
    applyButton.setDefaultButton(true);
    applyButton.setTooltip(new Tooltip("Sets delay to selected target speaker."));
    // Stays disabled until delayProperty holds a positive value.
    applyButton.setDisable(true);
    applyButton.getStyleClass().addAll("apply-button", "widget-control-button");
    // Apply is enabled only for a positive delay, which needs both speakers set, so the target is
    // non-null here. resetControls then clears both speakers, which nulls the delay and disables
    // Apply again.
    applyButton.setOnAction(event -> {
      SpeakerSetup setup = targetSpeakerProperty.get();
      setup.setInputDelay(delayProperty.get());
      resetControls();
    });

    clearButton = controlsFactory.createButton("Clear");
    clearButton.getStyleClass().addAll("widget-control-button", "clear-button");
    clearButton.setTooltip(new Tooltip("Clears selected speakers"));
    // The delay is also nulled by delayComputingListener when the speakers clear; setting it here
    // as well keeps the result in step.
    clearButton.setOnAction(event -> {
      sourceSpeakerProperty.set(null);
      targetSpeakerProperty.set(null);
      delayProperty.set(null);
    });

    HBox controlsLayout = new HBox(applyButton, clearButton);
    controlsLayout.getStyleClass().addAll("widget-controls-layout");
    controlsLayout.setSpacing(3.);
    controlsLayout.setAlignment(Pos.BOTTOM_RIGHT);
    getRootLayout().add(controlsLayout, "span 3, gaptop 6");

    sourceSpeakerProperty.addListener((observable, oldValue, newValue) -> {
      if (newValue != null)
        sourceNameField.setText(newValue.getName());
      else
        sourceNameField.setText("");
      refreshClearButtonDisabled();
    });

    targetSpeakerProperty.addListener((observable, oldValue, newValue) -> {
      if (newValue != null)
        targetNameField.setText(newValue.getName());
      else
        targetNameField.setText("");
      refreshClearButtonDisabled();
    });

    sourceSpeakerProperty.addListener(delayComputingListener);
    targetSpeakerProperty.addListener(delayComputingListener);

    delayProperty.addListener((observable, oldValue, newValue) -> {
      // Zero or negative delays count as no result: computeDelay returning 0 clears the spinner
      // and keeps Apply disabled, while 2.5 is shown and enables Apply.
      if (newValue != null && newValue > 0.) {
        applyButton.setDisable(false);
        delaySpinner.getValueFactory().setValue(newValue);
      } else {
        delaySpinner.getValueFactory().setValue(null);
        applyButton.setDisable(true);
      }
    });

    // Initial state: both speakers are null, so Clear starts disabled.
    refreshClearButtonDisabled();
  }

  @Override
  public void detach(Project project)
  {
    super.detach(project);
  }

  @Override
  protected MigPane createPaneLayout()
  {
    // Three columns, wrapping after every third cell: left-aligned labels, a centered filling
    // field column, and a 16 px right column; rows are 11 px apart.
    return new MigPane(new LC().insets("0").gridGapY(String.valueOf(11.))
                               .wrapAfter(3),
                       new AC().align("left").fill().gap()
                               .align("center").fill().gap()
                               .align("right").size("16").align("left"),
                       new AC());
  }

  /**
   * Only the speakers are cleared; the delay follows through delayComputingListener.
   */
  private void resetControls()
  {
    sourceSpeakerProperty.set(null);
    targetSpeakerProperty.set(null);
  }

  private void refreshClearButtonDisabled()
  {
    boolean isSource = sourceSpeakerProperty.get() != null;
    boolean isTarget = targetSpeakerProperty.get() != null;
    // Clear is disabled only when both sides are empty.
    clearButton.setDisable(!isSource && !isTarget);
  }
}
