/*
 * Shows a different set of child widgets for the selected SpeakerSetup depending on its type. On
 * the first selection, initControls creates every child widget through the injector. setSelection
 * then adds the widgets for the setup's type to the root widget view and passes the setup to each
 * one. clearSelection reads the selected entity's type again, so it removes and clears that same
 * set before the base class runs.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.array.ArrayConfigWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.channellimit.ChannelLimitWidget;

/**
 * A selection panel shown when a SpeakerSetup is selected.
 * Loads additional widgets based on the SpeakerSetup type.
 */
public class SpeakerSetupSelectionPanel extends AbstractSelectionPanel<SpeakerSetup> {
    /**
     * All six widget fields stay null until initControls runs on the first setSelection; nothing
     * else assigns them.
     */
    private PropertyWidget propertyWidget;
    private PositionWidget positionWidget;
    private ArrayConfigWidget arrayConfigWidget;
    private ClusterConfigWidget clusterConfigWidget;
    private HFGainWidget hfGainWidget;
    private ChannelLimitWidget channelLimitWidget;

    public SpeakerSetupSelectionPanel() {
        super(SpeakerSetup.class);

        CssFxUtils.loadCssFile(this, "SpeakerSetupSelectionPanel.css");

        getStyleClass().addAll("speaker-selection-panel", "selection-panel");
        setId("SpeakerSetupInspector");

        // This calls the base class's clearSelection, not this class's override. The override
        // reads getSelectedEntity().getType() and the widget fields, and at construction there is
        // no selection and those fields are still null.
        super.clearSelection();
    }

    @Override
    public void setSelection(SpeakerSetup setup) {
        // The base class handles the selection first. The switch below calls setup.getType(), so a
        // null setup is not accepted here.
        super.setSelection(setup);

        // make sure the controls were initialized before accessing them
        if (getRootWidgetView() == null) {
            // create controls
            initControls();
        }

        // Each case adds a widget to the view and then calls its setSelection. CLUSTER attaches
        // five widgets, ARRAY four and LOUDSPEAKER three. Any other type attaches none, so the
        // panel shows only what the base class provides.
        switch (setup.getType()) {
            case ARRAY -> {
                getRootWidgetView().addWidget(propertyWidget);
                propertyWidget.setSelection(setup);
                getRootWidgetView().addWidget(positionWidget);
                positionWidget.setSelection(setup);
                getRootWidgetView().addWidget(arrayConfigWidget);
                arrayConfigWidget.setSelection(setup);
                getRootWidgetView().addWidget(channelLimitWidget);
                channelLimitWidget.setSelection(setup);
            }
            case CLUSTER -> {
                getRootWidgetView().addWidget(propertyWidget);
                propertyWidget.setSelection(setup);
                getRootWidgetView().addWidget(positionWidget);
                positionWidget.setSelection(setup);
                getRootWidgetView().addWidget(clusterConfigWidget);
                clusterConfigWidget.setSelection(setup);
                getRootWidgetView().addWidget(hfGainWidget);
                // HFGainWidget checks the library id again itself: if the setup's library is not a
                // cluster type, it clears its own selection and stays hidden.
                hfGainWidget.setSelection(setup);
                getRootWidgetView().addWidget(channelLimitWidget);
                channelLimitWidget.setSelection(setup);
            }
            case LOUDSPEAKER -> {
                getRootWidgetView().addWidget(propertyWidget);
                propertyWidget.setSelection(setup);

                getRootWidgetView().addWidget(positionWidget);
                positionWidget.setSelection(setup);

                getRootWidgetView().addWidget(channelLimitWidget);
                channelLimitWidget.setSelection(setup);
            }
            default -> {}
        }
    }

    @Override
    public void clearSelection() {
        // This switch must match the one in setSelection so that exactly the widgets attached
        // there are removed. It dereferences getSelectedEntity(), so a selection must be present
        // when this override is called.
        switch (this.getSelectedEntity().getType()) {
            case ARRAY -> {
                getRootWidgetView().removeWidget(propertyWidget);
                propertyWidget.clearSelection();
                getRootWidgetView().removeWidget(positionWidget);
                positionWidget.clearSelection();
                getRootWidgetView().removeWidget(arrayConfigWidget);
                arrayConfigWidget.clearSelection();
                getRootWidgetView().removeWidget(channelLimitWidget);
                channelLimitWidget.clearSelection();
            }
            case CLUSTER -> {
                getRootWidgetView().removeWidget(propertyWidget);
                propertyWidget.clearSelection();
                getRootWidgetView().removeWidget(positionWidget);
                positionWidget.clearSelection();
                getRootWidgetView().removeWidget(clusterConfigWidget);
                clusterConfigWidget.clearSelection();
                getRootWidgetView().removeWidget(hfGainWidget);
                hfGainWidget.clearSelection();
                getRootWidgetView().removeWidget(channelLimitWidget);
                channelLimitWidget.clearSelection();
            }
            case LOUDSPEAKER -> {
                getRootWidgetView().removeWidget(propertyWidget);
                propertyWidget.clearSelection();
                getRootWidgetView().removeWidget(positionWidget);
                positionWidget.clearSelection();
                getRootWidgetView().removeWidget(channelLimitWidget);
                channelLimitWidget.clearSelection();
            }
            default -> {}
        }

        // The base class is cleared last, after the selected entity's type has already been read
        // above.
        super.clearSelection();
    }

    // region Controls

    @Override
    protected void initControls() {
        // setSelection only calls initControls when getRootWidgetView() is null, so this call must
        // leave the root view non-null. Otherwise every selection would create a fresh set of
        // widgets.
        super.initControls();

        // create the child widgets, which all get loaded immediately.
        // Only a subset will be attached to the widget view based on
        // the selected type.

        propertyWidget = injector.getInstance(PropertyWidget.class);
        positionWidget = injector.getInstance(PositionWidget.class);
        arrayConfigWidget = injector.getInstance(ArrayConfigWidget.class);
        clusterConfigWidget = injector.getInstance(ClusterConfigWidget.class);
        // Created for every panel, but attached only when the setup's type is CLUSTER.
        hfGainWidget = injector.getInstance(HFGainWidget.class);
        channelLimitWidget = injector.getInstance(ChannelLimitWidget.class);
    }

    // endregion


}
