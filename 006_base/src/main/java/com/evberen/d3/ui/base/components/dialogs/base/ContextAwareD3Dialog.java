package com.evberen.d3.ui.base.components.dialogs.base;

import com.google.inject.Injector;
import com.evberen.common.core.services.model.project.events.ProjectClosingListener;
import com.evberen.common.utils.events.EventsService;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.SceneManagerUIService;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.stage.Stage;

import javax.inject.Inject;

/**
 * Models a dialog that is only meant to be shown while the application is in specific contexts.
 * <p>
 * The dialog is shown when the UI context changes to one of the given contexts and hidden when it changes to any other context.
 * When the dialog is closed by the user or the project is closing, the context listener is removed and the dialog is removed
 * from the scene manager.
 */
public abstract class ContextAwareD3Dialog extends AbstractD3Dialog<Void> {

    private ChangeListener<UIContext> contextListener;
    private ProjectClosingListener projectClosingListener;
    @Inject
    private SceneManagerUIService sceneManager;

    public ContextAwareD3Dialog(Stage owner, String bundleName, String styleSheet, Injector injector, UIContext... contexts) throws Exception {
        super(owner, bundleName, styleSheet);
        // With null contexts no listeners are registered, so the dialog never shows or hides
        // itself by context.
        if (contexts == null) {
            return;
        }

        //Lookup required services
        EventsService eventService = injector.getInstance(EventsService.class);
        UIModel uiModel = injector.getInstance(UIModel.class);

        //Show the dialog while the context is one of the given contexts, hide it otherwise
        List<UIContext> contextList = Arrays.asList(contexts);
        this.contextListener = (obs, oldValue, newValue) -> {
            // Matching is by identity, which suits enum-like context values.
            boolean show =
                    contextList.stream()
                            .anyMatch(c -> c == newValue);
            if (show) {
                if (!isShowing()) {
                    //Show the dialog later, outside the change listener notification
                    Platform.runLater(() -> showAndWait());
                }
            } else {
                if (isShowing()) {
                    hide();
                }
            }
        };
        uiModel.contextProperty().addListener(contextListener);

        //Create and register projectClosing listener
        this.projectClosingListener = new ProjectClosingListener() {
            @Override
            public void handleProjectClosingEvent() {
                // The context listener may already have been removed by a user close, so it is
                // checked for null first.
                if (contextListener != null) {
                    uiModel.contextProperty().removeListener(contextListener);
                    contextListener = null;
                }
                // The hidden handler is cleared before dispose so that a later hide cannot run the
                // user-close path a second time.
                setOnHidden(null);
                dispose();

                //Unregister the project closing handler later, outside the event dispatch
                Platform.runLater(() -> eventService.unregisterEventHandler(projectClosingListener));
            }
        };
        eventService.registerEventHandler(projectClosingListener);

        //Listen to the dialog being hidden in order to remove the context listener
        setOnHidden(event -> {
            //If the dialog was hidden by the user (the context stays the same), then unregister the listener and remove the reference
            boolean closedByUser = contextList.stream().anyMatch(c -> c == uiModel.getContext());
            // A hide caused by a context change leaves the context outside the list, so the
            // listener stays registered and the dialog can show again; only a user close within a
            // matching context detaches it.
            if (closedByUser) {
                uiModel.contextProperty().removeListener(contextListener);
                this.contextListener = null;
                setOnHidden(null);
                dispose();
            }
        });
    }

    /**
     * Removes this dialog from the scene manager; it is called once on user close or on project
     * closing.
     */
    protected void dispose() {
        sceneManager.removeDialog(this);
    }
}
