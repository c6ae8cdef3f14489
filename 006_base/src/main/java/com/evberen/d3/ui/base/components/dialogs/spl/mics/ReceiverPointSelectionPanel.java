/*
 * An inspector panel for one ReceiverPoint: it hosts a microphone pattern editor and passes each
 * selection on to it. The editor is created on the first setSelection, when the base panel has no
 * root widget view yet, and is reused after that.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionPanel;
import com.evberen.d3.ui.base.components.dialogs.spl.mics.model.ReceiverPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiverPointSelectionPanel extends AbstractSelectionPanel<ReceiverPoint> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiverPointSelectionPanel.class);

    private MicrophonePatternEditorWidget microphonePatternEditorWidget;

    public ReceiverPointSelectionPanel() {
        super(ReceiverPoint.class);
        CssFxUtils.loadCssFile(this, "ReceiverPointSelectionPanel.css");
        this.getStyleClass().addAll("receiverpoint-selection-panel", "selection-panel");
        this.setId("ReceiverPointInspector");
    }

    @Override
    public void setSelection(final ReceiverPoint receiverPoint) {
        // The base panel stores the selection first. Controls are built only while the root widget
        // view is missing, so the editor exists before it is given the point.
        super.setSelection(receiverPoint);
        if (getRootWidgetView() == null) {
            initControls();
        }
        microphonePatternEditorWidget.setSelection(receiverPoint);
    }

    @Override
    public void clearSelection() {
        // The editor is cleared before the base panel clears its own state.
        microphonePatternEditorWidget.clearSelection();
        super.clearSelection();
    }

    @Override
    protected void initControls() {
        // The base controls are set up first, and the injected editor is then added to the root
        // widget view.
        super.initControls();
        LOGGER.debug("Creating and populating ReceiverPointSelectionPanel...");
        microphonePatternEditorWidget = injector.getInstance(MicrophonePatternEditorWidget.class);
        getRootWidgetView().addWidget(microphonePatternEditorWidget);
    }

}
