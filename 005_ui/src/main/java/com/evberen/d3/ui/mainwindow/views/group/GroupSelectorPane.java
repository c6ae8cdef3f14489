/*
 * Builds the vertical group-selector view. One layout model, created from the given item model, is
 * shared by the layout pane and both toolbars, so edits made from either toolbar act on the nodes
 * the pane shows. The layout toolbar sits at the left of a top border pane. The layout pane below
 * it takes all spare height, and the extra toolbar is appended last.
 */
package com.evberen.d3.ui.mainwindow.views.group;

import com.google.inject.Injector;
import com.evberen.common.core.components.group.model.GroupItemsModel;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupSelectorLayoutPane;
import com.evberen.d3.ui.mainwindow.views.group.layout.GroupSelectorLayoutPaneModel;

import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class GroupSelectorPane extends VBox {

    private final GroupSelectorLayoutPaneModel layoutModel;

    public final GroupSelectorLayoutPane layoutPane;

    public GroupSelectorPane(GroupItemsModel itemModel, Injector injector) {
        super();

        layoutModel = new GroupSelectorLayoutPaneModel(20.0, itemModel);
        layoutPane = new GroupSelectorLayoutPane(layoutModel);

        // Inserted at index 0 so this class comes before any style class already on the list.
        getStyleClass().add(0, "layout-pane-root");
        getStylesheets().add("/com/evberen/common/ui/groupselector/styles/light-theme.css");

        GroupLayoutToolbar groupLayoutToolbar = new GroupLayoutToolbar(layoutModel, layoutPane, injector);

        TestToolBar testToolBar = new TestToolBar(layoutModel, layoutPane, injector);

        BorderPane topBorderPane = new BorderPane();
        topBorderPane.setLeft(groupLayoutToolbar);

        getChildren().setAll(topBorderPane, this.layoutPane);
        // The test toolbar is only shown when running without an injector
        if (injector == null)
            getChildren().add(testToolBar);
        setFillWidth(true);

        VBox.setVgrow(layoutPane, Priority.ALWAYS);
    }

    public GroupSelectorLayoutPaneModel getModel() {
        return layoutModel;
    }

    public GroupSelectorLayoutPane getLayoutPane() {
        return layoutPane;
    }
}
