/*
 * Keeps a toggle action in step with the user config's show.speaker.names setting and flips that
 * setting when executed. After attachModel, two listeners drive refreshes: a config change
 * re-reads the selected state, and a UI context change re-evaluates both the disabled and the
 * selected state. The action starts disabled and unselected. It is disabled while no project
 * exists or while the context is VENUE. detachModel removes both listeners.
 */
package com.evberen.d3.ui.base.actions.view;

import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.model.UIContext;
import com.evberen.d3.ui.base.model.UIModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.value.ChangeListener;

import javax.inject.Inject;

/**
 * Toggles the visibility of speaker name labels in the 2D viewer. Represents
 * a tool panel toggle button for the speaker name labels icon.
 */
public class Toggle2DLabelSpeakerNamesVisibilityAction extends AbstractD3Action {

    @Inject private UIModel uiModel;
    @Inject private D3UserConfig userConfig;

    /**
     * The old context value is ignored; each context change triggers a full status refresh.
     */
    private final ChangeListener<? super UIContext> uiContextChangeListener = (ChangeListener<UIContext>) (
            observable,
            oldValue,
            uiContext) -> handleContextChange(uiContext);
    private PropertyChangeListener userConfigListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            refreshSelectedProperty();
        }
    };

    public Toggle2DLabelSpeakerNamesVisibilityAction() {
        super("toggle2dlabelspeakernamesvisibility");
        setProjectDependentAction(true);
        setDisabled(true);
        setSelected(false);
    }

    private void refreshStatus() {
        refreshDisabled();
        refreshSelectedProperty();
    }

    private void handleContextChange(UIContext uiContext) {
        // Trigger a refresh on context changes.
        refreshStatus();
    }

    @Override
    protected boolean evaluateDisabled() {
        // With no project the action is disabled whatever the context; otherwise only the VENUE
        // context disables it.
        if (!this.projectModelService.isProjectCreated()) {
            return true;
        } else {
            return !isInRelevantContext(uiModel.getContext());
        }
    }

    private boolean isInRelevantContext(UIContext uiContext) {
        return uiContext != UIContext.VENUE;
    }

    private void refreshSelectedProperty() {
        boolean visible = userConfig.showSpeakerNames();
        setSelected(visible);
    }
    
    @Override
    public void attachModel() {
        super.attachModel();
        userConfig.addPropertyChangeListener(
                "show.speaker.names",
                userConfigListener);
        uiModel.contextProperty().addListener(uiContextChangeListener);
    }

    @Override
    public void detachModel() {
        super.detachModel();
        userConfig.removePropertyChangeListener(userConfigListener);
        uiModel.contextProperty().removeListener(uiContextChangeListener);
    }

    /**
     * Returns the inverse as a config string, e.g. true gives "false", because the setting is
     * stored as text.
     */
    private String toggleBooleanValue(boolean value) {
        return value ? "false" : "true";
    }

    @Override
    public void performAction() {
        // The selected state is re-read from the config afterwards, not flipped locally, so the
        // button shows whatever value the config now reports.
        userConfig.setProperty("show.speaker.names",
                toggleBooleanValue(userConfig.showSpeakerNames()));
        refreshSelectedProperty();
    }
}
