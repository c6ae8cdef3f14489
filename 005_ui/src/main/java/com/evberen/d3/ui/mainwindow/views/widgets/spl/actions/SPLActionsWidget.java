/*
 * Builds a widget with one major button bound to the SPL calculation action and an info label
 * under it. The button takes a reddish inline tint while the model's SPL-dirty indicator is true
 * and loses it when the indicator clears. The label mirrors the model's warning messages. Both
 * reactions come from listeners registered in initControls, which dereferences the injected
 * uiModel and actionsRegistry, so those must be set before it is called.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.actions;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.actions.base.ActionsRegistry;
import com.evberen.d3.ui.base.actions.soundpressure.ExecuteSPLCalculationAction;
import com.evberen.d3.ui.base.components.ButtonPanel;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import javax.inject.Inject;

public class SPLActionsWidget extends AbstractMigPaneWidget
{
  @Inject
  private UIModel uiModel;

  @Inject
  private ActionsRegistry actionsRegistry;

  private Label infoLabel;

  @Inject
  public SPLActionsWidget(Injector injector)
  {
    super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
    getStyleClass().add("splactions-widget");
    setTitle(getBundle().getString("widget.splactions.title"));
  }

  @Override
  protected void initControls()
  {
    ButtonPanel buttonPanel = new ButtonPanel();
    getRootLayout().add(buttonPanel);

    Button execSPLCalculationButton = new Button();
    actionsRegistry.bindAction(execSPLCalculationButton,
                               ExecuteSPLCalculationAction.class);
    buttonPanel.addMajorButton(execSPLCalculationButton);
    // Only later changes of the indicator restyle the button; a null style removes the tint again.
    uiModel.getIndicators()
           .splDirtyProperty()
           .addListener((obs, oldVal, splDirty) ->
                          execSPLCalculationButton.setStyle(
                            splDirty
                            ? "-fx-color: #f18f87;"
                            : null
                          ));

    // The new value is ignored; refreshInfoLabel rereads the message from the model.
    uiModel.warningMessagesProperty()
           .addListener((obs, oldVal, info) -> refreshInfoLabel());

    infoLabel = new Label();
    infoLabel.getStyleClass().add("info-label");
    getRootLayout().add(infoLabel);
    // Listeners fire only on later changes, so the label is synced once here with the current
    // message.
    refreshInfoLabel();
  }

  private void refreshInfoLabel()
  {
    String info = uiModel.getWarningMessages();

    // Only null hides the label, and setManaged(false) also frees its space in the layout, which
    // setVisible alone would not.
    boolean displayInfo = info != null;
    infoLabel.setManaged(displayInfo);
    infoLabel.setVisible(displayInfo);
    infoLabel.setText(info);
  }
}
