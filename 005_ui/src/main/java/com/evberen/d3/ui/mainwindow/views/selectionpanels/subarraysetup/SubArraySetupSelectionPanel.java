/*
 * Shows the editing widgets for a sub array setup in a selection panel. The widgets are created
 * once, on the first setSelection, by initControls through the injector. Each later setSelection
 * adds all eleven widgets to the root widget view and hands each the same selection.
 * clearSelection removes and clears them in the same order, then lets the base class clear its own
 * state.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup;

import com.evberen.common.javafx.utils.CssFxUtils;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.base.AbstractSelectionPanel;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.PositionWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.array.SubConfigWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel.BroadsideRowsKernelWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel.BroadsideStacksKernelWidget;
import com.evberen.d3.ui.mainwindow.views.selectionpanels.subarraysetup.kernel.CastellatedKernelWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.spl.channellimit.ChannelLimitWidget;

/**
 * User Interface to edit the sub array setup for a Speaker Setup.
*/
public class SubArraySetupSelectionPanel extends AbstractSelectionPanel<SubArraySetup> {

    /**
     * These widget fields stay null until initControls runs, and are reused by later selections
     * for as long as the root widget view exists.
     */
    private PositionWidget positionWidget;
    private ChannelLimitWidget channelLimitWidget;
    private SubPropertyWidget subPropertyWidget;
    private SubXoverWidget subXoverWidget;
    private SubTypeWidget subTypeWidget;
    private CastellatedKernelWidget castellatedKernelWidget;
    private BroadsideStacksKernelWidget broadsideStacksKernelWidget;
    private BroadsideRowsKernelWidget broadsideRowsKernelWidget;
    private SubPatternWidget subPatternWidget;
    private SubBeamWidget subBeamWidget;
    private SubConfigWidget subArrayWidget;

    public SubArraySetupSelectionPanel() {
        super(SubArraySetup.class);

        CssFxUtils.loadCssFile(this, "SubArraySetupSelectionPanel.css");
        getStyleClass().addAll("speaker-selection-panel", "selection-panel");
        setId("SubArraySetupInspector");

        // Calls the base version directly, because the widget fields are still null here and this
        // class's override would dereference every one of them.
        super.clearSelection();
    }

    @Override
    public void setSelection(SubArraySetup selection) {
        super.setSelection(selection);

        // A null root widget view marks the first selection, so the widgets are built lazily here
        // rather than in the constructor.
        if (getRootWidgetView() == null)
            initControls();

        // Widgets are added in this sequence. The channel limit widget goes last even though
        // initControls creates it first.
        getRootWidgetView().addWidget(subPropertyWidget);
        subPropertyWidget.setSelection(selection);

        getRootWidgetView().addWidget(positionWidget);
        positionWidget.setSelection(selection);

        getRootWidgetView().addWidget(subXoverWidget);
        subXoverWidget.setSelection(selection);

        getRootWidgetView().addWidget(subTypeWidget);
        subTypeWidget.setSelection(selection);

        getRootWidgetView().addWidget(castellatedKernelWidget);
        castellatedKernelWidget.setSelection(selection);

        getRootWidgetView().addWidget(broadsideStacksKernelWidget);
        broadsideStacksKernelWidget.setSelection(selection);

        getRootWidgetView().addWidget(broadsideRowsKernelWidget);
        broadsideRowsKernelWidget.setSelection(selection);

        getRootWidgetView().addWidget(subPatternWidget);
        subPatternWidget.setSelection(selection);

        getRootWidgetView().addWidget(subBeamWidget);
        subBeamWidget.setSelection(selection);

        getRootWidgetView().addWidget(subArrayWidget);
        subArrayWidget.setSelection(selection);

        getRootWidgetView().addWidget(channelLimitWidget);
        channelLimitWidget.setSelection(selection);
    }

    @Override
    public void clearSelection() {
        // Every widget field is used without a null check, so this relies on initControls having
        // already run through an earlier setSelection.
        getRootWidgetView().removeWidget(subPropertyWidget);
        subPropertyWidget.clearSelection();

        getRootWidgetView().removeWidget(positionWidget);
        positionWidget.clearSelection();

        getRootWidgetView().removeWidget(subXoverWidget);
        subXoverWidget.clearSelection();

        getRootWidgetView().removeWidget(subTypeWidget);
        subTypeWidget.clearSelection();

        getRootWidgetView().removeWidget(castellatedKernelWidget);
        castellatedKernelWidget.clearSelection();

        getRootWidgetView().removeWidget(broadsideStacksKernelWidget);
        broadsideStacksKernelWidget.clearSelection();

        getRootWidgetView().removeWidget(broadsideRowsKernelWidget);
        broadsideRowsKernelWidget.clearSelection();

        getRootWidgetView().removeWidget(subPatternWidget);
        subPatternWidget.clearSelection();

        getRootWidgetView().removeWidget(subBeamWidget);
        subBeamWidget.clearSelection();

        getRootWidgetView().removeWidget(subArrayWidget);
        subArrayWidget.clearSelection();

        getRootWidgetView().removeWidget(channelLimitWidget);
        channelLimitWidget.clearSelection();

        // The base class is cleared only after every widget has been detached and has dropped its
        // selection.
        super.clearSelection();
    }

    @Override
    protected void initControls() {
        // The base set-up runs first; setSelection uses getRootWidgetView right after this returns
        // and needs it to be non-null.
        super.initControls();

        // Each widget instance comes from the injector, so its own injected members are filled in
        // before it is stored here.
        channelLimitWidget = injector.getInstance(ChannelLimitWidget.class);
        subPropertyWidget = injector.getInstance(SubPropertyWidget.class);
        positionWidget = injector.getInstance(PositionWidget.class);
        subXoverWidget = injector.getInstance(SubXoverWidget.class);
        subTypeWidget = injector.getInstance(SubTypeWidget.class);
        castellatedKernelWidget = injector.getInstance(CastellatedKernelWidget.class);
        broadsideStacksKernelWidget = injector.getInstance(BroadsideStacksKernelWidget.class);
        broadsideRowsKernelWidget = injector.getInstance(BroadsideRowsKernelWidget.class);
        subPatternWidget = injector.getInstance(SubPatternWidget.class);
        subBeamWidget = injector.getInstance(SubBeamWidget.class);
        // The subArrayWidget field holds a SubConfigWidget.
        subArrayWidget = injector.getInstance(SubConfigWidget.class);
    }
}
