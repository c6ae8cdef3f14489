/*
 * Builds a widget holding one button panel with two buttons whose behaviour comes from actions
 * bound through the actions registry: a major button for inserting an audio device and a minor
 * button for removing the selected entity.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.devices;

import com.evberen.d3.ui.base.actions.selection.RemoveSelectedEntityAction;
import com.evberen.d3.ui.base.actions.soundsystem.speakersetup.InsertAudioDeviceAction;
import com.evberen.d3.ui.base.components.ButtonPanel;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import javafx.scene.control.Button;

@Deprecated
public class DeviceActionsWidget extends AbstractMigPaneWidget {

    public DeviceActionsWidget() {
        super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);

        getStyleClass().add("device-actions-widget");

        // The title text is looked up in the widget's resource bundle by key.
        setTitle(getBundle().getString("widget.deviceactions.title"));
    }

    @Override
    protected void initControls() {
        // Create a button panel
        ButtonPanel buttonPanel = new ButtonPanel();
        getRootLayout().add(buttonPanel);

        Button addLoudspeakerButton = new Button();
        // No click handler is set here; the registry binding supplies the button's behaviour.
        actionsRegistry.bindAction(addLoudspeakerButton, InsertAudioDeviceAction.class);
        buttonPanel.addMajorButton(addLoudspeakerButton);

        Button removeLoudspeakerButton = new Button();
        actionsRegistry.bindAction(removeLoudspeakerButton, RemoveSelectedEntityAction.class);
        buttonPanel.addMinorButton(removeLoudspeakerButton);
    }
}
