package com.evberen.d3.ui.mainwindow.views.widgets.slice;

import com.google.inject.Inject;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.components.slice.d4.panel.D4SlicePropertiesPanel;
import com.evberen.d3.ui.base.model.ViewMode;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionPanel;

import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * D4 Slice panel: composes D4 UI components directly into properties panel.
 *
 * @see D4SliceModel
 * @see D4SlicePropertiesPanel
 */
public class D4SlicePanel extends AbstractSelectionPanel<SpeakerSetup> {

    private static final Logger LOGGER = LoggerFactory.getLogger(D4SlicePanel.class);

    @Inject
    private SliceCommandUIService cmdService;

    @Inject
    private ControlsFactoryUIService controlsFactory;

    // Main properties panel, created when a model is set
    private D4SlicePropertiesPanel propertiesPanel;
    private D4SliceModel currentModel;
    private ChangeListener<ViewMode> viewModeListener;

    // Callback for segment selection
    @FunctionalInterface
    public interface SegmentSelectionCallback {
        void onSegmentSelected(int segmentIndex);
    }
    private SegmentSelectionCallback segmentSelectionCallback;

    // Callback for segment hover in the panel
    private Consumer<Integer> onPanelSegmentHovered;

    @Inject
    public D4SlicePanel() {
        super(SpeakerSetup.class);
        // The base selection starts cleared. setSelection later builds the controls and the
        // properties panel.
        super.clearSelection();
    }

    @Override
    public void setSelection(SpeakerSetup setup) {
        super.setSelection(setup);
        if (getRootWidgetView() == null) {
            initControls();
        }
        bindToSetup(setup);
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        // Clearing the selection removes the properties panel but keeps currentModel. A later
        // selection or a switch to SLICE mode rebuilds the panel from that model.
        disposePropertiesPanel();
    }

    @Override
    protected void initControls() {
        super.initControls();

        // Listen for view mode changes - rebuild panel when switching to SLICE
        viewModeListener = (obs, oldMode, newMode) -> {
            if (newMode == ViewMode.SLICE && getSelectedEntity() != null) {
                bindToSetup(getSelectedEntity());
            }
        };
        uiModel.viewModeProperty().addListener(viewModeListener);
    }

    @Override
    public void dispose() {
        // Remove view mode listener
        if (viewModeListener != null) {
            // The listener is removed so that a disposed panel stops rebuilding on mode changes.
            uiModel.viewModeProperty().removeListener(viewModeListener);
            viewModeListener = null;
        }
        disposePropertiesPanel();
    }

    @Override
    protected Class<? extends AbstractD3Action> getCloseActionClass() {
        return null;
    }

    /**
     * Set the D4SliceModel for the properties panel.
     * If model is null, hides the properties panel.
     */
    public void setD4SliceModel(D4SliceModel model) {
        // The model is stored even when it is null or when the root view is missing. A later
        // bindToSetup uses it once controls exist.
        this.currentModel = model;
        rebuildPropertiesPanel();
    }

    /**
     * Gets the current D4SliceModel
     */
    public D4SliceModel getCurrentModel() {
        return currentModel;
    }

    /**
     * Sets callback for segment selection events from the panel.
     */
    public void setSegmentSelectionCallback(SegmentSelectionCallback callback) {
        this.segmentSelectionCallback = callback;
    }

    /**
     * Sets callback for segment hover events from the panel.
     *
     * @param callback Consumer receiving the hovered segment index
     */
    public void setOnPanelSegmentHovered(Consumer<Integer> callback) {
        this.onPanelSegmentHovered = callback;
    }

    /**
     * Highlights a segment in the panel.
     *
     * @param index Segment index to highlight
     */
    public void highlightSegment(int index) {
        if (propertiesPanel != null) {
            propertiesPanel.getSegmentsPanel().setHighlightedSegment(index);
        }
    }

    // ==================== Private Methods ====================

    private void bindToSetup(SpeakerSetup setup) {
        // Always rebuild when setup changes or mode changes to SLICE
        if (currentModel != null) {
            // A rebuild always recreates the properties panel, and it does nothing when no model
            // has been set yet.
            rebuildPropertiesPanel();
        }
        LOGGER.debug("D4SlicePanel bound to setup: {}", setup);
    }

    private void rebuildPropertiesPanel() {
        // Clear existing panel
        disposePropertiesPanel();

        // With a null model or no root view, the panel simply stays removed.
        if (currentModel != null && getRootWidgetView() != null) {
            propertiesPanel = new D4SlicePropertiesPanel(currentModel, cmdService, controlsFactory);

            // Wire segment selection callback
            propertiesPanel.getSegmentsPanel().setOnSelectedSegmentChanged(segmentIndex -> {
                if (segmentSelectionCallback != null) {
                    segmentSelectionCallback.onSegmentSelected(segmentIndex);
                }
            });

            // Wire segment hover callback
            propertiesPanel.getSegmentsPanel().setOnHoveredSegmentChanged(segmentIndex -> {
                if (onPanelSegmentHovered != null) {
                    onPanelSegmentHovered.accept(segmentIndex);
                }
            });

            getRootWidgetView().getChildren().add(propertiesPanel);

            LOGGER.debug("D4SlicePropertiesPanel created for model: {}", currentModel.getName());
        }
    }

    private void disposePropertiesPanel() {
        if (propertiesPanel != null) {
            if (getRootWidgetView() != null) {
                getRootWidgetView().getChildren().remove(propertiesPanel);
            }
            propertiesPanel.dispose();
            propertiesPanel = null;
        }
    }

    // ==================== Accessors for testing ====================

    D4SlicePropertiesPanel getPropertiesPanel() {
        return propertiesPanel;
    }
}
