/*
 * Abstract base for a group row. On construction it links the inherited mute button to the group's
 * muted flag, and it puts the view built by the subclass at the front of the top row, styled with
 * a light-theme stylesheet.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.groups;

import com.google.inject.Injector;
import com.evberen.d3.model.project.group.D3BaseGroup;

import javafx.scene.layout.Pane;

public abstract class BaseGroupItem extends BaseItem {

    public BaseGroupItem(D3BaseGroup group, Injector injector){
        super(injector);
        //<editor-fold defaultstate="collapsed" desc="delegate code">
        muteButton.setOnAction((e) -> {
            group.setMuted(muteButton.isSelected());
        });
        // This abstract call runs inside the superclass constructor, before the subclass
        // constructor body, so implementations must use the group argument rather than subclass
        // fields.
        Pane lab = createGroupView(group);
        lab.getStyleClass().add(0, "layout-pane-root");
        lab.getStylesheets().add("/com/evberen/common/ui/groupselector/styles/light-theme.css");
        // Index 0 places the group view ahead of the spacer and buttons that BaseItem already
        // added to the top row.
        topHbox.getChildren().add(0, lab);
        //</editor-fold>
    }

    public abstract Pane createGroupView(D3BaseGroup group);
    public abstract void refreshMeter();
}
