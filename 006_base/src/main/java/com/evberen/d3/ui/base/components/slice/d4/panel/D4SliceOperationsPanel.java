package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.model.base.listeners.ChangeListener;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;

/**
 * Operations panel with [New] [Delete] buttons.
 * Disables Delete when no userSection exists, and New when one does.
 */
public class D4SliceOperationsPanel extends FlowPane
{
    private final D4SliceModel model;
    private final SliceCommandUIService cmdService;
    private final Button newButton;
    private final Button deleteButton;
    private final ListenerHandles listenerHandles;

    private Runnable onTraceRequested;

    /**
     * New and Delete are never enabled at the same time, because the state follows whether a
     * userSection exists.
     */
    public D4SliceOperationsPanel(D4SliceModel model, SliceCommandUIService cmdService,
                                  ControlsFactoryUIService controlsFactory)
    {
        this.model = model;
        this.cmdService = cmdService;

        setHgap(7);
        setVgap(7);

        newButton = controlsFactory.createButton("New");
        newButton.setStyle("-fx-min-width: 120px; " +
                "-fx-font-weight: bold;");

        deleteButton = controlsFactory.createButton("Delete");
        deleteButton.setStyle("-fx-min-width: 120px; " +
                "-fx-font-weight: bold;");

        newButton.setOnAction(e ->
        {
            // Without a handler, pressing New does nothing.
            if (onTraceRequested != null)
            {
                onTraceRequested.run();
            }
        });
        // Delete goes straight to the command service. The resulting userSection change then
        // re-enables New through the model listener.
        deleteButton.setOnAction(e -> cmdService.deleteUserSection(model));

        getChildren().addAll(newButton, deleteButton);

        // Listen for userSection changes to adjust enabled state
        listenerHandles = new ListenerHandles();
        ChangeListener modelListener = notification ->
        {
            if (notification.isChanged("userSection"))
            {
                // Only userSection notifications change the button states.
                setHasUserSection(model.getUserSection() != null);
            }
        };
        listenerHandles.attachListener(model, modelListener);
        // This initial sync is needed because the listener reacts only to later changes.
        setHasUserSection(model.getUserSection() != null);
    }

    /**
     * Sets the handler invoked when the user presses the "New" button
     * to start a new trace.
     */
    public void setTraceRequestedHandler(Runnable handler)
    {
        this.onTraceRequested = handler;
    }

    /**
     * Updates the enabled state of New and Delete buttons based on userSection existence.
     * Delete requires an existing userSection; New is only enabled when no userSection exists.
     */
    public void setHasUserSection(boolean hasUserSection)
    {
        deleteButton.setDisable(!hasUserSection);
        newButton.setDisable(hasUserSection);
    }

    // Package-private accessors
    Button getNewButton() { return newButton; }
    Button getDeleteButton() { return deleteButton; }

    public void dispose()
    {
        // Detaching the listener stops model notifications from reaching a disposed panel.
        listenerHandles.detachAll();
    }
}
