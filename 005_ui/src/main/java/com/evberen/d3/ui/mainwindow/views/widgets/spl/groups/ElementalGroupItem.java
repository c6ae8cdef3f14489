/*
 * Group row for a single elemental group. It keeps the inherited gain, delay and mute controls in
 * sync with the group's properties in both directions. Model changes reach the controls through
 * invalidation listeners tied to the row's scene property, and spinner changes are written back to
 * the group. The gain meter shows the group's meter level and is refreshed on each refresh-meters
 * event from the UI model.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.groups;

import com.google.inject.Injector;
import com.evberen.common.ui.utils.ListenerUtils;
import com.evberen.d3.model.project.group.D3BaseGroup;
import com.evberen.d3.model.project.group.D3ElementalGroup;
import com.evberen.d3.ui.mainwindow.views.group.layout.ElementalGroupView;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupSelectorLayoutPaneModel;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupView;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;

public  class ElementalGroupItem extends BaseGroupItem {

    private D3ElementalGroup elementalGroup;

    /**
     * A strong reference is kept because WeakChangeListener holds the listener only weakly;
     * without this field the listener could be collected and meter refreshes would stop.
     */
    private ChangeListener<? super Object> refreshMeterListener;

    public ElementalGroupItem(final GroupsWidget groupsWidget, final D3ElementalGroup elementalGroup, Injector injector) {
        super(elementalGroup, injector);

        this.elementalGroup = elementalGroup;

        // Each gain change also asks the UI model to refresh meters, so every row listening to
        // that event updates.
        gainSpinner.getValueFactory().valueProperty().addListener((c, o, gain)->{
            elementalGroup.setGain(gain);
                    uiModel.generateRefreshMetersEvent();
        });

        ListenerUtils.addInvalidationListener(
                this.sceneProperty(),
                elementalGroup.mutedProperty(),
                e -> {
                    muteButton.setSelected(elementalGroup.mutedProperty().get());
                }
        );


        ListenerUtils.addInvalidationListener(
                this.sceneProperty(),
                elementalGroup.gainProperty(),
                e -> {
                    // If the group's gain differs from the spinner value, this fires the spinner
                    // listener above, which writes the same gain back to the group and requests a
                    // meter refresh.
                    gainSpinner.getValueFactory().setValue(elementalGroup.getGain());
                }
        );

        ListenerUtils.addInvalidationListener(
                this.sceneProperty(),
                elementalGroup.delayProperty(),
                e -> {
                    delaySpinner.getValueFactory().setValue(elementalGroup.getDelay());
                }
        );

        delaySpinner.getValueFactory().valueProperty().addListener((c, o, delay)->{
            elementalGroup.setDelay(delay);
        });

        // The invalidation listeners react only to later changes, so the controls are set from the
        // group here. These calls also run the spinner listeners, writing the current values back.
        muteButton.setSelected(elementalGroup.mutedProperty().get());
        gainSpinner.getValueFactory().setValue(elementalGroup.getGain());
        delaySpinner.getValueFactory().setValue(elementalGroup.getDelay());

        //to hide when used
        gainMeter.setVisible(false);

        // The anonymous lambda ignores the event values and simply rereads the group's meter
        // level.
        refreshMeterListener = (a,b,c)->this.refreshMeter();
        this.uiModel.getRefreshMeters().addListener(new WeakChangeListener<>(refreshMeterListener));
        this.refreshMeter();
    }

    @Override
    public void refreshMeter() {
        gainMeter.setValue(this.elementalGroup.getMeterLevel());
    }

    @Override
    public GroupView createGroupView(D3BaseGroup group) {
        // This runs during the superclass constructor, while elementalGroup is still null, so the
        // passed group is cast instead of using the field.
        GroupView lab = new ElementalGroupView((D3ElementalGroup) group, GroupSelectorLayoutPaneModel.createButtonModel(9));
        lab.setMouseTransparent(true);
        lab.setWidth(12);
        ((ElementalGroupView)lab).hideAllControls();
        return lab;
    }
}
